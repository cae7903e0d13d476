/*
 * Checks Harvester, Recurr, InfoEvent and EventEditor against calendars built from their stored
 * string form. Each harvest test fills the calendars map, places a widget of some kind and asks
 * Harvester for that widget's events by day, reading the result through days(). Tests that change
 * the default time zone rely on systemZone() to restore it afterwards, as the zone is global to
 * the JVM.
 */
package com.cyriren.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.extensions.When;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;

/** The rules the widgets and popups rest on: the harvest window, recurrences, and event marking. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = Host.app();
	/**
	 * Formats instants in the basic UTC form used on DTSTART, DTEND and UNTIL lines; setUp sets
	 * its zone to UTC.
	 */
	private final SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
	/**
	 * Local midnight of today, in the zone in force when the test instance is built.
	 */
	private final Calendar midnight = Host.midnight();
	private final Map<String, InfoCalendar> calendars = new HashMap<String, InfoCalendar>();

	@Before
	public void setUp() {
		// freshProcess sets AlarmReceiver.calendars to null, so the map has to be installed after
		// it.
		Host.freshProcess();
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		AlarmReceiver.calendars = calendars;
	}

	@After
	public void systemZone() {
		TimeZone.setDefault(null);
	}

	private String date(int days) {
		return Host.date(days);
	}

	private String time(int days, int minutes) {
		// Counts from the captured midnight, then prints in UTC: time(-1, 600) is ten hours after
		// yesterday's local midnight.
		return utc.format(midnight.getTimeInMillis() + days * 86400000L + minutes * 60000L);
	}

	/** A calendar from its stored form, as AsyncReader builds it. */
	private void calendar(String id, String properties, String... events) {
		// HashMap.put replaces any calendar with the same id, so a second call for "c" drops its
		// earlier events. In the events given here, a leading 1 takes start~end DateTimes and a
		// leading 0 takes DTSTART, DTEND and RRULE lines, each followed by the event's XML.
		calendars.put(id, new AsyncReader().getCalendar(id, properties, new ArrayList<String>(Arrays.asList(events))));
	}

	private TreeMap<String, ArrayList<InfoEvent>> harvest(Class provider, int layout) {
		// Every call places a new widget and harvests for that id alone; the assertions then read
		// the window from the static Harvester.bounds.
		return Harvester.getEvents(context, new int[] { Host.place(provider, layout) }, calendars, null);
	}

	/** The days the event is listed on. */
	private List<String> days(TreeMap<String, ArrayList<InfoEvent>> hash, String event) {
		List<String> found = new ArrayList<String>();
		// TreeMap keys come in ascending order, so the yyyy-MM-dd days found are sorted; a day
		// holding the event twice is listed twice.
		for (Map.Entry<String, ArrayList<InfoEvent>> entry : hash.entrySet())
			for (InfoEvent info : entry.getValue())
				if (info.eventid.equals(event))
					found.add(entry.getKey());
		return found;
	}

	@Test
	public void harvestWindowFollowsTheWidgets() {
		// One hour long, starting five days before today's midnight.
		calendar("c", "O#1#1#FF2952A3#C", "1#" + new DateTime(midnight.getTimeInMillis() - 5 * 86400000L).toString() + "~"
				+ new DateTime(midnight.getTimeInMillis() - 5 * 86400000L + 3600000).toString() + "#<id>old</id><title>Old</title>");
		// The day widget's window ends tomorrow and leaves the old event out; the week widget's
		// runs from six days back to 42 days ahead and lists it.
		assertTrue(days(harvest(WidgetDay.class, R.layout.day), "old").isEmpty());
		assertEquals(date(1), Harvester.bounds[1].toUiString().split(" ")[0]);
		assertEquals(Arrays.asList(date(-5)), days(harvest(WidgetWeek.class, R.layout.week), "old"));
		assertEquals(date(-6), Harvester.bounds[0].toUiString().split(" ")[0]);
		assertEquals(date(42), Harvester.bounds[1].toUiString().split(" ")[0]);
	}

	@Test
	public void offUtcTheWindowHoldsTheLocalDaysAndOpenRepeatsReachItsEnd() {
		// From 720 on, an offset of 1470 - minutes puts local time at minute 1470, past the day's
		// 1440; below 720, -30 - minutes puts it at minute -30. At 15:00 UTC minutes is 900 and
		// the offset 570, or +9:30.
		int minutes = (int) (System.currentTimeMillis() / 60000 % 1440);
		// Half an hour past midnight east of UTC, or half an hour before it west of UTC: in a quarter
		// of an hour it is still today here, and another day in UTC.
		TimeZone.setDefault(new SimpleTimeZone((minutes >= 720 ? 1470 - minutes : -30 - minutes) * 60000, "Near midnight"));
		long soon = System.currentTimeMillis() + 900000L;
		calendar("c", "O#1#1#FF2952A3#C", "1#" + new DateTime(soon) + "~" + new DateTime(soon + 600000L) + "#<id>soon</id><title>Soon</title>");
		// Host.date takes midnight afresh, so date(0) is today in the new zone.
		assertEquals(Arrays.asList(date(0)), days(harvest(WidgetDay.class, R.layout.day), "soon"));
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Daily at 01:00 UTC, the evening before in New York.
		calendar("c", "O#1#1#FF2952A3#C", "0#DTSTART:" + time(-1, 60) + "\nDTEND:" + time(-1, 90) + "\nRRULE:FREQ=DAILY#<id>daily</id><title>Daily</title>");
		List<String> days = days(harvest(WidgetAgenda.class, R.layout.agenda), "daily");
		// An open daily rule is expected up to the window's last day, 41 days from today.
		assertEquals(date(41), days.get(days.size() - 1));
	}

	@Test
	public void recurrencesExpandByDayCountUntilAndAllDay() {
		calendar("c", "O#1#1#FF2952A3#C",
				"0#DTSTART:20260105T070000Z\nDTEND:20260105T080000Z\nRRULE:FREQ=WEEKLY;BYDAY=MO,TH#<id>gym</id><title>Gym</title>",
				"0#DTSTART:" + time(-1, 600) + "\nDTEND:" + time(-1, 660) + "\nRRULE:FREQ=DAILY;COUNT=3#<id>course</id><title>Course</title>",
				"0#DTSTART:" + time(-10, 600) + "\nDTEND:" + time(-10, 660) + "\nRRULE:FREQ=DAILY;UNTIL=" + time(2, 720) + "#<id>trial</id><title>Trial</title>",
				"0#DTSTART;VALUE=DATE:" + date(-7).replace("-", "") + "\nDTEND;VALUE=DATE:" + date(-6).replace("-", "") + "\nRRULE:FREQ=WEEKLY#<id>bins</id><title>Bins</title>");
		TreeMap<String, ArrayList<InfoEvent>> hash = harvest(WidgetAgenda.class, R.layout.agenda);
		// The expected count is the Mondays and Thursdays among today and the next 41 days.
		int mondaysAndThursdays = 0;
		Calendar c = (Calendar) midnight.clone();
		for (int i = 0; i < 42; i++, c.add(Calendar.DATE, 1))
			if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
				mondaysAndThursdays++;
		assertEquals(mondaysAndThursdays, days(hash, "gym").size());
		// COUNT=3 from yesterday spends one occurrence before the window, so only today and
		// tomorrow remain.
		assertEquals(Arrays.asList(date(0), date(1)), days(hash, "course"));
		// UNTIL falls at 12:00 on day 2 as time() counts, after that day's 10:00 occurrence, so
		// day 2 is the last.
		assertEquals(Arrays.asList(date(0), date(1), date(2)), days(hash, "trial"));
		// Weekly all-day from a week ago: six dates up to day 35, as day 42 lies past the window.
		assertEquals(Arrays.asList(date(0), date(7), date(14), date(21), date(28), date(35)), days(hash, "bins"));
		// The date-only start is checked on the second entry of day 7.
		assertTrue(hash.get(date(7)).get(1).when.getStartTime().isDateOnly());
	}

	@Test
	public void anEventOverSeveralDaysIsListedOnEachDayAndHiddenCalendarsOnlyWhenElected() {
		// From 22:00 today to 10:00 two days on, 58 hours that touch days 0, 1 and 2.
		calendar("c", "O#0#1#FF2952A3#C", "1#" + new DateTime(midnight.getTimeInMillis() + 22 * 3600000L).toString() + "~"
				+ new DateTime(midnight.getTimeInMillis() + 58 * 3600000L).toString() + "#<id>trip</id><title>Trip</title>");
		calendar("h", "O#0#0#FF000000#Hidden", "1#" + new DateTime(midnight.getTimeInMillis() + 3600000L).toString() + "~"
				+ new DateTime(midnight.getTimeInMillis() + 7200000L).toString() + "#<id>secret</id><title>Secret</title>");
		// Only the event list is taken from a build with other properties; calendar h keeps the
		// properties of its first string.
		calendars.get("h").events = new AsyncReader().getCalendar("h", "O#1#0#FF000000#Hidden", new ArrayList<String>(Arrays.asList(
				"1#" + new DateTime(midnight.getTimeInMillis() + 3600000L).toString() + "~" + new DateTime(midnight.getTimeInMillis() + 7200000L).toString() + "#<id>secret</id><title>Secret</title>"))).events;
		TreeMap<String, ArrayList<InfoEvent>> hash = harvest(WidgetAgenda.class, R.layout.agenda);
		assertEquals(Arrays.asList(date(0), date(1), date(2)), days(hash, "trip"));
		assertTrue(days(hash, "secret").isEmpty());
		// Once elected, the same hidden event is listed, harvested again through a newly placed
		// widget.
		calendars.get("h").elected = true;
		assertEquals(Arrays.asList(date(0)), days(Harvester.getEvents(context, new int[] { Host.place(WidgetAgenda.class, R.layout.agenda) }, calendars, null), "secret"));
	}

	@Test
	public void recurrenceRulesAreParsedAndSummarised() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		Recurr berlin = new Recurr("DTSTART;TZID=Europe/Berlin:20260105T150000\nDTEND;TZID=Europe/Berlin:20260105T160000\nRRULE:FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR;INTERVAL=2;UNTIL=20260301T000000Z");
		// 15:00 in Berlin in winter is 14:00 UTC, and the shift kept is 60 minutes.
		assertEquals(DateTime.parseDateTime("2026-01-05T14:00:00.000Z").getValue(), berlin.getStartTime().getValue());
		assertEquals(60, berlin.getStartTime().getTzShift().intValue());
		assertEquals(2, berlin.interval);
		assertEquals("weekly on workdays, every 2 weeks, until 1 March 2026", berlin.getSummary(context, berlin.getStartTime()));
		assertEquals("weekly on weekends", new Recurr("DTSTART:20260103T100000Z\nRRULE:FREQ=WEEKLY;BYDAY=SA,SU").getSummary(context, null));
		assertEquals("monthly every second monday,last sunday", new Recurr("DTSTART:20260105T100000Z\nRRULE:FREQ=MONTHLY;BYDAY=2MO,-1SU").getSummary(context, null));
		assertEquals("monthly 1,15. day of the month, repeats 4 times", new Recurr("DTSTART:20260101T100000Z\nRRULE:FREQ=MONTHLY;BYMONTHDAY=1,15;COUNT=4").getSummary(context, null));
		Recurr yearly = new Recurr("DTSTART;VALUE=DATE:20260105\nRRULE:FREQ=YEARLY");
		assertEquals("yearly 5 January", yearly.getSummary(context, yearly.getStartTime()));
		// A frequency the summary does not cover gives an empty string.
		assertEquals("", new Recurr("DTSTART:20260105T100000Z\nRRULE:FREQ=HOURLY").getSummary(context, null));
		// Each item becomes {ordinal, weekday}, weekdays numbered as in Calendar with Sunday 1 and
		// Monday 2, and 0 for a missing part: 2MO gives {2, 2}, MO gives {0, 2}, 15 gives {15, 0}.
		assertArrayEquals(new int[][] { { 2, 2 }, { -1, 1 }, { 0, 2 }, { 15, 0 } }, Recurr.getRepeatDays("2MO,-1SU,MO,15"));
		// The named parameter is cut out together with its semicolon.
		assertEquals("RRULE:FREQ=DAILY;COUNT=3", Recurr.clrParam("RRULE:FREQ=DAILY;UNTIL=20260101T000000Z;COUNT=3", "UNTIL"));
	}

	@Test
	public void eventsAreMarkedPastNowOrFutureAndSeveralDaysByDay() {
		Settings settings = new Settings(context);
		calendar("c", "O#1#1#FF2952A3#C",
				"1#" + new DateTime(midnight.getTimeInMillis() + 3600000L).toString() + "~" + new DateTime(midnight.getTimeInMillis() + 7200000L).toString() + "#<id>e</id><title>E</title>");
		// 01:30 lies within the 01:00 to 02:00 event; 02:30 later marks it past, and midnight
		// marks it future.
		DateTime current = new DateTime(midnight.getTimeInMillis() + 5400000L);
		When when = new When();
		when.setStartTime(new DateTime(midnight.getTimeInMillis() + 3600000L));
		when.setEndTime(new DateTime(midnight.getTimeInMillis() + 7200000L));
		InfoEvent event = new InfoEvent(when, when.getStartTime(), "c", "e");
		String[] now = InfoEvent.getHtmlEvent(event, current, settings, false);
		assertTrue(now[0], now[0].contains("color=\"" + settings.col_view_times_now + "\"><b><u>"));
		// The title takes the calendar's colour as a signed int: 0xFF2952A3 is negative once cast,
		// and is printed that way.
		assertEquals("<font color=\"" + (int) 0xFF2952A3L + "\"><b>E</b></font>", now[1]);
		String[] past = InfoEvent.getHtmlEvent(event, new DateTime(midnight.getTimeInMillis() + 9000000L), settings, false);
		assertTrue(past[0].contains("color=\"" + settings.col_view_times_past + "\"><small>"));
		// With the last argument true, a past event yields the text &nbsp and an empty title.
		assertArrayEquals(new String[] { "&nbsp", "" }, InfoEvent.getHtmlEvent(event, new DateTime(midnight.getTimeInMillis() + 9000000L), settings, true));
		String[] future = InfoEvent.getHtmlEvent(event, new DateTime(midnight.getTimeInMillis()), settings, false);
		assertTrue(future[0].contains("color=\"" + settings.col_view_times_future + "\"><b><small>"));

		When trip = new When();
		trip.setStartTime(new DateTime(midnight.getTimeInMillis() + 3600000L));
		// A trip from 01:00 today to 01:00 three days on, shown from its first, a middle and its
		// last day.
		trip.setEndTime(new DateTime(midnight.getTimeInMillis() + 3 * 86400000L + 3600000L));
		SimpleDateFormat ddmm = new SimpleDateFormat("dd.MM", Locale.getDefault());
		String first = InfoEvent.getHtmlEvent(new InfoEvent(trip, trip.getStartTime(), "c", "e"), current, settings, false)[0];
		String middle = InfoEvent.getHtmlEvent(new InfoEvent(trip, new DateTime(midnight.getTimeInMillis() + 86400000L), "c", "e"), current, settings, false)[0];
		String last = InfoEvent.getHtmlEvent(new InfoEvent(trip, new DateTime(midnight.getTimeInMillis() + 3 * 86400000L), "c", "e"), current, settings, false)[0];
		assertTrue(first, first.contains(ddmm.format(midnight.getTime()) + " 01:00.."));
		// A middle day shows the whole span, start date to end date, rather than the day itself.
		assertTrue(middle, middle.contains("." + ddmm.format(midnight.getTime()) + "-" + ddmm.format(trip.getEndTime().getValue()) + "."));
		assertTrue(last, last.contains(".." + ddmm.format(trip.getEndTime().getValue()) + " 01:00"));
	}

	private EventEditor details(String start, String end, boolean aclrw) {
		Intent intent = new Intent(context, EventEditor.class).putExtra("widgetID", 1).putExtra("widget", "w").putExtra("date", "d")
				.putExtra("title", "T").putExtra("when", new String[] { start, end }).putExtra("aclrw", aclrw).putExtra("reminders", new String[] { "SMS:90" });
		return Robolectric.buildActivity(EventEditor.class, intent).setup().get();
	}

	private String times(EventEditor editor) {
		return ((TextView) editor.findViewById(R.id.times)).getText().toString();
	}

	@Test
	public void eventDetailsWriteEachFormOfTimesAndHideWhatIsMissing() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		SimpleDateFormat out = new SimpleDateFormat("EE, d.MM.yyyy", Locale.getDefault());
		EventEditor allDay = details("2026-12-16", "2026-12-17", true);
		assertEquals(out.format(new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTime()), times(allDay));
		// No where or calendar extras are given, so both rows are expected hidden.
		assertEquals(View.GONE, allDay.findViewById(R.id.where).getVisibility());
		assertEquals(View.GONE, allDay.findViewById(R.id.calendar).getVisibility());
		// The reminder SMS:90 is expected to read as 90 minutes in its row's second cell.
		assertEquals("90 minutes", ((TextView) ((ViewGroup) ((TableLayout) allDay.findViewById(R.id.reminders)).getChildAt(0)).getChildAt(1)).getText().toString());
		EventEditor days = details("2026-12-16", "2026-12-19", false);
		// The end date is exclusive: days 16 to 19 show as from day 16 to day 18.
		assertEquals("from " + out.format(new GregorianCalendar(2026, Calendar.DECEMBER, 16).getTime()) + " to " + out.format(new GregorianCalendar(2026, Calendar.DECEMBER, 18).getTime()), times(days));
		// With aclrw false the reminders block is expected gone.
		assertEquals(View.GONE, days.findViewById(R.id.reminders_ll).getVisibility());
		DateTime from = DateTime.parseDateTime("2026-12-16T10:00:00.000Z");
		DateTime to = DateTime.parseDateTime("2026-12-17T12:00:00.000Z");
		SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.getDefault());
		// Timed events print date and HH:mm at both ends, in New York time as the default zone.
		assertEquals("from " + out.format(from.getValue()) + " " + hm.format(from.getValue()) + " to " + out.format(to.getValue()) + " " + hm.format(to.getValue()),
				times(details(from.toString(), to.toString(), true)));
	}
}
