/*
 * Holds one calendar entry, its events keyed by event ID, an ID string and an elected flag that
 * Harvester reads to include hidden calendars. The empty constructor builds a blank entry with no
 * events; the other copies the feed's events into a new map, in which a repeated ID keeps the last
 * event.
 */
package com.cyriren.calendar;

import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;

import java.util.HashMap;
import java.util.Map;

public class InfoCalendar {
	public	CalendarEntry				calendar;
	public	Map<String, CalendarEventEntry>	events;
	public	boolean						elected;
	public	String						id;

	InfoCalendar()
	{
		calendar = new CalendarEntry();
		events = new HashMap<String, CalendarEventEntry>();
		elected = false;
		id = "";
	}

	InfoCalendar(CalendarEntry calendar, String id, CalendarEventFeed feed)
	{
		this.calendar = calendar;
		this.elected = false;
		this.id = id;
		// When the feed or its entries are null, events is left null rather than empty.
		if (feed != null && feed.getEntries()!=null)
		{
			this.events = new HashMap<String, CalendarEventEntry>();
			for (CalendarEventEntry event : feed.getEntries())
			{
				this.events.put(event.getId(), event);
			}
		}
	}
}
