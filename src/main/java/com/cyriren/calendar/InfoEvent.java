package com.cyriren.calendar;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.extensions.When;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/* класс событий для отображения в табле */
public class InfoEvent
{
	public When     when;				// дата/время события
	public DateTime sort;				// дата/время события для сортировки
	public String   calendarid = "";	// идентификатор календаря события
	public String   eventid = "";		// идентификатор события
	public boolean  isDateOnly = false;	// только дата
	
	// создание события из данных источника
	public InfoEvent(When when, DateTime sort, String calendarid, String entryid)
	{
		this.when       = when;
		this.sort       = sort;
		this.calendarid = calendarid;
		this.eventid    = entryid;
	}

	// создание даты из строки
	public InfoEvent(String date, boolean isDateOnly)
	{
		when = new When();
		
		DateTime day = DateTime.parseDate(date);
		when.setStartTime(day);

		// End is exactly one day after start (86,400,000 ms = 24*60*60*1000) and date-only, so the
		// item covers one whole day.
		DateTime nxt = new DateTime(day.getValue() + 86400000);
		nxt.setDateOnly(true);
		
		when.setEndTime(nxt);
		
		this.isDateOnly = isDateOnly;
		sort = when.getStartTime();
	}

	// ============================================ оформление текста события в табле
	public static String[] getHtmlEvent(InfoEvent event, DateTime current, Settings settings, boolean toAheadOnly)
	{
		SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat sdf_ddmm = new SimpleDateFormat("dd.MM", Locale.getDefault());
		SimpleDateFormat sdf_time = null;
		
		if (settings.sh_ampm) sdf_time = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		else                  sdf_time = new SimpleDateFormat("HH:mm", Locale.getDefault());

		// The time cell starts as "&nbsp" so it is never empty; when toAheadOnly hides a past
		// event, both cells keep these defaults.
		String[] data = {"&nbsp", ""};
		
		String begTagTm = "";
		String endTagTm = "";
		String begTagEv = "";
		String endTagEv = "";
 		
		// Long.decode accepts a "#"-prefixed hex colour string; the int cast keeps the low 32
		// bits, which are written into the font colour.
		int color_ev = (int) Long.decode(AlarmReceiver.calendars.get(event.calendarid).calendar.getColor().getValue()).longValue();

		int color_tm;
		boolean isPast;
		
		// определить цвет и выделение времени
		When when = event.when;

		// Past when now is at or after the end, or when this row's own day (sort) began more than
		// a day ago, so earlier days of a multi-day event count as past.
		if ((current.compareTo(when.getEndTime()) >= 0) ||
			(event.sort.getValue() + 86400000) < current.getValue())
		{
			// событие в прошлом
			isPast      = true;
			color_tm = settings.col_view_times_past;
		}
		else
		{
			isPast = false;
			// событие сейчас или в будущем
			if (current.compareTo(when.getStartTime()) >= 0 &&
				event.sort.getValue() <= current.getValue())
			{
				// событие происходит сейчас
				color_tm = settings.col_view_times_now;
				begTagTm = "<b><u>";
				endTagTm = "</u></b>";
				begTagEv = "<b>";
				endTagEv = "</b>";
			}
			else
			{
				color_tm = settings.col_view_times_future;
				
				// The same-day test compares yyyy-MM-dd strings in the default time zone.
				if (sdf_date.format(when.getStartTime().getValue()).compareTo(sdf_date.format(current.getValue())) == 0)
				{
					// событие сегодня
					begTagTm = "<b>";
					endTagTm = "</b>";
					begTagEv = "<b>";
					endTagEv = "</b>";
				}
			}
		}

		// All-day items get a bold title whatever their timing.
		if (when.getStartTime().isDateOnly() &&
			when.getEndTime().isDateOnly())
		{
			// выделяем только даты
			begTagEv = "<b>";
			endTagEv = "</b>";
		}
		
		// текст времени события в табл
		if (!(toAheadOnly && isPast) || !toAheadOnly)
		{
			// событие во времени
			if(!when.getStartTime().isDateOnly() && !when.getEndTime().isDateOnly())
			{
				data[0] += "<font color=\""+color_tm+"\">"+begTagTm+"<small>";
				
				// Spans over 24 h get a different label per day: the start on the first day, the
				// end on the last, and the date range in between.
				if (when.getEndTime().getValue() - when.getStartTime().getValue() > 1000L*60L*60L*24L)
				{
					if (when.getStartTime().compareTo(event.sort) == 0)
					// первый день события
					data[0] += sdf_ddmm.format(when.getStartTime().getValue())+" "+sdf_time.format(when.getStartTime().getValue()) + "..&nbsp";
					else if (when.getEndTime().getValue() - event.sort.getValue() < 1000L*60L*60L*24L)
					// последний день события
					data[0] += ".." + sdf_ddmm.format(when.getEndTime().getValue())+" "+sdf_time.format(when.getEndTime().getValue())+"&nbsp";
					else
					data[0] += "." + sdf_ddmm.format(when.getStartTime().getValue()) + "-" + sdf_ddmm.format(when.getEndTime().getValue()) + ".&nbsp";
				}
				else
				data[0] += sdf_time.format(when.getStartTime().getValue()) + "-" + sdf_time.format(when.getEndTime().getValue()) + "&nbsp";

				data[0] += "</small>"+endTagTm+"</font>";
			}
			else
			{
				// событие на день/диапазон дней/месяцев
				if (when.getEndTime().getValue() - when.getStartTime().getValue() > 1000L*60L*60L*24L)
				{
					// событие на несколько дней
					data[0] += "<font color=\""+color_ev+"\">"+begTagTm+"<small>";
					// One millisecond is taken off the exclusive end, so an end at midnight of the
					// 5th shows the 4th. Dates hold midnight UTC, so they are written in UTC.
					sdf_ddmm.setTimeZone(TimeZone.getTimeZone("UTC"));
					data[0] += sdf_ddmm.format(when.getStartTime().getValue()) + "-" + sdf_ddmm.format(when.getEndTime().getValue() - 1) + "&nbsp";
					data[0] += "</small>"+endTagTm+"</font>";
				}
			}
			
			// событие в табл
			if (AlarmReceiver.getRootEntry(event) == null) data[1] = "";
			else data[1] = "<font color=\""+color_ev+"\">"+begTagEv+ AlarmReceiver.getRootEntry(event).getTitle().getPlainText()+endTagEv+"</font>";
		}

		return data;
	}
}
