/*
 * Collects the events of all calendars that fall into the date range shown by a set of widgets and
 * groups them by day. getBoundaries derives the range from each widget's stored date and layout;
 * getEvents keeps the result in the static bounds and reuses the caller's map while a new range
 * fits inside it. Otherwise every visible calendar's events are scanned, recurring ones expanded
 * up to the upper bound, and each occurrence that overlaps the range goes to saveEvents.
 * saveEvents adds one InfoEvent per covered day, under a date-string key, after a header entry for
 * that day.
 */
package com.cyriren.calendar;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.When;
import com.google.ical.compat.javautil.DateIteratorFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Harvester {

	/**
	 * Range of the last rebuilt map, lower bound inclusive and upper exclusive, both dates at
	 * midnight UTC; shared by all callers.
	 */
	static DateTime[] bounds = new DateTime[2];

	public static TreeMap<String, ArrayList<InfoEvent>> getEvents(Context context, int[] widgetsIDs, Map<String, InfoCalendar> calendars, TreeMap<String, ArrayList<InfoEvent>> hash)
	{
		SimpleDateFormat sdf_query = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.getDefault());
		sdf_query.setTimeZone(TimeZone.getTimeZone("UTC"));

		Calendar gcalendar = GregorianCalendar.getInstance(Locale.getDefault());
		TimeZone timezone = TimeZone.getDefault();
		// Current offset of local time from UTC in ms, counting daylight saving: a raw offset of
		// 3,600,000 plus 3,600,000 in summer gives 7,200,000.
		int tzOffset = timezone.getRawOffset() + (timezone.inDaylightTime(gcalendar.getTime()) ? 1 : 0)*timezone.getDSTSavings();

		// No widgets or no calendars yields null instead of a map.
		if (((widgetsIDs.length == 0) || (calendars == null)))
			{return null;}

		DateTime[] bounds_tmp = getBoundaries(context, widgetsIDs, tzOffset);
		// The given map is reused only if the new range lies inside the stored one: stored [D-6,
		// D+7] and new [D, D+1] return hash unchanged.
		if (hash == null || bounds[0] == null || bounds[1] == null || bounds[0].compareTo(bounds_tmp[0])>0 || bounds[1].compareTo(bounds_tmp[1])<0)
		{
			// falls eine Datumsgrenze verschoben wurde, wird der Terminspeicher invalidiert
			bounds[0] = bounds_tmp[0];
			bounds[1] = bounds_tmp[1];
			TreeMap<String, ArrayList<InfoEvent>> newHash = new TreeMap<String, ArrayList<InfoEvent>>();

			for (Map.Entry<String, InfoCalendar> calendarentry : calendars.entrySet())
			{
				InfoCalendar calendar = calendarentry.getValue();

				// Calendars marked hidden are skipped unless elected is set.
				if ((calendar.calendar != null && calendar.calendar.getHidden().equals(HiddenProperty.TRUE)) && !calendar.elected)	{continue;}		// skip hidden

				for (Map.Entry<String, CalendarEventEntry> entry : calendar.events.entrySet())
				{
					CalendarEventEntry calendarEvent = entry.getValue();

					if (calendarEvent.getRecurrence() != null)
					{
						try {
							Recurr recurr = new Recurr(calendarEvent);
							String rrule = recurr.RRule;

							if (recurr.count==0)		// recurrence has infinite loop --> limit it!
							{
								// A rule with no count and no UNTIL gets the upper bound, the local
								// midnight of its date, as UNTIL so the expansion ends.
								if(recurr.UntilTime == null)	{rrule += ";UNTIL="+ sdf_query.format(bounds[1].getValue() - tzOffset);}
								else if(recurr.UntilTime.compareTo(bounds[1])>0)
								{recurr.RRule = Recurr.clrParam(recurr.RRule, "UNTIL");}
							}

							// The start is moved by its zone shift in minutes, 60 adding 3,600,000
							// ms, before the rule is expanded.
							Date start_recurr = new Date(recurr.getStartTime().getValue() + recurr.getStartTime().getTzShift()*60000L);
							for (Date dt : DateIteratorFactory.createDateIterable(rrule, start_recurr, recurr.getStartTZ(), true))
							{
								When when = new When();

								DateTime result = new DateTime(dt);
								result.setTzShift(recurr.getStartTime().getTzShift());
								// Occurrences of all-day events stay date-only with no shift, so
								// saveEvents treats them as whole days.
								if (recurr.getStartTime().isDateOnly()) {result.setTzShift(0); result.setDateOnly(true);}
								when.setStartTime(result);

								// Each occurrence ends after the same duration as the first one: a
								// 90-minute event ends 5,400,000 ms after each start.
								DateTime endResult = new DateTime(dt.getTime() + (recurr.getEndTime().getValue() - recurr.getStartTime().getValue()));
								endResult.setTzShift(recurr.getEndTime().getTzShift());
								if (recurr.getEndTime().isDateOnly()) {endResult.setTzShift(0); endResult.setDateOnly(true);}
								when.setEndTime(endResult);

								// This is an overlap test: the event starts before the upper bound
								// and ends after the lower one, both bounds at local midnight.
								if (when.getStartTime().getValue() < bounds[1].getValue() - tzOffset && when.getEndTime().getValue() > bounds[0].getValue() - tzOffset)
								{saveEvents(context, when, newHash, calendar.id, calendarEvent.getId(), tzOffset);}
							}
						} catch (Exception e) {e.printStackTrace();}
					}
					else
					{
						// Non-recurring events may have several When entries; each is tested
						// against the range on its own.
						for (int i=0; i< calendarEvent.getTimes().size(); i++)
						{
							When when = calendarEvent.getTimes().get(i);

							if (when.getStartTime().getValue() < bounds[1].getValue() - tzOffset && when.getEndTime().getValue() > bounds[0].getValue() - tzOffset)
							{saveEvents(context, when, newHash, calendar.id, calendarEvent.getId(), tzOffset);}
						}
					}
				}
			}
			return newHash;
		}
		return hash;
	}

	private static void saveEvents(Context context, When when, TreeMap<String, ArrayList<InfoEvent>> hash, String calendar_id, String entry_id, long tzOffset)
	{
		// All-day events step one day at a time from the start date until the exclusive end date,
		// adding an entry for each day inside the bounds.
		if (when.getStartTime().isDateOnly())		// ganztägig
		{
			DateTime sort = new DateTime(when.getStartTime().getValue());
			sort.setTzShift(0);
			sort.setDateOnly(true);
			long step = 24*60*60*1000;
			do
			{
				// The text before the first space of the date is the map key, so the TreeMap
				// orders days by that string.
				String date = sort.toUiString().split(" ")[0];
				ArrayList<InfoEvent> events = hash.get(date);
				if (sort.compareTo(bounds[0])>=0 && sort.compareTo(bounds[1])<0) 
				{
					if(events==null)
					{
						events = new ArrayList<InfoEvent>();
						events.add(new InfoEvent(date, true));		// insert header line to events of day
						hash.put(date, events);
					}
					events.add(new InfoEvent(when, sort, calendar_id, entry_id));
				}
				sort = new DateTime(sort.getValue() + step);
				sort.setTzShift(0);
				sort.setDateOnly(true);
				step = 24*60*60*1000;
			}
			while (sort.getValue()<when.getEndTime().getValue());
		}
		else
		{
			DateTime sort = new DateTime(when.getStartTime().getValue());
			sort.setTzShift((int)(tzOffset / 60000L));
			sort.setDateOnly(false);
			// The first step goes to the next local midnight: with offset 3,600,000 and a start at
			// 22:30 UTC (local 23:30), the remainder is 84,600,000 and the step 1,800,000, and
			// later steps are whole days.
			long step = (24*60*60*1000) - ((sort.getValue() + tzOffset) % (24*60*60*1000));
			do
			{
				String date = sort.toUiString().split(" ")[0];
				ArrayList<InfoEvent> events = hash.get(date);
				// The bounds are dates, held at midnight UTC: a time is inside from their local midnight.
				if (sort.getValue() >= bounds[0].getValue() - tzOffset && sort.getValue() < bounds[1].getValue() - tzOffset)
				{
					if(events==null)	
					{
						events = new ArrayList<InfoEvent>();
						events.add(new InfoEvent(date, true));		// insert header line to events of day
						hash.put(date, events);
					}
					events.add(new InfoEvent(when, sort, calendar_id, entry_id));
				}
				sort = new DateTime(sort.getValue() + step);
				sort.setTzShift((int)(tzOffset / 60000L));
				sort.setDateOnly(true);
				step = 24*60*60*1000;
				}
			while (sort.getValue()<when.getEndTime().getValue());
		}
	}
	/**
	 * Finds the widest range shown by the given widgets, starting from each widget's stored date,
	 * or today by default, and widening it by layout.
	 */
	private static DateTime[] getBoundaries(Context context, int[] widgetsIDs, int tzOffset)
	{
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		DateTime[] bounds = new DateTime[2];
		DateTime dn;
		DateTime up;
		DateTime up_agenda;

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		// Today's local date, taken as midnight UTC so it compares with other date-only values.
		DateTime today = DateTime.parseDate(sdf_date.format(DateTime.now().getValue()));
		today.setTzShift(0);
		today.setDateOnly(true);

		// The agenda range covers one day per entry of FillWidgets.month_ids.
		up_agenda = new DateTime(today.getValue() + FillWidgets.month_ids.length*24L*60*60*1000);
		up_agenda.setTzShift(0);
		up_agenda.setDateOnly(true);

		for (int widgetID : widgetsIDs)
		{
			// first bound: lower date
			dn = DateTime.parseDate(context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(widgetID), today.toUiString()));
			dn.setTzShift(0);
			if (bounds[0] == null)
			{
				// This stores a reference to dn, so the layout shift below moves bounds[0] as
				// well.
				bounds[0] = dn;
			}
			switch (appWidgetManager.getAppWidgetInfo(widgetID).initialLayout)
			{
			// A week widget reaches six days back and a month widget 31 days back from its stored
			// date.
			case R.layout.week:		dn.setValue(dn.getValue() - 6L*24*60*60*1000);		break;
			case R.layout.month:	dn.setValue(dn.getValue() - 31L*24*60*60*1000);		break;
			default:				break;
			}
			if (dn.compareTo(bounds[0])<0)
			{
				bounds[0] = dn;
			}

			// second bound: upper date
			up = new DateTime(dn.getValue());
			up.setTzShift(0);
			up.setDateOnly(true);
			if (bounds[1] == null)
			{
				bounds[1] = dn;								// first bound is referenced as second bound on initialisising - otherwise !null (resulting from firstcalling)
			}
			switch (appWidgetManager.getAppWidgetInfo(widgetID).initialLayout)
			{
			case R.layout.day:	up.setValue(dn.getValue() + 24L*60*60*1000);											break;
			case R.layout.week:
				if (up.compareTo(up_agenda)<0)	{up.setValue(up_agenda.getValue()); break;}
				// dn is already six days before the stored date, so a week widget ends seven days
				// after it unless the agenda range reaches further.
				up.setValue(dn.getValue() + 13L*24*60*60*1000);														break;
			case R.layout.agenda:	up.setValue(up_agenda.getValue());												break;
			// With dn shifted 31 days back, a month widget ends month_ids.length days after its
			// stored date.
			case R.layout.month:	up.setValue(dn.getValue() + (31L+FillWidgets.month_ids.length)*24*60*60*1000);	break;
			default:				break;
			}
			if (up.compareTo(bounds[1])>0)
			{
				bounds[1] = up;
			}

		}
		return bounds;
	}
}
