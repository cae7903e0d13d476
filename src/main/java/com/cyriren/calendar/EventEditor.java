/*
 * Shows one calendar event read-only, from details passed in the launching Intent's extras: title,
 * place, description, calendar name and color, start and end, recurrence rule, reminders and a
 * write-access flag. onCreate finds the views once through an EventHolder, then fills each section
 * or hides it when its extra is missing or empty. Start and end are formatted as dates only for
 * all-day events, or as dates plus 12- or 24-hour times as set in Settings. When the screen pauses
 * it closes itself and reopens DialogEvents with the widget ID, widget, date and position it was
 * started with.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gdata.data.DateTime;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class EventEditor extends Activity {

	Activity activity;
	int widgetID;
	String widget;
	String date;
	int position;
	EventHolder holder;

	/**
	 * Dates and times are formatted in the default locale; the all-day branch switches this
	 * formatter to UTC before use.
	 */
	private final SimpleDateFormat sdf_out = new SimpleDateFormat("EE, d.MM.yyyy", Locale.getDefault()); //TODO - "... d. MMM yyyy ..."
	private final SimpleDateFormat sdf_24 = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private final SimpleDateFormat sdf_12 = new SimpleDateFormat("hh:mm a", Locale.getDefault());
	/**
	 * Start and end parsed from the "when" extra; staDT is also handed to the recurrence summary.
	 */
	DateTime staDT;
	DateTime endDT;

	boolean isChanged = false;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eventeditor);
		// widgetID, widget, date and position are kept only so onPause can pass them back to
		// DialogEvents.
		widgetID = (Integer)getIntent().getExtras().get("widgetID");
		widget = (String)getIntent().getExtras().get("widget");
		date = (String)getIntent().getExtras().get("date");
		position = getIntent().getExtras().getInt("position",0);

		// Defaults to true, so reminders are shown unless the sender passes aclrw=false.
		boolean aclrw = true;
		String color = "#FFFFFFFF";
		String title = null;
		String content = null;
		String where = null;
		String calendar = null;
		String[] when = null;
		String recurrence = null;
		String[] reminders = null;

		Bundle bundle = getIntent().getExtras();

		Settings settings = new Settings(this);

		if (getIntent().hasExtra("calendarcolor"))	{color = bundle.getString("calendarcolor");}
		if (color==null || color.equals(""))		{color = "#FFFFFFFF";}

		// The color is parsed as a long and then cast because an opaque ARGB value overflows int:
		// "#FFFFFFFF" gives 4294967295, which casts to -1, that is 0xFFFFFFFF.
		holder = new EventHolder(this, settings, (int)Long.parseLong(color.substring(1), 16));

		if (getIntent().hasExtra("aclrw"))			{aclrw = bundle.getBoolean("aclrw");}
		if (getIntent().hasExtra("calendar"))		{calendar = bundle.getString("calendar");}
		if (calendar!=null && !calendar.equals(""))
			{holder.calendar.setText(calendar);}
		else	{holder.calendar.setVisibility(View.GONE);}

		if (getIntent().hasExtra("title"))			{title = bundle.getString("title");}
		if (title!=null && !title.equals(""))
			{holder.title.setText(title);}
		else	{holder.title.setVisibility(View.GONE);}

		if (getIntent().hasExtra("where"))			{where = bundle.getString("where");}
		if (where!=null && !where.equals(""))
			{holder.where.setText(where);}
		else	{holder.where.setVisibility(View.GONE);}

		if (getIntent().hasExtra("content"))		{content = bundle.getString("content");}
		if (content!=null && !content.equals(""))
			{holder.content.setText(content);}
		else	{holder.content.setVisibility(View.GONE);}

		if (getIntent().hasExtra("when"))			{when = bundle.getStringArray("when");}
		if (when!=null)
		{
			// when[0] is the start and when[1] the end; each may be a date or a date-time.
			staDT = DateTime.parseDateTimeChoice(when[0]);
			endDT = DateTime.parseDateTimeChoice(when[1]);

			String times = "";

			if (staDT.isDateOnly())
			{
				// Dates hold midnight UTC, so they are written in UTC.
				sdf_out.setTimeZone(TimeZone.getTimeZone("UTC"));
				times = sdf_out.format(staDT.getValue());
				if (staDT.compareTo(endDT)!=0)
				{
					// An all-day end is the midnight after the last day, so one day is subtracted;
					// a one-day event then matches its start and shows a single date without "from
					// ... to".
					if (endDT.isDateOnly()) {endDT.setValue(endDT.getValue()-86400000L);}
					if (staDT.compareTo(endDT)!=0)
					{
						times = getResources().getString(R.string.from) +" "+ times;
						times += " "+ getResources().getString(R.string.to) +" "+ sdf_out.format(endDT.getValue());
					}
				}
			}
			else
			{
				SimpleDateFormat sdf_time;
				if (settings.sh_ampm) {sdf_time = sdf_12;}
				else			{sdf_time = sdf_24;}

				// Start and end are compared by their formatted dates, so a timed event within one
				// day shows the date once with two times, and one that crosses midnight shows both
				// dates.
				if (sdf_out.format(staDT.getValue()).equals(sdf_out.format(endDT.getValue())))
				{
					times = sdf_out.format(staDT.getValue());
					times += " "+ getResources().getString(R.string.from) +" "+ sdf_time.format(staDT.getValue());
					times += " "+ getResources().getString(R.string.to) +" "+ sdf_time.format(endDT.getValue());
				}
				else
				{
					times += getResources().getString(R.string.from) +" "+ sdf_out.format(staDT.getValue());
					times += " "+ sdf_time.format(staDT.getValue());
					times += " "+ getResources().getString(R.string.to) +" "+ sdf_out.format(endDT.getValue());
					times += " "+ sdf_time.format(endDT.getValue());
				}
			}
			if (!times.equals(""))	{holder.times.setText(times);}
			else					{holder.times.setVisibility(View.GONE);}
		}
		else	{holder.times.setVisibility(View.GONE);}

		if (getIntent().hasExtra("recurrence"))		{recurrence = bundle.getString("recurrence");}
		if (recurrence!=null && !recurrence.equals(""))
		{
			Recurr recurr = new Recurr(recurrence);
			// The summary is built from the rule together with the start time read above.
			String recurrence_txt = recurr.getSummary(this, staDT);
			if (!recurrence_txt.equals(""))
				{holder.recurrence.setText(getResources().getString(R.string.recurrence) + recurrence_txt);}
			else	{holder.recurrence_ll.setVisibility(View.GONE);}
		}
		else	{holder.recurrence_ll.setVisibility(View.GONE);}

		if (getIntent().hasExtra("reminders"))		{reminders = bundle.getStringArray("reminders");}
		// Reminders are listed only when the array is present and aclrw is true; otherwise the
		// whole section is hidden.
		if (reminders!=null && aclrw)
		{
			String[] methodMSGs = getResources().getStringArray(R.array.reminders);
			String[] timesMSGs = getResources().getStringArray(R.array.times);

			holder.reminders.setStretchAllColumns(true);
			TableRow tableRow;
			TextView reminder_method;
			TextView reminder_time;
			int vw_id = 0;

			for (String reminder : reminders)
			{
				// Each entry is "method:minutes"; the method must equal one of the
				// R.array.reminders labels, or the entry is skipped.
				String[] arr = reminder.split(":");
				int item = -1;
				for (int i=0; i<methodMSGs.length; i++)
				{
					if (arr[0].equals(methodMSGs[i]))	{item = i; break;}
				}
				if (item!=-1)
				{
					reminder_method = new TextView(this);
					reminder_method.setText(methodMSGs[item]);
					int unit=0;
					int min = Integer.parseInt(arr[1]);
					// Whole days use index 2 and whole hours index 1 of R.array.times, otherwise
					// minutes at index 0. So 2880 shows "2" with index 2, 120 shows "2" with index
					// 1, and 90 and 0 stay in minutes.
					if (min != 0 && min % 1440 == 0)		{min/=1440;unit=2;}
					else if (min != 0 && min % 60 == 0)		{min/=60;unit=1;}
					reminder_time = new TextView(this);
					reminder_time.setText(Integer.toString(min) +" "+ timesMSGs[unit]);
					tableRow = new TableRow(this);
					// Rows get IDs 1, 2, 3 and so on in the order their entries arrive.
					tableRow.setId(++vw_id);
					tableRow.addView(reminder_method);
					tableRow.addView(reminder_time);
					holder.reminders.addView(tableRow);
				}
			}
		}
		else {holder.reminders_ll.setVisibility(View.GONE);}

	}

	@Override
	public void onPause() {
		super.onPause();
		// The editor finishes on every pause, so leaving it always brings back the events dialog
		// instead of keeping this screen.
		finish();
		Intent intent = new Intent(activity, DialogEvents.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("widgetID", widgetID);
		intent.putExtra("widget", widget);
		intent.putExtra("date", date);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/**
	 * Looks up the views of R.layout.eventeditor and styles them: text in the calendar color on
	 * the Settings background colors, with sizes taken from sz_popup.
	 */
	private static class EventHolder
	{
		public TextView title;
		public TextView where;
		public TextView content;
		public TextView times;
		public TextView calendar;
		public TextView calendar_title;
		public LinearLayout calendar_ll;
		public TextView recurrence;
		public LinearLayout recurrence_ll;
		public TableLayout reminders;
		public LinearLayout reminders_ll;

		EventHolder(Activity parent, Settings settings, int color)
		{
			title = ((TextView)parent.findViewById(R.id.title));
			where = ((TextView)parent.findViewById(R.id.where));
			content = ((TextView)parent.findViewById(R.id.content));
			times = ((TextView)parent.findViewById(R.id.times));
			calendar_title = ((TextView)parent.findViewById(R.id.calendar_title));
			calendar = ((TextView)parent.findViewById(R.id.calendar));
			calendar_ll = ((LinearLayout)parent.findViewById(R.id.calendar_ll));
			recurrence = ((TextView)parent.findViewById(R.id.recurrence));
			recurrence_ll = ((LinearLayout)parent.findViewById(R.id.recurrence_ll));
			reminders = ((TableLayout)parent.findViewById(R.id.reminders));
			reminders_ll = ((LinearLayout)parent.findViewById(R.id.reminders_ll));

			calendar.setTextColor(settings.col_view_bg_active);
			calendar_title.setTextColor(settings.col_view_bg_passive);
			// The calendar name row uses the calendar color as background, while the event fields
			// below use it as text color.
			calendar_ll.setBackgroundColor(color);

			title.setTextColor(color);
			where.setTextColor(color);
			content.setTextColor(color);
			times.setTextColor(color);
			recurrence.setTextColor(color);

			title.setBackgroundColor(settings.col_view_bg_active);
			where.setBackgroundColor(settings.col_view_bg_passive);
			content.setBackgroundColor(settings.col_view_bg_passive);
			times.setBackgroundColor(settings.col_view_bg_passive);
			recurrence_ll.setBackgroundColor(settings.col_view_bg_passive);

			title.setTextSize(settings.sz_popup);
			where.setTextSize((float)(settings.sz_popup * 0.75));
			content.setTextSize((float)(settings.sz_popup * 0.75));
			times.setTextSize((float)(settings.sz_popup * 0.75));
			recurrence.setTextSize((float)(settings.sz_popup * 0.5));
		}
	}
}
