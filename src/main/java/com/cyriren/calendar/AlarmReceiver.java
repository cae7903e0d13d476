/*
 * Drives the widgets' refresh cycle from broadcasts whose action names an alarm type. onReceive
 * maps system actions onto these types, then decides whether to download from the calendar service
 * (GoogleCalendar, then AsyncLoader), save (AsyncSaver) or reread stored calendars (AsyncReader).
 * It then rebuilds the day-keyed event map through Harvester, hands it to AsyncDrawer, and sets
 * the next wake-up alarm. State survives between broadcasts in static fields: the calendars map,
 * the event map, and the reader and loader tasks, which are replaced only when pending, finished
 * or cancelled. GETDATA broadcasts take a separate path that feeds ShowEvents for one widget and
 * date.
 */
package com.cyriren.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.calendar.AccessLevelProperty;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.ColorProperty;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.When;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class AlarmReceiver extends BroadcastReceiver {

	public static final String ATYPE_DATAREAD = "DataRead";
	public static final String ATYPE_READING = "DataReading";
	public static final String ATYPE_ERRORREAD = "ReadError";
	public static final String ATYPE_WILLREREAD = "WillReread";	
	public static final String ATYPE_DOWNLOAD = "DownLoad";
	public static final String ATYPE_LOADING = "DownLoading";
	public static final String ATYPE_ERRORLOAD = "LoadError";
	public static final String ATYPE_WILLRELOAD = "WillReload";
	public static final String ATYPE_DRAWING = "DataDrawing";
	public static final String ATYPE_WILLRECALC = "WillRecalc";
	public static final String ATYPE_WILLREDRAW = "WillRedraw";
	public static final String ATYPE_WILLREPROP = "WillReprop";
	public static final String ATYPE_TOMORROW = "Tomorrow";
	public static final String ATYPE_SCHEDULED = "Scheduled";
	public static final String ATYPE_NONE = "None";
	public static final String ATYPE_NAERROR = "NoDataError";
	public static final String ATYPE_CHANGED = "Changed";
	public static final String ATYPE_WSUFFIX = "Widget";
	public static final String ATYPE_WIDGETDAY = "WidgetDay";
	public static final String ATYPE_WIDGETWEEK = "WidgetWeek";
	public static final String ATYPE_WIDGETMONTH = "WidgetMonth";
	public static final String ATYPE_WIDGETAGENDA = "WidgetAgenda";

	public static final String ACTION_APPWIDGET_UPDATE = "ACTION_APPWIDGET_UPDATE";
	public static final String ACTION_APPWIDGET_GETDATA = "ACTION_APPWIDGET_GETDATA";

	static final int NUM_DAYS_OF_AGENDA = 14;
	static final boolean DEBUG = false;

	/**
	 * Events grouped by day and looked up by the yyyy-MM-dd string of a date. Setting it to null
	 * makes the next Harvester.getEvents call receive no previous map.
	 */
	static TreeMap<String, ArrayList<InfoEvent>> hash = null;
	/**
	 * Keyed by calendar id, as getRootEntry shows. Null is treated as "not yet read" and triggers
	 * a reader.
	 */
	static Map<String, InfoCalendar> calendars = null;

	private Settings settings;
	private Context context;

	DateTime rightnow;
	int tzOffset;
	private static AsyncReader readcalendar = null;
	private static AsyncLoader loadcalendar = null;
	private static AsyncSaver savecalendar = null;
	private final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
		
	@Override
	public void onReceive(Context cntxt, Intent intent) {
  	String widget;
  	String date;
		boolean isFullRedraw;
		context = cntxt;
		Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
		TimeZone timezone = TimeZone.getDefault();
		int rawOffset = timezone.getRawOffset();
		int dstSavings = timezone.getDSTSavings();
		// The current offset in milliseconds, raw plus daylight savings when in effect. It is
		// recomputed on every broadcast, so a zone change is picked up on the next one.
		tzOffset = rawOffset + (timezone.inDaylightTime(calendar.getTime()) ? 1 : 0) * dstSavings;
		rightnow = DateTime.now();
		rightnow.setTzShift(tzOffset / 60000);
		String alarmType = intent.getAction();
		if (alarmType == null) alarmType = ATYPE_NONE;
		int widgetID = intent.getIntExtra("widgetID", AppWidgetManager.INVALID_APPWIDGET_ID);
  	// Data request for a single widget. "clock" needs no calendar data; other widgets first make
  	// sure calendars are loaded.
  	if (alarmType.startsWith(ACTION_APPWIDGET_GETDATA)) {				
  		widget = intent.getExtras().getString("widget");
  		date = intent.getExtras().getString("date");
  	  ShowEvents show = new ShowEvents();
  	  if (widget.equals("clock")) {
  	  	show.execute(context, widgetID, widget, date);
  	  }
  	  else {
	  		if (calendars == null) {
	    		AsyncReader readcalendar = new AsyncReader();
	    		try {
	          // get() blocks until the reader finishes, so harvesting sees its result. Any
	          // exception ends the broadcast without showing anything.
	          readcalendar.execute(context, false, null).get();
	        } catch (Exception e) {
	  				e.printStackTrace();
	  				return;
	  			}
	  		}    
        hash = Harvester.getEvents(context, getAllWidgetsIds(context, AppWidgetManager.getInstance(context)), calendars, hash);
  	  	show.execute(context, widgetID, widget, date);
  	  }
  	}
  	else {
  		settings = new Settings(context);
  		// Stores the date chosen for this widget in config.widgets. An empty date or today's date
  		// removes the entry instead.
  		if (alarmType.startsWith(ATYPE_WILLREDRAW) && widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
      	date = intent.getStringExtra("date");
  			if (!date.equals("") && !date.equals(sdf_date.format(rightnow.getValue())))
    			context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().putString(Integer.toString(widgetID), date).commit();
    		else
      		context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().remove(Integer.toString(widgetID)).commit();
      }
    	else {
    		// A widget update or provider change counts as a change and so downloads. A timezone
    		// change forces a recalculation, and a time change a redraw.
    		if (alarmType.equals(ACTION_APPWIDGET_UPDATE))
    			alarmType = ATYPE_CHANGED;
    		else if (alarmType.equals("android.intent.action.PROVIDER_CHANGED"))
    			alarmType = ATYPE_CHANGED;
    		else if (alarmType.equals("android.intent.action.TIMEZONE_CHANGED"))
    			alarmType = ATYPE_WILLRECALC;
    		else if (alarmType.equals("android.intent.action.TIME_SET"))
    			alarmType = ATYPE_WILLREDRAW;
    		if (   	alarmType.equals(ATYPE_SCHEDULED)
       			&&	settings.so_vibro != 0) {
       			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
              // so_vibro is in tenths of a second: 5 gives a 500 ms vibration.
              vibrator.vibrate(settings.so_vibro * 100);
    		}
    		if (   	alarmType.equals(ATYPE_DOWNLOAD)
    			  || 	alarmType.equals(ATYPE_WILLREPROP)
    		) {
         	// Stored per-calendar settings are reapplied after a download and on a property
         	// change.
         	calendars = AlarmReceiver.setProperties(context, calendars);
      }
    	// Both branches drop the event map so it is rebuilt from the current calendars. A download
    	// also starts a save first.
    	if (alarmType.equals(ATYPE_DOWNLOAD)) {
       	savecalendar = new AsyncSaver();
       	savecalendar.execute(context);
       	hash = null;
    	}
    	else if (   alarmType.equals(ATYPE_DATAREAD)
    		   	|| alarmType.equals(ATYPE_WILLRECALC)
    	) {
       	hash = null;
    	}
    	else {
       	// Downloads only when nothing was ever loaded ("LAST" is empty), on a reload or change
       	// request, or on the retry of a failed load.
       	if (   context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("LAST", "").equals("")
  			   || alarmType.equals(ATYPE_WILLRELOAD)
  			   || alarmType.equals(ATYPE_ERRORLOAD)
  			   || alarmType.equals(ATYPE_CHANGED)
    		)
       	newInfoPeriod();
    	}
    }
		// Reread stored calendars when asked to, or when none are in memory. The "calendars" extra
		// limits which ids are read and may be absent.
		if (   	alarmType.equals(ATYPE_WILLREREAD)
			  ||	calendars == null
		)
    	getInfoPeriod(intent.getStringArrayListExtra("calendars"));
		hash = Harvester.getEvents(context, getAllWidgetsIds(context, AppWidgetManager.getInstance(context)), calendars, hash);
	  // Only a broadcast that arrived with no action draws without a full redraw.
	  isFullRedraw = alarmType.equals(ATYPE_NONE) ? false : true;
	  AsyncDrawer drawcalendar = new AsyncDrawer();
    // A valid widgetID redraws just that widget; otherwise every widget is redrawn.
    drawcalendar.execute(context, getWidgetsIds(context, AppWidgetManager.getInstance(context), widgetID), hash, settings, isFullRedraw);
    // schedule next alarm
  	Intent intent1 = new Intent(context, AlarmReceiver.class);
  	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
  	// With no event map, or no entry for today, the alarm falls back to the next local midnight.
  	DateTime alarmTime = getNextAlarm(hash == null ? null : hash.get(sdf_date.format(rightnow.getValue())));
  	alarmTime.setTzShift(tzOffset / 60000);
    // A date-only result means no event boundary remains today, so the alarm fires at midnight as
    // TOMORROW. An event time instead fires as SCHEDULED, which vibrates when so_vibro is set.
    if(alarmTime.isDateOnly()) {
  		alarmTime.setDateOnly(false);
    	alarmType = ATYPE_TOMORROW;
  	}
  	else alarmType = ATYPE_SCHEDULED;
    // Request code 1000 keeps these alarms apart from amRepeat's 999.
    am.set(AlarmManager.RTC_WAKEUP, alarmTime.getValue(), 
              PendingIntent.getBroadcast(context, 1000, intent1.setAction(alarmType), PendingIntent.FLAG_UPDATE_CURRENT));
  	}
	}

	/**
	 * Returns the service entry for an event by calendar id, then event id. It is null when
	 * calendars are not loaded or the calendar id is unknown.
	 */
	public static CalendarEventEntry getRootEntry(InfoEvent event) {
    	CalendarEventEntry entry = null;
    	if (calendars != null) {
    		InfoCalendar calendar = calendars.get(event.calendarid);
    		if (calendar != null)
    			entry = calendar.events.get(event.eventid);
    	}
    	return entry;
    }

	
	private DateTime getNextAlarm(ArrayList<InfoEvent> events) {
		// Next local midnight in UTC milliseconds. With tzOffset 7200000 and now at 10:00 UTC
		// (12:00 local), (value + offset) mod one day is 43200000. Subtracting that gives 22:00
		// UTC the day before, and adding 86400000 gives 22:00 UTC today.
		DateTime alarmnew = new DateTime(rightnow.getValue() - (rightnow.getValue() + tzOffset) % (1000 * 60 * 60 * 24) + 1000 * 60 * 60 * 24);
		alarmnew.setTzShift(tzOffset / 60000);
		// Date-only marks "nothing found yet". Any event time that replaces it clears the flag.
		alarmnew.setDateOnly(true);
		if (events != null) {
			for (InfoEvent event : events) {
				// Skips rows without a calendar id, and events of hidden calendars unless that
				// calendar is elected.
				if (   !"".equals(event.calendarid)
	  				&& (   !calendars.get(event.calendarid).calendar.getHidden().equals(HiddenProperty.TRUE)
	  						|| calendars.get(event.calendarid).elected
	  					 )
				) {
					When when = event.when;
					// Only timed events count; all-day events never set an alarm.
					if (   !when.getStartTime().isDateOnly()
						  && !when.getEndTime().isDateOnly()	
					) {
						// A start strictly after now and earlier than the current candidate
						// replaces it. The end check below does the same, so the result is the
						// earliest future start or end.
						if (   when.getStartTime().compareTo(rightnow) > 0
		  					&& when.getStartTime().compareTo(alarmnew) < 0
		  				) {
							alarmnew = when.getStartTime();
							alarmnew.setDateOnly(false);
						}
						if (   when.getEndTime().compareTo(rightnow) > 0
		  					&& when.getEndTime().compareTo(alarmnew) < 0
		  				) {
							alarmnew = when.getEndTime();
							alarmnew.setDateOnly(false);
						}
					}
				}
			}
		}
		return alarmnew;
	}

		/**
		 * Concatenates the ids of the five widget providers in a fixed order: day, week, month,
		 * month H, agenda.
		 */
		private int[] getAllWidgetsIds(Context context, AppWidgetManager appWidgetManager) {
  		int [] widgetDayIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetDay.class));
  		int [] widgetWeekIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetWeek.class));
  		int [] widgetMonthIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetMonth.class));
  		int [] widgetMonthHIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetMonthH.class));
  		int [] widgetAgendaIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetAgenda.class));
  		int count = 0;
  		int [] widgetsIDs = new int[widgetDayIds.length + widgetWeekIds.length + widgetMonthIds.length + widgetMonthHIds.length + widgetAgendaIds.length];
  		for (int id : widgetDayIds)
   			widgetsIDs[count++] = id;
  		for (int id : widgetWeekIds)
   			widgetsIDs[count++] = id;
  		for (int id : widgetMonthIds)
   			widgetsIDs[count++] = id;
  		for (int id : widgetMonthHIds)
   			widgetsIDs[count++] = id;
  		for (int id : widgetAgendaIds)
  			widgetsIDs[count++] = id;
  		return widgetsIDs;
    }
    
    private int[] getWidgetsIds(Context context, AppWidgetManager appWidgetManager, int widgetID) {
    	int [] widgetsIDs;
    	if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID) {
    		widgetsIDs = new int[1];
        widgetsIDs[0] = widgetID;
      }
  		else
      	widgetsIDs = getAllWidgetsIds(context, appWidgetManager);
  		return widgetsIDs;
    }

    Runnable loadCalendar = new Runnable() {
			public void run() {
				// The handler gets a CalendarService in msg.obj. It needs a network allowed by
				// settings and a non-null service. Otherwise it schedules an ERRORLOAD retry after
				// tm_minimum minutes, and that retry comes back here through onReceive.
				new GoogleCalendar(context, new Handler() {
					public void handleMessage(Message msg) {
						if (isNetworkAvailable(context, settings)) {
							CalendarService calendarService = (CalendarService) msg.obj;
							if (calendarService!= null) {
								if (AlarmReceiver.loadcalendar == null) {
									AlarmReceiver.loadcalendar = new AsyncLoader();
									AlarmReceiver.loadcalendar.execute(context, calendarService);
								}
								else {
									// A running loader is left alone, so a second download never
									// overlaps it.
									if (   AlarmReceiver.loadcalendar.getStatus().equals(AsyncTask.Status.PENDING)
											|| AlarmReceiver.loadcalendar.getStatus().equals(AsyncTask.Status.FINISHED)
											|| AlarmReceiver.loadcalendar.isCancelled()
									) {
										AlarmReceiver.loadcalendar = new AsyncLoader();
										AlarmReceiver.loadcalendar.execute(context, calendarService);
									}
								}
							}
							else {
							  amRepeat(context, settings.tm_minimum, ATYPE_ERRORLOAD, PendingIntent.FLAG_UPDATE_CURRENT, "errorinreceiver");
							}
						}
						else {
						  amRepeat(context, settings.tm_minimum, ATYPE_ERRORLOAD, PendingIntent.FLAG_UPDATE_CURRENT, "errornwavailable");
						}
					}
				});
			}
		};

	private void newInfoPeriod() {
		loadCalendar.run();
	}    

	/**
	 * Starts a reader with the first flag true for the given ids, using the same guard as the
	 * loader.
	 */
	private void getInfoPeriod(ArrayList<String> calids) {
		if (AlarmReceiver.readcalendar == null) {
			AlarmReceiver.readcalendar = new AsyncReader();
			AlarmReceiver.readcalendar.execute(context, true, calids);
		}
		else {
			if (   AlarmReceiver.readcalendar.getStatus().equals(AsyncTask.Status.PENDING)
					|| AlarmReceiver.readcalendar.getStatus().equals(AsyncTask.Status.FINISHED)
					|| AlarmReceiver.readcalendar.isCancelled()
			) {
				AlarmReceiver.readcalendar = new AsyncReader();
				AlarmReceiver.readcalendar.execute(context, true, calids);
			}
		}
		// With FLAG_NO_CREATE an existing WILLRELOAD alarm is moved to tm_minimum minutes ahead.
		// When none exists, amRepeat sets a six-hour WILLREDRAW instead.
		amRepeat(context, settings.tm_minimum, ATYPE_WILLRELOAD, PendingIntent.FLAG_NO_CREATE, "first");
	}    

	public static void amRepeat(Context context, int tm, String alarmType, int flag, String extra) {	
		Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
		TimeZone timezone = TimeZone.getDefault();
		int rawOffset = timezone.getRawOffset();
		int dstSavings = timezone.getDSTSavings();
		int tzOffset = rawOffset + (timezone.inDaylightTime(calendar.getTime()) ? 1 : 0) * dstSavings;
  	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		DateTime alarmTime;
  	PendingIntent pRepeatingIntent;
		// Request code 999 is shared by all repeat alarms.
		pRepeatingIntent = PendingIntent.getBroadcast(context, 999, intent.setAction(alarmType), flag);
		// A missing intent or a zero interval falls back to a six-hour redraw, cancelling any
		// matching pending intent first.
		if (pRepeatingIntent == null || tm == 0) {
			if (pRepeatingIntent != null)
 				pRepeatingIntent.cancel();
	    pRepeatingIntent = PendingIntent.getBroadcast(context, 999, intent.setAction(ATYPE_WILLREDRAW), PendingIntent.FLAG_CANCEL_CURRENT);
  		// 1000L * 60 * 60 * 6 = 21600000 ms, six hours from now.
  		alarmTime = new DateTime(DateTime.now().getValue() + 1000L * 60 * 60 * 6);
  		alarmTime.setTzShift(tzOffset / 60000);
			am.set(AlarmManager.RTC_WAKEUP, alarmTime.getValue(), pRepeatingIntent);
		}
		else {
			// tm is in minutes: 15 gives 900000 ms.
			alarmTime = new DateTime(DateTime.now().getValue() + tm * 1000 * 60);
			alarmTime.setTzShift(tzOffset / 60000);
		}
		am.set(AlarmManager.RTC_WAKEUP, alarmTime.getValue(), pRepeatingIntent);
	} 

	/**
	 * A network counts only if its type is enabled in settings: WIFI through up_wifi, MOBILE
	 * through up_gprs. With both off it is always false.
	 */
	static boolean isNetworkAvailable(Context context, Settings settings) {
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (settings.up_wifi)
				if (ni.getTypeName().equalsIgnoreCase("WIFI"))
					if (ni.isConnected())
						haveConnectedWifi = true;
			if (   settings.up_gprs
					&& ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected())
					haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	/**
	 * Each stored value is split on '#' into at most six fields. [1] is an access letter (O, E, N,
	 * F or R). [2] is elected unless "0". [3] is "1" for visible. [4] is a colour without its '#'.
	 * [5] is the title, which may itself contain '#' because of the limit. An unknown letter
	 * leaves the access level unchanged, and calendars without a stored value are not touched.
	 */
	public static Map<String, InfoCalendar> setProperties(Context context, Map<String, InfoCalendar> calendars) {
		if (calendars == null)
			return null;
		Map<String,String> conf = (Map<String,String>) context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, InfoCalendar> calentry : calendars.entrySet()) {
  		String value = conf.get(calentry.getValue().id);
   		if (value != null) {
   			String[] calArr = value.split("#", 6);
      	InfoCalendar calendar = calendars.get(calentry.getValue().id);
      	AccessLevelProperty accessLevel = null;
      	if (calArr[1].equals("O"))
      		accessLevel = AccessLevelProperty.OWNER;
       	else if (calArr[1].equals("E"))
      		accessLevel = AccessLevelProperty.EDITOR;
      	else if (calArr[1].equals("N"))
      		accessLevel = AccessLevelProperty.NONE;
      	else if (calArr[1].equals("F"))
      		accessLevel = AccessLevelProperty.FREEBUSY;
      	else if (calArr[1].equals("R"))
      		accessLevel = AccessLevelProperty.READ;
      	if (accessLevel != null)
      		calendar.calendar.setAccessLevel(accessLevel);
      	calendar.calendar.setHidden(calArr[3].equals("1") ? HiddenProperty.FALSE : HiddenProperty.TRUE);
       	calendar.calendar.setColor(new ColorProperty("#" + calArr[4]));
       	calendar.calendar.setTitle(TextConstruct.plainText(calArr[5]));
       	calendar.calendar.setId(calendar.id);
       	calendar.elected = calArr[2].equals("0") ? false : true;
      }
    }
		return calendars;
	}
}
