/*
 * Exercises the drawing side without a network. store() writes calendars and events straight into
 * preferences in the stored form, and each test places widgets, runs due work, and reads back
 * text, colours, popups, preferences and alarms. "work" is elected and shown, with a meeting today
 * from 00:00 to 23:59, an all-day Fair today, and a daily stand-up at 08:00 for 15 minutes
 * starting three days ago. "private" is shown but not elected and holds a dentist visit three days
 * ahead; "hidden" has an event today that must never appear. A widget's shown date is kept in
 * "config.widgets" under its id, with an empty value meaning today.
 */
package com.cyriren.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gdata.data.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Context context = Host.app();
	private final Calendar midnight = Host.midnight();
	private final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private final SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
	private Settings settings;

	/** A timed event as AsyncSaver stores it, from and to the given minutes after today's midnight. */
	private String timed(String id, String title, long from, long to, String tags) {
		// Minutes count from today's local midnight, so timed("x", "X", 600, 660, "") is 10:00 to
		// 11:00 today. The leading 1 marks a from~to pair, as opposed to the 0 and recurrence text
		// used for the stand-up.
		long base = midnight.getTimeInMillis();
		return "1#" + new DateTime(base + from * 60000).toString() + "~" + new DateTime(base + to * 60000).toString() + "#<id>" + id + "</id>" + tags + "<title>" + title + "</title>";
	}

	private String date(int days) {
		return Host.date(days);
	}

	@Before
	public void store() {
		Host.freshProcess();
		// The zone must be set before the stand-up's DTSTART is formatted below.
		utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// A non-empty LAST means something has been loaded; the warning test removes it. vibro 5
		// is the setting later checked as a 500 ms vibration.
		context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit().putString("LAST", "1").putInt("vibro", 5).commit();
		context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).edit()
				.putString("work", "1#O#1#1#FF2952A3#Work")
				.putString("private", "1#R#0#1#FF30A030#Private")
				.putString("hidden", "1#O#0#0#FF000000#Hidden").commit();
		Calendar start = (Calendar) midnight.clone();
		start.add(Calendar.DATE, -3);
		start.set(Calendar.HOUR_OF_DAY, 8);
		// The stand-up starts three days ago at 08:00 local time and runs 900000 ms, or 15
		// minutes. At 30 daily repeats it covers days -3 to 26, so every day of the agenda window
		// has an event.
		String standup = "0#DTSTART:" + utc.format(start.getTime()) + "\nDTEND:" + utc.format(start.getTime().getTime() + 900000)
				+ "\nRRULE:FREQ=DAILY;COUNT=30#<id>standup</id><title>Stand-up</title>";
		// Key "0" is the event count and keys "1" to "3" hold the events; later tests lower the
		// count to hide the higher keys without deleting them.
		context.getSharedPreferences("work", Context.MODE_PRIVATE).edit().putInt("0", 3)
				.putString("1", timed("meeting", "Meeting", 0, 1439, "<reminder>ALERT:10</reminder><reminder>EMAIL:1440</reminder><where>Room 1</where><content>Agenda</content>"))
				.putString("2", "1#" + date(0) + "~" + date(1) + "#<id>fair</id><title>Fair</title>")
				.putString("3", standup).commit();
		context.getSharedPreferences("private", Context.MODE_PRIVATE).edit().putInt("0", 1)
				.putString("1", timed("dentist", "Dentist", 3 * 1440 + 600, 3 * 1440 + 660, "")).commit();
		// The hidden event sits today at 10:00, so its absence shows that hidden calendars are
		// filtered out, not just out of range.
		context.getSharedPreferences("hidden", Context.MODE_PRIVATE).edit().putInt("0", 1)
				.putString("1", timed("secret", "Secret", 600, 660, "")).commit();
		settings = new Settings(context);
	}

	@After
	public void systemZone() {
		// setDefault(null) goes back to the system zone after the tests that switch zones.
		TimeZone.setDefault(null);
	}

	private String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	/**
	 * Due work is run so the widget is drawn before its views are read.
	 */
	private int place(Class provider, int layout) {
		int id = Host.place(provider, layout);
		Host.fireDue();
		return id;
	}

	/**
	 * Checks which activity was started, then builds that activity from the same intent so it gets
	 * the same extras, and lets posted work finish.
	 */
	private ActivityController<?> started(Class<?> activity) {
		Intent intent = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		ActivityController<?> controller = Robolectric.buildActivity((Class) activity, intent).setup();
		Host.idle();
		return controller;
	}

	@Test
	public void dayWidgetShowsTheDayAndItsEventsInTheirColours() {
		View widget = Host.widget(place(WidgetDay.class, R.layout.day));
		assertEquals(new SimpleDateFormat("d MMMM, EE", Locale.getDefault()).format(midnight.getTime()), text(widget, R.id.title_date));
		String events = text(widget, R.id.data_events);
		assertTrue(events, events.contains("Meeting") && events.contains("Stand-up") && events.contains("Fair"));
		assertFalse(events.contains("Secret") || events.contains("Dentist"));
		// All-day events come before timed ones, and timed ones follow their start: Fair, then the
		// meeting at 00:00, then the stand-up at 08:00.
		assertTrue(events, events.indexOf("Fair") < events.indexOf("Meeting") && events.indexOf("Meeting") < events.indexOf("Stand-up"));
		int weekday = midnight.get(Calendar.DAY_OF_WEEK);
		boolean weekend = weekday == Calendar.SUNDAY || weekday == Calendar.SATURDAY;
		// The title colour depends on whether today is Saturday or Sunday.
		assertEquals(weekend ? settings.col_title_tx_wend_active : settings.col_title_tx_wday_active,
				((TextView) widget.findViewById(R.id.title_date)).getCurrentTextColor());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.data1_layout).getVisibility());
	}

	@Test
	public void arrowsMoveTheDayAndTheTitleBringsItBackAndRemovalForgetsIt() {
		int id = place(WidgetDay.class, R.layout.day);
		Host.widget(id).findViewById(R.id.right_ll).performClick();
		Host.fireDue();
		// The right arrow stores tomorrow's date for this widget; the title tap below clears it
		// back to empty, meaning today.
		assertEquals(date(1), context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(id), ""));
		Calendar tomorrow = (Calendar) midnight.clone();
		tomorrow.add(Calendar.DATE, 1);
		assertEquals(new SimpleDateFormat("d MMMM, EE", Locale.getDefault()).format(tomorrow.getTime()), text(Host.widget(id), R.id.title_date));
		// The meeting ends at 23:59 today, so the next day must not show it.
		assertFalse(text(Host.widget(id), R.id.data_events).contains("Meeting"));

		Host.widget(id).findViewById(R.id.title_ll).performClick();
		Host.fireDue();
		assertEquals("", context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(id), ""));
		assertTrue(text(Host.widget(id), R.id.data_events).contains("Meeting"));

		Host.widget(id).findViewById(R.id.left_ll).performClick();
		Host.fireDue();
		assertEquals(date(-1), context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(id), ""));
		// The deletion broadcast is addressed to WidgetDay directly, and must remove the stored
		// date of the left-arrow step.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, WidgetDay.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Host.idle();
		assertEquals("", context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(id), ""));
	}

	@Test
	public void browsingFromSummerTimeIntoStandardTimeShowsTheDateAndMovesOn() {
		// Picks a zone that is in summer time now: Berlin if it is, otherwise Sydney, whose
		// seasons are reversed. Stepping forward month by month then reaches standard time.
		TimeZone.setDefault(TimeZone.getTimeZone(TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date()) ? "Europe/Berlin" : "Australia/Sydney"));
		Calendar first = Host.midnight();
		first.set(Calendar.DATE, 1);
		// first becomes the 1st of the first later month that starts outside summer time; from
		// Berlin in July that is 1 August, then September, then October, and it stops at 1
		// November.
		do first.add(Calendar.MONTH, 1); while (TimeZone.getDefault().inDaylightTime(first.getTime()));
		Calendar week = (Calendar) first.clone();
		// Moves forward 0 to 6 days to the start-of-week day. dt_staweek uses Calendar's day
		// numbers, so with the default 2 (Monday) and a Wednesday (4), (2 - 4 + 7) % 7 = 5 days
		// on.
		week.add(Calendar.DATE, (settings.dt_staweek - week.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		int[] ids = { place(WidgetDay.class, R.layout.day), place(WidgetWeek.class, R.layout.week), place(WidgetMonth.class, R.layout.month) };
		for (int id : ids) {
			String date = day.format((id == ids[1] ? week : first).getTime());
			// Each widget gets a redraw carrying its own date: the month start for the day and
			// month widgets, the week start for the week widget.
			context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction("WillRedraw[" + id + "] 1").putExtra("widgetID", id).putExtra("date", date));
			Host.fireDue();
		}
		assertEquals(new SimpleDateFormat("d MMMM, EE", Locale.getDefault()).format(first.getTime()), text(Host.widget(ids[0]), R.id.title_date));
		assertEquals(new SimpleDateFormat("d MMM, EE", Locale.getDefault()).format(week.getTime()), text(Host.widget(ids[1]), FillWidgets.week_ids[0][0]));
		assertEquals(new SimpleDateFormat("MMM, yyyy", Locale.getDefault()).format(first.getTime()), text(Host.widget(ids[2]), R.id.title_date));
		// The popup's header row must name the day the widget shows, not today.
		ListView list = popup(ids[0], R.id.data_events);
		View header = list.getAdapter().getView(0, null, list);
		assertTrue(text(header, R.id.times).contains(new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault()).format(first.getTime())));
		// The day, week and month widgets step by a day, a week and a month. Each stored date must
		// be exactly one step on, even across the hour lost or gained at the change.
		int[] steps = { Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH };
		for (int i = 0; i < ids.length; i++) {
			Calendar next = (Calendar) (i == 1 ? week : first).clone();
			next.add(steps[i], 1);
			Host.widget(ids[i]).findViewById(R.id.right_ll).performClick();
			Host.fireDue();
			assertEquals(day.format(next.getTime()), context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(ids[i]), ""));
		}
	}

	private Calendar weekStart() {
		Calendar start = (Calendar) midnight.clone();
		// Goes back 0 to 6 days to the latest start-of-week day; with dt_staweek 2 and a Sunday
		// (1), (1 + 7 - 2) % 7 = 6 days back, to Monday.
		start.add(Calendar.DATE, -(start.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7);
		return start;
	}

	@Test
	public void weekWidgetShowsSevenDaysFromTheFirstWeekdayTheElectedUpcomingListAndTheClock() {
		View widget = Host.widget(place(WidgetWeek.class, R.layout.week));
		Calendar cell = weekStart();
		SimpleDateFormat title = new SimpleDateFormat("d MMM, EE", Locale.getDefault());
		for (int i = 0; i < 7; i++) {
			assertEquals(title.format(cell.getTime()), text(widget, FillWidgets.week_ids[i][0]));
			String events = text(widget, FillWidgets.week_ids[i][1]);
			// Only today's cell lists the meeting; the cell's date is the failure message.
			assertEquals(day.format(cell.getTime()), cell.equals(midnight), events.contains("Meeting"));
			cell.add(Calendar.DATE, 1);
		}
		String upcoming = text(widget, R.id.add_events);
		assertTrue(upcoming, upcoming.contains("Meeting") && upcoming.contains("Stand-up"));
		assertFalse(upcoming.contains("Dentist"));
		assertEquals(context.getString(R.string.app), text(widget, R.id.add_title));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.main_clock).getVisibility());
	}

	@Test
	public void monthWidgetsShowTheWeekdaysAnd42DaysColouredWhereEventsAreTheLargeOneDoubled() {
		int small = place(WidgetMonth.class, R.layout.month);
		int large = place(WidgetMonthH.class, R.layout.month);
		View widget = Host.widget(small);
		Calendar first = (Calendar) midnight.clone();
		// Subtracting the day of the month lands on the last day of the previous month; on the
		// 15th, 15 days back. Going on to the start of the week means the six-week grid of 42
		// cells opens with at least one day of the previous month.
		first.add(Calendar.DATE, -first.get(Calendar.DATE));
		first.add(Calendar.DATE, -(first.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7);
		assertEquals(new SimpleDateFormat("EE", Locale.getDefault()).format(first.getTime()), text(widget, R.id.day01_title));
		Calendar cell = (Calendar) first.clone();
		int dentist = -1;
		for (int i = 0; i < 42; i++) {
			assertEquals(Integer.toString(cell.get(Calendar.DATE)), text(widget, FillWidgets.month_ids[i][1]));
			if (cell.equals(midnight))
				assertEquals(settings.col_view_times_now, ((TextView) widget.findViewById(FillWidgets.month_ids[i][1])).getCurrentTextColor());
			if (day.format(cell.getTime()).equals(date(3)))
				dentist = i;
			cell.add(Calendar.DATE, 1);
		}
		int weekday = midnight.get(Calendar.DAY_OF_WEEK);
		if (dentist >= 0) {
			cell.add(Calendar.DATE, dentist - 42);
			boolean weekend = cell.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || cell.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY;
			// A day with an event colours its number with the title background colour for its kind
			// of day, weekend or weekday.
			assertEquals(weekend ? settings.col_title_bg_wend_active : settings.col_title_bg_wday_active,
					((TextView) widget.findViewById(FillWidgets.month_ids[dentist][1])).getCurrentTextColor());
		}
		TextView title = (TextView) widget.findViewById(R.id.title_date);
		// The large month widget doubles the title size. The small one uses sz_title_month_upr in
		// sp, converted to pixels by scaledDensity.
		assertEquals(2 * title.getTextSize(), ((TextView) Host.widget(large).findViewById(R.id.title_date)).getTextSize(), 0.01);
		assertEquals(settings.sz_title_month_upr * context.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
	}

	@Test
	public void agendaListsTheDaysFromTodayThatHaveEvents() {
		View widget = Host.widget(place(WidgetAgenda.class, R.layout.agenda));
		String agenda = text(widget, R.id.data_events);
		SimpleDateFormat heading = new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault());
		Calendar later = (Calendar) midnight.clone();
		later.add(Calendar.DATE, 3);
		// The agenda opens with a non-breaking space and today's full heading.
		assertTrue(agenda, agenda.startsWith("\u00a0" + heading.format(midnight.getTime())));
		assertTrue(agenda, agenda.contains(heading.format(later.getTime())) && agenda.contains("Dentist") && agenda.contains("Meeting"));
		// The day at +3 is listed, +13 is listed and +14 is not. Since the stand-up runs past
		// both, this bounds the window at 14 days from today, not the events.
		later.add(Calendar.DATE, 11);
		assertFalse(agenda.contains(heading.format(later.getTime())));
		later.add(Calendar.DATE, -1);
		assertTrue(agenda.contains(heading.format(later.getTime())));
	}

	@Test
	public void westOfUtcTheAgendaAndUpcomingListHeadTheirDaysAndAllDayDates() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// The private count of 0 empties that calendar. A work count of 1 leaves only the trip,
		// which is all-day from tomorrow to the day after, its end date exclusive.
		context.getSharedPreferences("private", Context.MODE_PRIVATE).edit().putInt("0", 0).commit();
		context.getSharedPreferences("work", Context.MODE_PRIVATE).edit().putInt("0", 1)
				.putString("1", "1#" + Host.date(1) + "~" + Host.date(3) + "#<id>trip</id><title>Trip</title>").commit();
		Calendar day = Host.midnight();
		day.add(Calendar.DATE, 1);
		String heading = "\u00a0" + new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault()).format(day.getTime());
		SimpleDateFormat ddmm = new SimpleDateFormat("dd.MM", Locale.getDefault());
		String dates = ddmm.format(day.getTime());
		day.add(Calendar.DATE, 1);
		dates += "-" + ddmm.format(day.getTime());
		String agenda = text(Host.widget(place(WidgetAgenda.class, R.layout.agenda)), R.id.data_events);
		// With nothing today the agenda starts at tomorrow, and the trip shows its inclusive
		// dates, such as 05.03-06.03, before its title.
		assertTrue(agenda, agenda.startsWith(heading) && agenda.contains(dates + "\u00a0Trip"));
		assertTrue(text(Host.widget(place(WidgetWeek.class, R.layout.week)), R.id.add_events).startsWith(heading));
	}

	private int agendaBackground() {
		View events = Host.widget(place(WidgetAgenda.class, R.layout.agenda)).findViewById(R.id.data_events);
		return ((ColorDrawable) events.getBackground()).getColor();
	}

	@Test
	public void agendaBackgroundIsActiveOnlyWhileTodayHasTimedEventsLeft() {
		SharedPreferences work = context.getSharedPreferences("work", Context.MODE_PRIVATE);
		// A count of 2 drops the stand-up and adds an all-day show in five days. The meeting,
		// running to 23:59, is still a timed event left today, so the background is active.
		work.edit().putInt("0", 2).putString("2", "1#" + date(5) + "~" + date(6) + "#<id>show</id><title>Show</title>").commit();
		assertEquals(settings.col_view_bg_active, agendaBackground());
		Host.freshProcess();
		// Now only the all-day Fair remains today, so the background turns passive.
		work.edit().putInt("0", 1).putString("1", "1#" + date(0) + "~" + date(1) + "#<id>fair</id><title>Fair</title>").commit();
		assertEquals(settings.col_view_bg_passive, agendaBackground());
	}

	@Test
	public void widgetsPlacedBeforeAnythingWasLoadedShowTheWarning() {
		// With no LAST and no calendars, every event view of every kind shows the warning text.
		context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit().remove("LAST").commit();
		context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).edit().clear().commit();
		String warning = context.getString(R.string.warning);
		assertEquals(warning, text(Host.widget(place(WidgetDay.class, R.layout.day)), R.id.data_events));
		View week = Host.widget(place(WidgetWeek.class, R.layout.week));
		for (int i = 0; i < 7; i++)
			assertEquals(warning, text(week, FillWidgets.week_ids[i][1]));
		assertEquals(warning, text(week, R.id.add_events));
		assertEquals(warning, text(Host.widget(place(WidgetAgenda.class, R.layout.agenda)), R.id.data_events));
	}

	/**
	 * Taps the view, runs what it sets off, and returns the event list of the DialogEvents that
	 * was started.
	 */
	private ListView popup(int widgetId, int view) {
		Host.widget(widgetId).findViewById(view).performClick();
		Host.fireDue();
		return (ListView) ((android.app.Activity) started(DialogEvents.class).get()).findViewById(R.id.events);
	}

	private int headers(ListView list) {
		int days = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			InfoEvent row = (InfoEvent) list.getAdapter().getItem(i);
			// Day headers are the rows with an empty event id that are date-only.
			if (row.eventid.equals("") && row.isDateOnly)
				days++;
		}
		return days;
	}

	@Test
	public void tappingADayListsItsEventsInOrder() {
		ListView list = popup(place(WidgetDay.class, R.layout.day), R.id.data_events);
		// The empty id first is the day's header, followed by the day's events in drawing order.
		String[] order = { "", "fair", "meeting", "standup" };
		assertEquals(order.length, list.getAdapter().getCount());
		for (int i = 0; i < order.length; i++)
			assertEquals(order[i], ((InfoEvent) list.getAdapter().getItem(i)).eventid);
		View row = list.getAdapter().getView(2, null, list);
		assertTrue(((TextView) row.findViewById(R.id.title)).getText().toString().equals("Meeting"));
	}

	@Test
	public void agendaAndUpcomingListOpenFourteenDaysTheUpcomingOnlyElected() {
		ListView agenda = popup(place(WidgetAgenda.class, R.layout.agenda), R.id.data_events);
		// One header per day shows the agenda popup spans 14 days, and it includes non-elected
		// calendars such as "private".
		assertEquals(14, headers(agenda));
		boolean dentist = false;
		for (int i = 0; i < agenda.getAdapter().getCount(); i++)
			dentist |= ((InfoEvent) agenda.getAdapter().getItem(i)).eventid.equals("dentist");
		assertTrue(dentist);
		ListView upcoming = popup(place(WidgetWeek.class, R.layout.week), R.id.add_events);
		for (int i = 0; i < upcoming.getAdapter().getCount(); i++)
			assertFalse(((InfoEvent) upcoming.getAdapter().getItem(i)).eventid.equals("dentist"));
	}

	@Test
	public void tappingAnEventShowsItsDetailsAndLeavingReturnsToThePopup() {
		ListView list = popup(place(WidgetDay.class, R.layout.day), R.id.data_events);
		// Position 2 is the meeting, after the header and Fair.
		list.performItemClick(null, 2, 2);
		ActivityController<?> editor = started(EventEditor.class);
		EventEditor details = (EventEditor) editor.get();
		assertEquals("Work", ((TextView) details.findViewById(R.id.calendar)).getText().toString());
		assertEquals("Meeting", ((TextView) details.findViewById(R.id.title)).getText().toString());
		assertEquals("Room 1", ((TextView) details.findViewById(R.id.where)).getText().toString());
		assertEquals("Agenda", ((TextView) details.findViewById(R.id.content)).getText().toString());
		// The meeting's times come out as 00:00 to 23:59, from the 0 and 1439 minutes it was
		// stored with.
		assertEquals(new SimpleDateFormat("EE, d.MM.yyyy", Locale.getDefault()).format(midnight.getTime()) + " from 00:00 to 23:59",
				((TextView) details.findViewById(R.id.times)).getText().toString());
		assertEquals(View.GONE, details.findViewById(R.id.recurrence_ll).getVisibility());
		TableLayout reminders = (TableLayout) details.findViewById(R.id.reminders);
		assertEquals(2, reminders.getChildCount());
		// Two rows for the two stored reminders; the second, EMAIL:1440, shows as "1 days", since
		// 1440 minutes make a day.
		assertEquals("1 days", ((TextView) ((android.view.ViewGroup) reminders.getChildAt(1)).getChildAt(1)).getText().toString());

		// Pausing the editor starts DialogEvents again for today's date, which is what leaving the
		// details returns to.
		editor.pause();
		Intent back = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(DialogEvents.class.getName(), back.getComponent().getClassName());
		assertEquals(date(0), back.getStringExtra("date"));

		ListView again = (ListView) ((android.app.Activity) Robolectric.buildActivity(DialogEvents.class, back).setup().get()).findViewById(R.id.events);
		again.performItemClick(null, 3, 3);
		EventEditor standup = (EventEditor) started(EventEditor.class).get();
		// Position 3 is the stand-up; its RRULE, FREQ=DAILY;COUNT=30, is spelled out, and having
		// no location hides the where field.
		assertEquals("Repeats: daily, repeats 30 times", ((TextView) standup.findViewById(R.id.recurrence)).getText().toString());
		assertEquals(View.GONE, standup.findViewById(R.id.where).getVisibility());
	}

	@Test
	public void theWeekClockOpensTheClockPopup() {
		Host.widget(place(WidgetWeek.class, R.layout.week)).findViewById(R.id.main_clock).performClick();
		Host.fireDue();
		DialogClock clock = (DialogClock) started(DialogClock.class).get();
		assertEquals(new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault()).format(midnight.getTime()),
				((TextView) clock.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void nextAlarmIsTheNextEventBoundaryTodayAndVibrates() {
		place(WidgetDay.class, R.layout.day);
		long now = System.currentTimeMillis();
		// The latest candidate is the meeting's end at 23:59, or 1439 minutes. The stand-up's
		// start and end, 08:00 and 08:15, win if still ahead, so at 07:00 the alarm is 08:00 and
		// at 09:00 it is 23:59.
		long next = midnight.getTimeInMillis() + 1439 * 60000L;
		for (long boundary : new long[] { 8 * 60, 8 * 60 + 15 })
			if (midnight.getTimeInMillis() + boundary * 60000 > now)
				next = Math.min(next, midnight.getTimeInMillis() + boundary * 60000);
		ShadowAlarmManager.ScheduledAlarm scheduled = Host.alarm("Scheduled");
		assertEquals(next, scheduled.triggerAtTime);
		Host.alarms().fireAlarm(scheduled);
		Host.idle();
		// Firing it vibrates for 500 ms, from vibro 5.
		assertEquals(500, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void withoutTimedEventsLeftTodayTheNextAlarmIsMidnight() {
		// Event 1 becomes the all-day X and the count of 2 leaves out the stand-up. No timed event
		// is left today, so there is no "Scheduled" alarm, only "Tomorrow" at the next midnight,
		// 86400000 ms later.
		context.getSharedPreferences("work", Context.MODE_PRIVATE).edit().putInt("0", 2).putString("1", "1#" + date(0) + "~" + date(1) + "#<id>x</id><title>X</title>").commit();
		place(WidgetDay.class, R.layout.day);
		assertNull(Host.alarm("Scheduled"));
		assertEquals(midnight.getTimeInMillis() + 86400000L, Host.alarm("Tomorrow").triggerAtTime);
	}

	@Test
	public void timezoneChangeRecalculatesAndTimeSetRedraws() {
		int id = place(WidgetDay.class, R.layout.day);
		// The hash object is compared by identity, so a time-zone change must build a new one.
		Object before = AlarmReceiver.hash;
		context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		Host.fireDue();
		assertNotNull(AlarmReceiver.hash);
		assertTrue(before != AlarmReceiver.hash);
		// The widget's date is set two days ahead directly; TIME_SET must redraw so the title
		// shows that day.
		context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().putString(Integer.toString(id), date(2)).commit();
		context.sendBroadcast(new Intent("android.intent.action.TIME_SET"));
		Host.fireDue();
		Calendar later = (Calendar) midnight.clone();
		later.add(Calendar.DATE, 2);
		assertEquals(new SimpleDateFormat("d MMMM, EE", Locale.getDefault()).format(later.getTime()), text(Host.widget(id), R.id.title_date));
	}
}
