/*
 * Widget provider whose update schedules one wake-up alarm a second ahead that broadcasts to
 * AlarmReceiver, and whose deletion handler drops each deleted widget's settings entry from the
 * "config.widgets" preferences.
 */
package com.cyriren.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.GregorianCalendar;
import java.util.Locale;

public class WidgetMonth extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		long timeCur = GregorianCalendar.getInstance(Locale.getDefault()).getTimeInMillis();
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Because intent and request code 0 never vary, the PendingIntent is shared, and setting
		// it again cancels the earlier alarm first.
		PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, timeCur + 1000, pintent);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	    for (int widgetID : appWidgetIds) {
	    	// The entry key is the widget id in decimal, e.g. "42" for id 42; commit completes the
	    	// write before continuing.
	    	context.getSharedPreferences("config.widgets",Context.MODE_PRIVATE).edit().remove( Integer.toString(widgetID) ).commit();
	    }
	}
}
