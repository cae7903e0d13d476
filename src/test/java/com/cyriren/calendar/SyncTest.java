/*
 * Exercises the download side end to end. Before each test, iCalendar files are written into a
 * temporary folder, served by CalendarFeeds on a free port, and "feeds" is pointed at them. Tests
 * then sign in, place a day widget and run due work. Assertions read the "config.calendars"
 * summary strings, the per-calendar preferences holding the stored events, the in-memory
 * AlarmReceiver.calendars, the widget text, and which alarm is scheduled next: "WillReload" after
 * success, "LoadError" after a failure. The server is stopped after every test; a test that stops
 * it earlier restarts it through serve().
 */
package com.cyriren.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import stubs.CalendarFeeds;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	private final Context context = Host.app();
	/**
	 * One summary string per calendar, keyed by the file name the calendar was served from.
	 */
	private final SharedPreferences stored = context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE);
	/**
	 * Today's date in the default zone, so the events written in start() fall on the day the day
	 * widget shows.
	 */
	private final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
	private File folder;
	private HttpServer server;
	private Account account;

	@Before
	public void start() throws Exception {
		Host.freshProcess();
		folder = Files.createTempDirectory("calendars").toFile();
		// "work" holds a meeting today from noon to one with a 10-minute alarm, plus an all-day
		// trip from today to far ahead. "other" is read-only and holds a weekly recurring event
		// with a 5-minute alarm; the later tests replace or remove these.
		write("work", "X-WR-CALNAME:me@example.com\nCOLOR:#2952A3",
				"UID:meeting\nSUMMARY:Meeting\nDESCRIPTION:Agenda\nLOCATION:Room 1\nDTSTART:" + local(today + "T120000") + "\nDTEND:" + local(today + "T130000")
						+ "\nBEGIN:VALARM\nTRIGGER:-PT10M\nEND:VALARM",
				"UID:trip\nSUMMARY:Trip\nDTSTART;VALUE=DATE:" + today + "\nDTEND;VALUE=DATE:20991231");
		write("other", "X-WR-CALNAME:Other\nCOLOR:#B03030\nX-ACCESS-LEVEL:read",
				"UID:gym\nSUMMARY:Gym\nDTSTART:20260105T070000Z\nDTEND:20260105T080000Z\nRRULE:FREQ=WEEKLY;BYDAY=MO,TH"
						+ "\nBEGIN:VALARM\nTRIGGER:-PT5M\nEND:VALARM");
		serve();
		Host.network(ConnectivityManager.TYPE_WIFI, true);
	}

	/**
	 * Each start binds a new port, so the feed URL has to be rewritten every time; the retry test
	 * depends on this after it restarts the server.
	 */
	private void serve() throws Exception {
		server = CalendarFeeds.start(folder, 0);
		context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit()
				.putString("feeds", "http://127.0.0.1:" + server.getAddress().getPort() + "/calendar/feeds/").commit();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** A local wall time as UTC, as the calendar files write it. */
	private static String local(String wall) throws Exception {
		SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		return utc.format(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(wall));
	}

	private void write(String id, String calendar, String... events) throws Exception {
		// Calendar properties come before the events, each event is wrapped in VEVENT, and the
		// file name id.ics becomes the calendar id seen in the stored keys.
		StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\n").append(calendar).append('\n');
		for (String event : events)
			ics.append("BEGIN:VEVENT\n").append(event).append("\nEND:VEVENT\n");
		Files.write(new File(folder, id + ".ics").toPath(), ics.append("END:VCALENDAR\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps the signed-in account so later tests can change its token, places a day widget, and
	 * returns that widget's id once due work has run.
	 */
	private int firstStart() {
		account = Host.signIn("me@example.com", "token");
		int widget = Host.place(WidgetDay.class, R.layout.day);
		Host.fireDue();
		return widget;
	}

	/**
	 * Matches the part of the entry id after its last slash against the UID written in the file.
	 * It returns null when no such event is loaded, which the tests use to show that an event went
	 * away.
	 */
	private CalendarEventEntry event(String calendar, String id) {
		for (CalendarEventEntry entry : AlarmReceiver.calendars.get(calendar).events.values())
			if (entry.getId().endsWith("/" + id))
				return entry;
		return null;
	}

	/** The scheduled alarm with the given action falls due, and so do those it sets in turn. */
	private void fire(String action) {
		Host.alarms().fireAlarm(Host.alarm(action));
		Host.fireDue();
	}

	private void assertRetry() {
		// Every failed load is expected to leave a "LoadError" alarm scheduled, checked with
		// Host.dueIn and 30.
		assertTrue(Host.dueIn("LoadError", 30));
	}

	@Test
	public void firstStartDownloadsStoresRereadsAndRedraws() {
		// The button is built before the sync, so the test proves the open screen is updated by
		// the sync rather than only filled at creation.
		Button button = (Button) Robolectric.buildActivity(SettingsActOthers.class).setup().get().findViewById(R.id.up_manual);
		int widget = firstStart();
		String last = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("LAST", "");
		// LAST holds the sync time in epoch milliseconds; the button text ends with it formatted
		// as "d MMM, HH:mm" and a closing parenthesis.
		assertTrue(button.getText().toString().endsWith(new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(Long.parseLong(last)) + ")"));
		// Fields are split by '#'. "O" and "R" follow the read access of "other", the colour is
		// COLOR with an FF alpha in front (#2952A3 to FF2952A3), and the last field is
		// X-WR-CALNAME.
		assertEquals("1#O#1#1#FF2952A3#me@example.com", stored.getString("work", ""));
		assertEquals("1#R#0#1#FFB03030#Other", stored.getString("other", ""));
		// Key "0" holds the event count, here the meeting and the trip.
		assertEquals(2, context.getSharedPreferences("work", Context.MODE_PRIVATE).getInt("0", 0));
		assertTrue(Long.parseLong(context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("LAST", "")) > 0);
		String shown = ((TextView) Host.widget(widget).findViewById(R.id.data_events)).getText().toString();
		assertTrue(shown, shown.contains("Meeting") && shown.contains("Trip"));
		assertTrue(Host.dueIn("WillReload", 30));
	}

	@Test
	public void storedFormReadsBackToTheSameEvents() {
		firstStart();
		CalendarEventEntry meeting = event("work", "meeting");
		assertEquals("Meeting", meeting.getTitle().getPlainText());
		assertEquals("Agenda", meeting.getPlainTextContent());
		assertEquals("Room 1", meeting.getLocations().get(0).getValueString());
		When when = meeting.getTimes().get(0);
		// Reading the start back in local time gives noon today, so local() and the stored form
		// round-trip; 3600000 ms is the one hour from DTSTART to DTEND.
		assertEquals(new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.getDefault()).format(new Date(when.getStartTime().getValue())), today + "T120000");
		assertEquals(3600000, when.getEndTime().getValue() - when.getStartTime().getValue());
		Reminder reminder = meeting.getReminder().get(0);
		assertEquals(Reminder.Method.ALERT, reminder.getMethod());
		assertEquals(10, reminder.getMinutes().intValue());
		assertTrue(event("work", "trip").getTimes().get(0).getStartTime().isDateOnly());
		// A recurring event keeps its DTSTART, DTEND and RRULE lines as its recurrence text,
		// newline-separated and in that order.
		assertEquals("DTSTART:20260105T070000Z\nDTEND:20260105T080000Z\nRRULE:FREQ=WEEKLY;BYDAY=MO,TH",
				event("other", "gym").getRecurrence().getValue());
		assertEquals(5, event("other", "gym").getReminder().get(0).getMinutes().intValue());
	}

	@Test
	public void providerChangeReloadsTheCalendars() throws Exception {
		firstStart();
		// The new "other" file drops the weekly event and adds one dated event, so a reload must
		// replace the calendar rather than merge into it.
		write("other", "X-WR-CALNAME:Other", "UID:new\nSUMMARY:New\nDTSTART;VALUE=DATE:20300101");
		Host.token(account, "next");
		// The manifest takes the calendar provider's broadcast; Robolectric hands a broadcast with
		// data only to the receiver it names.
		Intent changed = new Intent("android.intent.action.PROVIDER_CHANGED", Uri.parse("content://com.android.calendar"));
		assertEquals(AlarmReceiver.class.getName(), context.getPackageManager().queryBroadcastReceivers(changed, 0).get(0).activityInfo.name);
		context.sendBroadcast(changed.setClass(context, AlarmReceiver.class));
		Host.fireDue();
		assertNotNull(event("other", "new"));
		assertNull(event("other", "gym"));
	}

	@Test
	public void rereadOfListedCalendarsLeavesTheOthers() {
		firstStart();
		SharedPreferences work = context.getSharedPreferences("work", Context.MODE_PRIVATE);
		SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
		// Changes the stored form directly: both work titles gain "!" and the weekly event becomes
		// Swim. Only "other" is listed for the reread, so Swim must appear while work keeps
		// "Meeting", showing that unlisted calendars are not read again.
		work.edit().putString("1", work.getString("1", "").replace("</title>", "!</title>")).putString("2", work.getString("2", "").replace("</title>", "!</title>")).commit();
		other.edit().putString("1", other.getString("1", "").replace("<title>Gym", "<title>Swim")).commit();
		ArrayList<String> calendars = new ArrayList<String>();
		calendars.add("other");
		context.sendBroadcast(new Intent(context, AlarmReceiver.class).setAction("WillReread").putStringArrayListExtra("calendars", calendars));
		Host.fireDue();
		assertEquals("Swim", event("other", "gym").getTitle().getPlainText());
		assertEquals("Meeting", event("work", "meeting").getTitle().getPlainText());
	}

	@Test
	public void repropertyReappliesTheStoredChoices() {
		firstStart();
		// A new summary for "other". After WillReprop its third field 1 shows as elected, its
		// fourth field 0 as hidden, and its colour and title as given, all without a sync.
		stored.edit().putString("other", "1#E#1#0#FF000000#Renamed").commit();
		Host.broadcast("WillReprop");
		InfoCalendar other = AlarmReceiver.calendars.get("other");
		assertEquals(HiddenProperty.TRUE, other.calendar.getHidden());
		assertEquals("#FF000000", other.calendar.getColor().getValue());
		assertEquals("Renamed", other.calendar.getTitle().getPlainText());
		assertTrue(other.elected);
	}

	@Test
	public void withoutAPermittedNetworkTheLoadIsRetried() {
		Host.signIn("me@example.com", "token");
		// With Wi-Fi down the load must not run; nothing is stored and a retry is scheduled.
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		Host.broadcast("WillReload");
		assertRetry();
		assertEquals(0, stored.getAll().size());
	}

	@Test
	public void withoutATokenTheLoadIsRetried() {
		// A null token must also end in a retry instead of a load.
		Host.signIn("me@example.com", null);
		Host.broadcast("WillReload");
		assertRetry();
	}

	@Test
	public void anUnreachableOrEmptyServiceIsRetriedUntilTheRetryReloads() throws Exception {
		firstStart();
		// With both files gone the service answers with no calendars. The load counts as failed,
		// so the calendars already loaded stay in memory, as the later check on the weekly event
		// shows.
		new File(folder, "work.ics").delete();
		new File(folder, "other.ics").delete();
		Host.token(account, "empty");
		fire("WillReload");
		assertRetry();
		// Once the server is down the LoadError retry fails again and schedules another retry; no
		// "WillReload" is set while failures go on.
		server.stop(0);
		Host.token(account, "unreachable");
		fire("LoadError");
		assertRetry();
		assertNotNull(event("other", "gym"));
		assertNull(Host.alarm("WillReload"));
		// serve() rebinds on a new port and rewrites "feeds", so the next LoadError succeeds,
		// loads the new event and returns to scheduling "WillReload".
		serve();
		write("other", "X-WR-CALNAME:Other", "UID:new\nSUMMARY:New\nDTSTART;VALUE=DATE:20300101");
		Host.token(account, "back");
		fire("LoadError");
		assertNotNull(event("other", "new"));
		assertTrue(Host.dueIn("WillReload", 30));
	}
}
