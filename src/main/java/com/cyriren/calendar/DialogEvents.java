/*
 * Lists the events of one date, or an agenda of following days, from the static caches in
 * AlarmReceiver, and opens the event editor for a tapped event. onCreate builds the events list
 * through removeevents and sortevents and hands it to AdapterEvents. The click listener indexes
 * that same list by position and sends the event on through getIntentEventData. The activity
 * finishes whenever it is paused.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.AccessLevelProperty;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DialogEvents extends Activity 
{
	/**
	 * These are the rows shown by the adapter; click positions index into this list, so it must
	 * keep the adapter's order.
	 */
	ArrayList<InfoEvent> events;
	Activity activity;
	String date;
	String widget;
	int widgetID;
	Map<String, InfoCalendar> calendars;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialogevents);

		widgetID = (Integer)getIntent().getExtras().get("widgetID");
		widget = (String)getIntent().getExtras().get("widget");
		date = (String)getIntent().getExtras().get("date");
		calendars = AlarmReceiver.calendars;
		if (calendars == null)
			return;

		Settings settings = new Settings(this);
		ListView lv = (ListView) findViewById(R.id.events);
		TreeMap<String, ArrayList<InfoEvent>> hash = AlarmReceiver.hash;
		if (hash == null)
			return;

		// fill array with events
		if (widget.equals(WidgetAgenda.class.getName()) || widget.equals(WidgetWeek.class.getName()+"9th")) {
			// Agenda mode walks the days from date onward and stops after NUM_DAYS_OF_AGENDA days
			// that have rows.
			int days = AlarmReceiver.NUM_DAYS_OF_AGENDA;
			DateTime rightnow = DateTime.now();
			events = new ArrayList<InfoEvent>();
			// tailMap yields the keys at or after date in string order, so date keys must sort
			// chronologically as strings.
			for (Map.Entry<String,ArrayList<InfoEvent>> h : hash.tailMap(date).entrySet()) {
				ArrayList<InfoEvent> events_day = h.getValue();
				// In 9th mode only elected calendars pass, otherwise only non-hidden ones; the new
				// list keeps the removals below out of the cache.
				events_day = removeevents(events_day, widget.equals(WidgetWeek.class.getName()+"9th"));
				sortevents(events_day);
				if (h.getKey().equals(date)) // remove old event for today
					for (int c = 0; c < events_day.size(); c++) {
						When when = events_day.get(c).when;
						if (!when.getStartTime().isDateOnly() && when.getEndTime().compareTo(rightnow) < 0) {
							events_day.remove(c);
							// Stepping back makes the loop check the row that shifted into index
							// c.
							c--;
						}
					}
				// Days left with one row or none add nothing and do not count against the day
				// limit.
				if (events_day.size() <= 1)
					continue;
				events.addAll(events_day);
				events.add(new InfoEvent(h.getKey(), false));
				if (--days == 0)
					break;
			}
			// When nothing is found, one placeholder row is shown for today, using the date part
			// before the first space of the UI string.
			if (events.size() == 0)
				events.add(new InfoEvent(rightnow.toUiString().split(" ")[0], true));
		} else {
			// Single-day mode uses the cached list for date, or a placeholder row when the day has
			// none.
			events = hash.get(date);
			if (events == null) {
				events = new ArrayList<InfoEvent>();
				events.add(new InfoEvent(date, true));
			}
			events = removeevents(events, false);
			sortevents(events);
		}
		if (events.size() != 0 && events.get(events.size()-1).eventid.equals("") && !events.get(events.size()-1).isDateOnly)
			events.remove(events.size()-1); // drop trailing separator row

		// put up list
		lv.setBackgroundColor(0xff000000 | settings.col_view_bg_active);
		lv.setAdapter(new AdapterEvents(this, R.id.events, events, settings));
		lv.setDividerHeight(0);

		// This restores the scroll position; the click listener sends the first visible position
		// as "position" to the editor.
		lv.setSelection(getIntent().getExtras().getInt("position", 0));

		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(true);
				return true;
			}});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				InfoEvent event = events.get(position);
				// Separator and placeholder rows have no calendar id, and events whose calendar is
				// gone from the cache cannot be opened.
				if (event.calendarid.equals(""))
					return;
				if (AlarmReceiver.calendars.get(event.calendarid) == null)
					return;
				String calendarname = AlarmReceiver.calendars.get(event.calendarid).calendar.getTitle().getPlainText();
				Intent intent = new Intent(activity, EventEditor.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("calendar", calendarname);
				intent.putExtra("calendarcolor", AlarmReceiver.calendars.get(event.calendarid).calendar.getColor().getValue());
				intent.putExtra("widgetID", widgetID);
				intent.putExtra("widget", widget);
				intent.putExtra("date", date);
				intent.putExtra("position", parent.getFirstVisiblePosition());
				String[] when = new String[] { event.when.getStartTime().toString(), event.when.getEndTime().toString() };
				intent.putExtra("when", when);
				activity.startActivity(getIntentEventData(intent, event));
				activity.finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		finish();
	}
	
	/**
	 * Keeps rows with an empty calendar id, plus events whose calendar is not hidden (elected
	 * false) or is marked elected (elected true); returns null, not an empty list, when nothing is
	 * kept.
	 */
	private ArrayList<InfoEvent> removeevents(ArrayList<InfoEvent> events, boolean elected) 
	{
		ArrayList<InfoEvent> events_vis = null;

		for (InfoEvent event : events) 
			if (event.calendarid.equals("") ||
				(!elected && !AlarmReceiver.calendars.get(event.calendarid).calendar.getHidden().equals(HiddenProperty.TRUE)) ||
				(elected && AlarmReceiver.calendars.get(event.calendarid).elected)) {
				if (events_vis == null)
					events_vis = new ArrayList<InfoEvent>();
				events_vis.add(event);
			}

		return events_vis;
	}

	private void sortevents(List<InfoEvent> events) 
	{
		Collections.sort(events, new EventInfoComparator());
	}

	class EventInfoComparator implements Comparator<InfoEvent> 
	{		
		/**
		 * Puts all-day rows before timed ones and orders timed ones by start. Between two all-day
		 * rows an isDateOnly row leads. If each row's sort value compares with its own start the
		 * same way, root entry titles decide and a missing root comes first; otherwise a row whose
		 * sort differs from its start goes after.
		 */
		public int compare(InfoEvent a, InfoEvent b) 
		{
			if (a.when.getStartTime().isDateOnly() && b.when.getStartTime().isDateOnly()) { // both dateOnly
				if (a.isDateOnly)
					return -1;
				if (b.isDateOnly)
					return 1;
				if (a.sort.compareTo(a.when.getStartTime()) == b.sort.compareTo(b.when.getStartTime())) {
					CalendarEventEntry aentry = AlarmReceiver.getRootEntry(a);
					CalendarEventEntry bentry = AlarmReceiver.getRootEntry(b);
					return aentry != null ? bentry != null ? aentry.getTitle().getPlainText().compareTo(bentry.getTitle().getPlainText()) : 1 : -1;
				}
				if (a.sort.compareTo(a.when.getStartTime()) != 0)
					return 1;
				if (b.sort.compareTo(b.when.getStartTime()) != 0)
					return -1;
			}
			if (!a.when.getStartTime().isDateOnly())
				return b.when.getStartTime().isDateOnly() ? 1 : a.when.getStartTime().compareTo(b.when.getStartTime());
			return -1;
		}
	}

	/**
	 * Copies the calendar's access and the root entry's fields into extras, adding optional fields
	 * only when present. "aclrw" is true for owner or editor access and absent when no access
	 * level is reported.
	 */
	Intent getIntentEventData(Intent intent, InfoEvent event) 
	{
		AccessLevelProperty acl = AlarmReceiver.calendars.get(event.calendarid).calendar.getAccessLevel();
		if (acl != null)
			intent.putExtra("aclrw", acl.equals(AccessLevelProperty.OWNER)||acl.equals(AccessLevelProperty.EDITOR));
		CalendarEventEntry root = AlarmReceiver.getRootEntry(event);
		intent.putExtra("title", root.getTitle().getPlainText());
		if (root.getId() != null)
			intent.putExtra("id", root.getId());
		if (root.getContent() != null)
			intent.putExtra("content", root.getPlainTextContent());
		if (root.getLocations() != null)
			if (root.getLocations().size() != 0)
				intent.putExtra("where", root.getLocations().get(0).getValueString());
		if (root.getRecurrence() != null)
			intent.putExtra("recurrence", root.getRecurrence().getValue());
		if (root.getReminder() != null) {
			if (root.getReminder().size() != 0) {
				String[] reminders = new String[root.getReminder().size()];
				int c = 0;
				for (Reminder reminder : root.getReminder())
					reminders[c++] = reminder.getMethod().name()+":"+reminder.getMinutes();
				intent.putExtra("reminders", reminders);
			}
		}
		return intent;
	}
}
