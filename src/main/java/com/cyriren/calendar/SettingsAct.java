/*
 * A tabbed settings screen that hosts one child activity per tab: other options, sizes, colors,
 * calendars and about. On pause it turns the public change flags and the calendars list into at
 * most one broadcast action. It sends that action to AlarmReceiver through an alarm set for the
 * current moment; if nothing changed, it finishes instead. A changed tm_minimum also reschedules
 * the repeating reload alarm.
 */
package com.cyriren.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.google.gdata.data.DateTime;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SettingsAct extends TabActivity
{
	final String TABS_TAG_1 = "Tag1";
	final String TABS_TAG_2 = "Tag2";
	final String TABS_TAG_3 = "Tag3";
	final String TABS_TAG_4 = "Tag4";
	final String TABS_TAG_5 = "Tag5";
	private Context context;
	public boolean isOther = false;
	public boolean isSizes = false;
	public boolean isColors = false;
	public boolean isProp = false;
	public boolean isRead = false;
	public ArrayList<String> calendars;
	/**
	 * -1 means the minimum was not changed; any other value makes onPause reschedule the repeat
	 * alarm.
	 */
	public int tm_minimum = -1;
	Intent intCal;
	static Map<String, String> conf;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_menu);

		context = this;

		// tabs...
		Intent intOth = new Intent().setClass(this, SettingsActOthers.class);
		Intent intSiz = new Intent().setClass(this, SettingsActSizes.class);
		Intent intCol = new Intent().setClass(this, SettingsActColors.class);
		intCal        = new Intent().setClass(this, SettingsActCalendars.class);
		Intent intAbo = new Intent().setClass(this, About.class);

		// set Tabs activity...
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TABS_TAG_1)
			.setContent(intOth)
			.setIndicator(null, getResources().getDrawable(R.drawable.configure)));
		tabHost.addTab(tabHost.newTabSpec(TABS_TAG_2)
			.setContent(intSiz)
			.setIndicator(null, getResources().getDrawable(R.drawable.sizes)));
		tabHost.addTab(tabHost.newTabSpec(TABS_TAG_3)
			.setContent(intCol)
			.setIndicator(null, getResources().getDrawable(R.drawable.paint)));

			// calendars tab only when any calendar is stored...
			if (getSharedPreferences("config.calendars", Context.MODE_PRIVATE).getAll().size() != 0)
			{
				// The calendars tab appears only when the config.calendars preferences hold at
				// least one entry, so the host has four or five tabs.
				tabHost.addTab(tabHost.newTabSpec(TABS_TAG_4)
					.setContent(intCal)
					.setIndicator(null, getResources().getDrawable(R.drawable.calendar)));
			}

		tabHost.addTab(tabHost.newTabSpec(TABS_TAG_5)
			.setContent(intAbo)
			.setIndicator(null, getResources().getDrawable(R.drawable.about)));
	}

	@Override
	public void onPause()
	{
		super.onPause();

	    PendingIntent pintent;
		Calendar calendar;
		TimeZone timezone;
		int tzOffset;
		int dstSavings;
		DateTime rightnow;
	    Intent intent = new Intent(this, AlarmReceiver.class);
		String action = "";

		// Only one action is sent, in priority order: a non-empty calendars list gives WillReread
		// with the list as an extra; otherwise isProp gives WillReprop; otherwise any of isOther,
		// isSizes or isColors gives WillRedraw.
		if ((calendars != null) && (calendars.size() != 0))   // any calendars READ selected?
		{
			action = "WillReread"; 
			intent.putStringArrayListExtra("calendars", calendars);
		}
		// no READ, try another...
		else
		{
			if (isProp) action = "WillReprop";   // property updated?
			else
			{
				if (isOther | isSizes | isColors) action = "WillRedraw";   // non-property updated?
			}
		}
			
		calendar  = GregorianCalendar.getInstance(Locale.getDefault());
		timezone = TimeZone.getDefault();
		tzOffset   = timezone.getRawOffset();
		dstSavings = timezone.getDSTSavings();

		tzOffset += ((timezone.inDaylightTime(calendar.getTime())) ? 1 : 0) * dstSavings;
		rightnow = DateTime.now();
		rightnow.setTzShift(tzOffset / 60000);   // milliseconds to minutes...

		if (tm_minimum != -1)
		{
			// FLAG_CANCEL_CURRENT cancels any matching pending intent before the repeat is set
			// again with the new minimum.
			AlarmReceiver.amRepeat(context, tm_minimum, "WillReload", PendingIntent.FLAG_CANCEL_CURRENT, "plannedrepeat");
		}

		// stand countdown...
		if (action != "")
		{
			// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching pending intent and
			// replaces its extras.
			pintent = PendingIntent.getBroadcast(this, 0, intent.setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			// The trigger time is now, so the alarm fires at once and AlarmReceiver gets the
			// action right away.
			am.set(AlarmManager.RTC_WAKEUP, rightnow.getValue(), pintent);
		}

		else finish();
	}
}
