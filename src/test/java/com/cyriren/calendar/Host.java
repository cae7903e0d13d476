/*
 * Test helpers that play the device around the app under Robolectric: they reset static state,
 * sign in accounts, send broadcasts to AlarmReceiver, fire alarms that come due, place widgets,
 * set network state and deliver touches. Most steps end by running the main looper, so work a
 * broadcast or alarm posts has finished before a test reads preferences, scheduled alarms or
 * widget views.
 */
package com.cyriren.calendar;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.gdata.data.DateTime;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * The host's part in the tests, as Android does it: alarms that fall due are fired, widgets are
 * placed with their provider info, networks are connected and views are touched.
 */
class Host {
	/**
	 * A fresh process: the app's static state is dropped, and a background task runs at once on the
	 * thread that starts it, its results still posted to the main looper.
	 */
	static void freshProcess() {
		// Running each task on the caller's thread makes background work finish before the call
		// returns, with no pool to wait on.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
		AlarmReceiver.calendars = null;
		AlarmReceiver.hash = null;
		// These static fields are cleared through reflection by name, so one test's leftover tasks
		// cannot reach the next.
		for (String task : new String[] { "readcalendar", "loadcalendar", "savecalendar" })
			ReflectionHelpers.setStaticField(AlarmReceiver.class, task, null);
		Harvester.bounds = new DateTime[2];
		// Both networks are then set disconnected, so every test starts offline until it calls
		// network().
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
		network(ConnectivityManager.TYPE_WIFI, false);
		network(ConnectivityManager.TYPE_MOBILE, false);
	}

	/** A Google account signed in on the device, with the token the app asks for when given. */
	static Account signIn(String name, String token) {
		Account account = new Account(name, "com.google");
		shadowOf(AccountManager.get(app())).addAccount(account);
		if (token != null)
			token(account, token);
		return account;
	}

	/**
	 * A token the account service issues: the app drops each one it uses, and Robolectric's account
	 * service has no authenticator to issue the next.
	 */
	static void token(Account account, String token) {
		// The token is stored for this account under this exact token type string.
		AccountManager.get(app()).setAuthToken(account, "oauth2:https://www.google.com/calendar/feeds/", token);
	}

	static void broadcast(String action) {
		app().sendBroadcast(new Intent(app(), AlarmReceiver.class).setAction(action));
		// Running the looper lets the receiver handle the intent, and any alarms it sets that are
		// already due are then fired.
		fireDue();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/** The intents of the scheduled alarms whose action starts with the given text. */
	static List<Intent> scheduled(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			// A prefix match, so the action may carry a suffix; alarms with no action are skipped.
			if (intent.getAction() != null && intent.getAction().startsWith(action))
				found.add(intent);
		}
		return found;
	}

	/** Whether the alarm with the given action is set to fire the given minutes from now. */
	static boolean dueIn(String action, int minutes) {
		long due = alarm(action).triggerAtTime - System.currentTimeMillis();
		// Time passes between setting the alarm and this check, so the window is the last minute
		// before the full delay: set for 40 minutes and checked 3 s later, due is 2,397,000 ms,
		// inside (2,340,000, 2,400,000].
		return due > (minutes - 1) * 60000L && due <= minutes * 60000L;
	}

	/** Today's local midnight. */
	static Calendar midnight() {
		Calendar midnight = Calendar.getInstance();
		// Fields are cleared in the default zone as it stands at the call, so a test that changes
		// the zone gets that zone's midnight.
		for (int field : new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND })
			midnight.set(field, 0);
		return midnight;
	}

	/** The yyyy-MM-dd of the day the given days from today. */
	static String date(int days) {
		Calendar day = midnight();
		day.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(day.getTime());
	}

	static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Exact action match; the first such alarm is returned, and null means none is scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** Fires every alarm due within two seconds, and those it sets in turn, running what they start. */
	static void fireDue() {
		// The first idle lets pending broadcasts run and set their alarms before any are looked
		// for.
		idle();
		// Each round fires one due alarm, then idles so what it starts can set further alarms;
		// thirty rounds bound the loop if alarms keep setting new ones inside the two-second
		// window.
		for (int round = 0; round < 30; round++) {
			ShadowAlarmManager.ScheduledAlarm due = null;
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
				if (alarm.triggerAtTime <= System.currentTimeMillis() + 2000) {
					due = alarm;
					break;
				}
			if (due == null)
				return;
			alarms().fireAlarm(due);
			idle();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Places a widget as a launcher does: its provider's onUpdate, its info as res/xml gives it. */
	static int place(Class<? extends AppWidgetProvider> provider, int layout) {
		// createWidget gives the id and view; putWidgetInfo then makes the manager report this
		// provider and initial layout for that id.
		int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app(), provider);
		info.initialLayout = layout;
		shadowOf(AppWidgetManager.getInstance(app())).putWidgetInfo(id, info);
		return id;
	}

	static View widget(int id) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
	}

	static void network(int type, boolean connected) {
		// Subtype 0 and available; the detailed state and connected flag follow the argument.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected);
		// The type name is set through reflection since newInstance takes none; any type but Wi-Fi
		// is named MOBILE.
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	/** A finger put down at the given share of a view's width and height. */
	static void touch(View view, float x, float y) {
		// Coordinates are shares of the view's current size, so (0.5, 0.5) is its centre; only a
		// down event is sent, with no matching up.
		MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() * x, view.getHeight() * y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to the pool once it has been dispatched.
		event.recycle();
	}
}
