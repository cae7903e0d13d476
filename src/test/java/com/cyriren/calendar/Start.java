/*
 * Runs the app once against served calendar files and prints what it shows, with no assertions.
 * The feed server starts on a free port, the process is reset, Wi-Fi comes up, an account signs
 * in, and "feeds" is pointed at the server before any sync can run. The settings screen then
 * opens, the five widget kinds are placed, and due work runs while the server is still up. After
 * that the stored calendar summaries, the settings tabs again and every widget's visible text are
 * printed.
 */
package com.cyriren.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.CalendarFeeds;

/**
 * Starts the app in its host stand-in, as a user would: the feeds' stand-in serves the calendars
 * (-Dcalendars=folder, stubs/calendars by default), a Google account signs in, the settings screen
 * opens, one widget of each kind is placed, and the app runs until the sync has stored and redrawn.
 * Prints the settings screen's tabs and what each widget shows. Not part of the test suite:
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Context context = Host.app();
		// Port 0 lets the system choose a free port, which is read back from getAddress() when the
		// feed URL is written.
		HttpServer server = CalendarFeeds.start(new File(System.getProperty("calendars", "stubs/calendars")), 0);
		Host.freshProcess();
		Host.network(ConnectivityManager.TYPE_WIFI, true);
		// The account and the calendar folder can be chosen with -Daccount and -Dcalendars; the
		// token is fixed.
		Host.signIn(System.getProperty("account", "user@example.com"), "token");
		context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit()
				.putString("feeds", "http://127.0.0.1:" + server.getAddress().getPort() + "/calendar/feeds/").commit();

		tabs("Settings tabs at first start:", Robolectric.buildActivity(SettingsAct.class).setup().get().getTabHost());
		Class<?>[] providers = { WidgetDay.class, WidgetWeek.class, WidgetMonth.class, WidgetMonthH.class, WidgetAgenda.class };
		// The layouts line up by index with providers, so both month kinds use R.layout.month.
		int[] layouts = { R.layout.day, R.layout.week, R.layout.month, R.layout.month, R.layout.agenda };
		int[] ids = new int[providers.length];
		for (int i = 0; i < providers.length; i++)
			ids[i] = Host.place((Class) providers[i], layouts[i]);
		// Everything due, the sync included, must run before the server stops, or the loads would
		// find nothing to reach; stop(0) waits for no open exchange.
		Host.fireDue();
		server.stop(0);

		System.out.println("Stored calendars: " + context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).getAll());
		tabs("Settings tabs after the sync:", Robolectric.buildActivity(SettingsAct.class).setup().get().getTabHost());
		for (int i = 0; i < providers.length; i++) {
			System.out.println();
			System.out.println("== " + providers[i].getSimpleName() + " (widget " + ids[i] + ")");
			print(context, Host.widget(ids[i]));
		}
	}

	/**
	 * For each of the five tab tags that exists, appends the class of the activity its content
	 * intent starts; missing tags are skipped, so the line shows which tabs the screen currently
	 * offers.
	 */
	private static void tabs(String title, TabHost host) {
		StringBuilder line = new StringBuilder(title);
		for (String tag : new String[] { "Tag1", "Tag2", "Tag3", "Tag4", "Tag5" }) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
			if (spec != null)
				line.append(' ').append(shadowOf(spec).getContentAsIntent().getComponent().getShortClassName().substring(1));
		}
		System.out.println(line);
	}

	/** Each text view that shows something, by its id's name. */
	private static void print(Context context, View view) {
		// Walks the tree depth-first and prints only views with an id, since getResourceEntryName
		// needs a real one. Multi-line text is joined with " | " so each view prints on a single
		// line.
		if (view instanceof TextView && view.getId() != View.NO_ID && ((TextView) view).getText().length() != 0)
			System.out.println(context.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText().toString().trim().replace("\n", " | "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(context, ((ViewGroup) view).getChildAt(i));
	}
}
