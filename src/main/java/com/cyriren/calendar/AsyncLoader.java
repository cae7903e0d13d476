/*
 * Downloads the user's Google calendars and their events on a background thread and puts them in
 * memory for AlarmReceiver. doInBackground expects a Context in params[0] and a CalendarService in
 * params[1]. It reads the feed base URL from "config.ini" and fetches the calendar list. For each
 * calendar it fetches its events and wraps them in an InfoCalendar. The finished map replaces the
 * static AlarmReceiver.calendars, and progress goes to the settings screen. On the UI thread,
 * onPostExecute either fires AlarmReceiver at once with action "DownLoad" or schedules a retry
 * with "LoadError".
 */
package com.cyriren.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.calendar.CalendarFeed;

import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/****************************************************************************
*   Загрузчик календарей с google.
*   Выполняется через AsyncTask в отдельном от основного потоке
*   ****************************************************************************/
public class AsyncLoader extends AsyncTask<Object, Object, String> {
   	/**
   	 * Set in doInBackground and read again in onPostExecute, so the task must run through
   	 * doInBackground before its result is handled.
   	 */
   	Context context;
   	String query;
    /**
     * 1-based index of the calendar being loaded, sent as the second progress value.
     */
    int count;

    protected String doInBackground(Object... params) {
        CalendarService service = (CalendarService) params[1];
        this.context = (Context) params[0];
        this.count = 0;
        // Stays "LoadError" if the service is null, the calendar list is empty, or any request or
        // parse throws, because the catch below swallows the exception.
        String result="LoadError";

        try {
            if (service != null) {

            	// загрузка списка календарей Google...
                String feeds = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("feeds", "https://www.google.com/calendar/feeds/");
                String feedUrl = feeds + "default/allcalendars/full";
                // The fields parameter limits the response to each calendar's id, title, colour,
                // hidden flag and access level, which is all InfoCalendar and AsyncSaver use.
                List<CalendarEntry> gcalendars = service.getFeed(new URL(feedUrl+"?fields=entry(id,title,gCal:color,gCal:hidden,gCal:accesslevel)"),CalendarFeed.class).getEntries();
            	if (gcalendars.size()!=0) {
                	String key;
                	CalendarEventFeed resultFeed;
                    Map<String, InfoCalendar> calendars = new HashMap<String, InfoCalendar>();
                    Map<String, String> events = new HashMap<String, String>();
                    
                    // чтение и сохранение списка календарей
                    for (CalendarEntry gcalendar : gcalendars) {
                    	publishProgress(gcalendars.size(), ++count, gcalendar.getTitle().getPlainText());
                        // The calendar id is a URL, so only the part after its last slash is kept:
                        // for example ".../full/abc" gives "abc". That part builds the events feed
                        // URL and becomes the map key.
                        key = gcalendar.getId(); key = key.substring(key.lastIndexOf("/") + 1, key.length());

                        // для каждого календаря загрузка событий
                        feedUrl = feeds + key + "/private/full-noattendees";
                        // One request per calendar, asking for up to 10000 events with only the
                        // fields AsyncSaver later serialises.
                        resultFeed = service.getFeed(new URL(feedUrl+"?max-results=10000&fields=entry(id,title,content,gd:where,gd:reminder,gd:recurrence,gd:when)"),CalendarEventFeed.class);
                        if (resultFeed.getEntries()!=null) calendars.put(key, new InfoCalendar(gcalendar, key, resultFeed));
                    }
                    
                    // сохранение списка всех загруженных календарей.
                    AlarmReceiver.calendars=calendars;

                    result="DownLoad";
                }
            }
        } catch (Exception ex) {}
        
        return result;
    }

    // на всякий случай пользователю показывается чё тут происходит (чтобы не думал, что зависло)
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    	// The settings screen may not be open; then instance() is null and the progress (total,
    	// index, title) is dropped.
    	if (SettingsActOthers.instance()!=null) SettingsActOthers.instance().setUpdButtonText(values);
    }

    // когда сделали всё, запускаем AlarmReceiver. если что пошло не так - планируем новую попытку
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Settings supplies tm_minimum, the delay used for both follow-up alarms below.
        Settings settings=new Settings(context);

        if (result.equals("DownLoad")) {
            Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
            TimeZone mTimeZone = TimeZone.getDefault();
            // Current UTC offset in milliseconds, including daylight saving when it is in effect
            // at this moment.
            int mGMTOffset = mTimeZone.getRawOffset();
            if (mTimeZone.inDaylightTime(mCalendar.getTime())) mGMTOffset += mTimeZone.getDSTSavings();
            // The shift is given in minutes: a raw offset of 10800000 ms with no DST gives
            // 10800000/60000 = 180.
            DateTime rightnow = DateTime.now(); rightnow.setTzShift(mGMTOffset/60000);
        	Intent intent = new Intent(context, AlarmReceiver.class);
        	// The action carries the result string "DownLoad" so AlarmReceiver can tell which
        	// stage finished.
        	PendingIntent pintent = PendingIntent.getBroadcast(context, 1000, (intent.setAction(result)), PendingIntent.FLAG_UPDATE_CURRENT);
        	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	// The trigger time is the current moment, so the broadcast is delivered almost
        	// immediately.
        	am.set(AlarmManager.RTC_WAKEUP, rightnow.getValue(), pintent);
        	// After a successful download, a further alarm with action "WillReload" is scheduled
        	// via AlarmReceiver.amRepeat, cancelling any previous one with the same identity.
        	AlarmReceiver.amRepeat(context, settings.tm_minimum, "WillReload", PendingIntent.FLAG_CANCEL_CURRENT, "plannedrepeat");
        }
        else AlarmReceiver.amRepeat(context, settings.tm_minimum, "LoadError", PendingIntent.FLAG_UPDATE_CURRENT, "errorinloader");
    }
}
