/*
 * Renders each InfoEvent row of a list into a recycled "event" layout in one of three forms. A row
 * with a non-empty eventid is shown as the times and title HTML from InfoEvent.getHtmlEvent. A
 * date-only header shows its day name, coloured by weekend or weekday and by whether it is today.
 * Anything else becomes a blank row. The constructor works out the local zone offset once,
 * including daylight saving, and stamps it onto rightnow, so every row built by one adapter is
 * compared against the same moment.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gdata.data.DateTime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class AdapterEvents extends ArrayAdapter<InfoEvent> {
	private final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()); // yyyy-MM-dd
	private final SimpleDateFormat sdf_out = new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault());
	private final ArrayList<InfoEvent> events;
	private final Activity context;
	private Settings settings;
	private int tzOffset;
	private DateTime rightnow;

	private static class ViewHolder {
		public TextView times;
		public TextView title;
	}

	public AdapterEvents(Activity context, int textViewResourceId, ArrayList<InfoEvent> events, Settings settings) {
		super(context, textViewResourceId, events);
		this.events = events;
		this.context = context;
		this.settings = settings;
		Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
		TimeZone timezone = TimeZone.getDefault();
		int rawOffset = timezone.getRawOffset();
		int dstSavings = timezone.getDSTSavings();
		// The offset is in milliseconds: a raw offset of 3600000 (UTC+1) inside daylight time with
		// 3600000 savings gives 7200000.
		this.tzOffset = rawOffset + (timezone.inDaylightTime(calendar.getTime()) ? 1 : 0) * dstSavings;
		// setTzShift takes minutes, so 7200000 / 60000 = 120.
		this.rightnow = DateTime.now(); this.rightnow.setTzShift(tzOffset / 60000);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		// A new view has its two TextViews found once and cached in the tag. A recycled view
		// reuses that holder, which relies on every convertView having been inflated here.
		if ( v == null ) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.event, parent, false);
			holder = new ViewHolder();
			holder.times = (TextView) v.findViewById(R.id.times);
			holder.title = (TextView) v.findViewById(R.id.title);
			v.setTag(holder);
		}	else {
			holder = (ViewHolder) v.getTag();
		}
		// A null entry leaves the view as it was, recycled contents included.
		InfoEvent event =  this.events.get(position);
		if (event != null) {
			if (!event.eventid.equals(""))	{	
				// data[0] fills the times line and data[1] the title, both rendered as HTML at the
				// popup text size.
				String[] data = InfoEvent.getHtmlEvent(event, this.rightnow, this.settings, false);
				holder.times.setTextSize(settings.sz_popup);
				holder.times.setText(Html.fromHtml(data[0]));
				holder.title.setTextSize(settings.sz_popup);
				holder.title.setText(Html.fromHtml(data[1]));
			}	else if (event.isDateOnly) {
				int col_title_bg;
				Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
				// The header's day read in the local zone gives its local midnight.
				calendar.setTime(sdf_date.parse(event.when.getStartTime().toUiString(), new ParsePosition(0)));
				int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
				// Today is found by comparing yyyy-MM-dd strings of the header day and the current
				// instant, both in the default zone. Today gets the "active" colours and other
				// days the "passive" ones; Saturday and Sunday use the weekend variants.
				if (sdf_date.format(calendar.getTime()).equals(sdf_date.format(DateTime.now().getValue())))
					if (dayOfTheWeek == Calendar.SUNDAY || dayOfTheWeek == Calendar.SATURDAY)
						col_title_bg = settings.col_title_bg_wend_active;
					else
						col_title_bg = settings.col_title_bg_wday_active;
				else
					if (dayOfTheWeek == Calendar.SUNDAY || dayOfTheWeek == Calendar.SATURDAY)
						col_title_bg = settings.col_title_bg_wend_passive;
					else
						col_title_bg = settings.col_title_bg_wday_passive;
				holder.times.setTextColor(col_title_bg);
				holder.times.setTextSize(settings.sz_popup);
				// Shows the day as day-of-month, month name and weekday name in the default
				// locale, underlined and bold.
				holder.times.setText(Html.fromHtml("&nbsp<u><b>" + sdf_out.format(calendar.getTime()) + "</b></u>"));
				// Clears the title because a recycled view may still hold an event title.
				holder.title.setText("");
			}	else {
				holder.times.setTextSize(settings.sz_popup);
				holder.times.setText("");
				holder.title.setText("");
			}
		}
		return v;
	}
}
