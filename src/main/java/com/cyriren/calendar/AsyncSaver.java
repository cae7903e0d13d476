/*
 * Writes the in-memory calendars from AlarmReceiver.calendars back to SharedPreferences on a
 * background thread, in the format AsyncReader parses. Saved records in "config.calendars" are
 * first marked unused. Each calendar in memory is then merged with its saved record, where the
 * user's saved elected, visible and colour values win over the downloaded ones. Each calendar's
 * record is written, and its events are written to a file named by its id. Saved calendars no
 * longer in memory stay with in-use flag "0". The save time goes to "config.ini" under "LAST", and
 * onPostExecute fires AlarmReceiver at once with action "WillReread".
 */
package com.cyriren.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.calendar.AccessLevelProperty;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.ColorProperty;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.Recurrence;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/****************************************************************************
*   Запись календарей на телефон - из оперативной памяти (статическая переменная) в файл Preferences
*   Выполняется через AsyncTask в отдельном от основного потоке
*   ****************************************************************************/
public class AsyncSaver extends AsyncTask<Object, Object, String> {
   	/**
   	 * Set in doInBackground and read again in onPostExecute.
   	 */
   	Context context;

   	protected String doInBackground(Object... params) {
        this.context = (Context) params[0];
        int counter;

        // бежим по списку календарей
        Map<String, InfoCalendar> calendars = AlarmReceiver.calendars;
        // With nothing in memory, nothing is written, but the reread broadcast is still sent.
        if (calendars==null) return "WillReread";
        String calPlainText;
        String[] calArr;
        String caldata;
        String strAccessLevel;
        
        // читаем конфигурационный файл со списками календарей
        SharedPreferences settings_cal=context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE);
        Map<String, String> configs=(Map<String, String>)settings_cal.getAll();
        
        // сначала все календари помечаются как неиспользуемые.
        for (Map.Entry<String,String> entry : configs.entrySet()) {
        	calArr=entry.getValue().split("#",2);
            configs.put(entry.getKey(),"0#"+calArr[1]);
        }

        // сохраняем конфигурационный файл со списками календарей
        SharedPreferences.Editor editor_cal = settings_cal.edit();
        SharedPreferences.Editor editor_dat;
        for (Map.Entry<String,InfoCalendar> entry : calendars.entrySet()) {
            InfoCalendar calendar=entry.getValue();
            publishProgress(calendar.calendar.getTitle().getPlainText());
        	calPlainText=configs.get(calendar.id);
        	strAccessLevel="";
        	// A known calendar keeps the user's saved choices: elected ([2]), visible ([3]) and
        	// colour ([4]) override the downloaded values.
        	if (calPlainText!=null) {
    	    	calArr=calPlainText.split("#",6);
	        	// Marked as used again so the stale-record pass below leaves it alone.
	        	configs.put(calendar.id, "1#"+calPlainText.split("#",2)[1]);
	        	calendar.elected=(!calArr[2].equals("0")?true:false);
	        	if (calArr[3].equals("0")) calendar.calendar.setHidden(HiddenProperty.TRUE); else calendar.calendar.setHidden(HiddenProperty.FALSE);
	        	calendar.calendar.setColor(new ColorProperty("#"+calArr[4]));
        	}

        	// новый необработанный календарь выбирается, только если это основной календарь аккаунта.
        	else {
        		AccountManager accountManager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
        	    Account account = accountManager.getAccountsByType("com.google")[0];
        	    if (calendar.calendar.getTitle().getPlainText().equals(account.name)) calendar.elected=true;
        	    else calendar.elected=false;
	        	// An alpha prefix is added to the downloaded colour, so "#2952A3" becomes
	        	// "#FF2952A3".
	        	calendar.calendar.setColor(new ColorProperty("#FF"+calendar.calendar.getColor().getValue().substring(1)));
        	}

            // Converts the access level to the one-letter code that AsyncReader.getCalendar maps
            // back; an unset level is written as an empty field.
            if (calendar.calendar.getAccessLevel()!=null && strAccessLevel.equals("")) {
                if (calendar.calendar.getAccessLevel().equals(AccessLevelProperty.OWNER)) strAccessLevel="O";
                else if (calendar.calendar.getAccessLevel().equals(AccessLevelProperty.EDITOR)) strAccessLevel="E";
                else if (calendar.calendar.getAccessLevel().equals(AccessLevelProperty.NONE)) strAccessLevel="N";
                else if (calendar.calendar.getAccessLevel().equals(AccessLevelProperty.FREEBUSY)) strAccessLevel="F";
                else if (calendar.calendar.getAccessLevel().equals(AccessLevelProperty.READ)) strAccessLevel="R";
            }

        	// The colour value starts with '#', so placing it right after the visible flag
        	// produces the separator. Elected, visible, red, owner gives "1#O#1#1#FF0000#Work".
        	caldata="1#"+strAccessLevel+"#"+(calendar.elected?"1":"0")+"#"+(calendar.calendar.getHidden().equals(HiddenProperty.TRUE)?"0":"1")+calendar.calendar.getColor().getValue()+"#"+calendar.calendar.getTitle().getPlainText();
            editor_cal.putString(calendar.id,caldata);

			// сохранение всех событий календаря
    		counter=0;
        	// Events are numbered from 1 in map order. Keys above the new count from an older save
        	// are not removed, but AsyncReader ignores them through the count in key "0".
        	editor_dat = context.getSharedPreferences(calendar.id, Context.MODE_PRIVATE).edit();
        	for (Map.Entry<String,CalendarEventEntry> eventEntry : calendar.events.entrySet()) {
        		counter++; editor_dat.putString(Integer.toString(counter), calcEvent(eventEntry.getValue()));
        	}
        	// The count is committed together with this calendar's events, one file per calendar.
        	editor_dat.putInt("0", counter).commit();
        }
        
        // выключение календарей, данных по которым нет уже вообще (в гугл удалены)
        for (Map.Entry<String,String> entry : configs.entrySet()) {
        	// Only records still marked "0", for calendars absent from memory, are written here,
        	// so AsyncReader skips them.
        	if (entry.getValue().startsWith("0#")) editor_cal.putString(entry.getKey(), entry.getValue());
        }
        editor_cal.commit();

        // текущее время с учётом часового пояса
        Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        TimeZone mTimeZone = TimeZone.getDefault();
        int mGMTOffset = mTimeZone.getRawOffset();
        // Current UTC offset in milliseconds including daylight saving; divided by 60000 it
        // becomes the shift in minutes.
        if (mTimeZone.inDaylightTime(mCalendar.getTime())) mGMTOffset += mTimeZone.getDSTSavings();
        DateTime rightnow = DateTime.now(); rightnow.setTzShift(mGMTOffset/60000);

        // сохранение настроечных параметров
        SharedPreferences.Editor editor_ini = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit();
        // The save time is stored as a decimal string of rightnow.getValue().
        editor_ini.putString("LAST",Long.toString(rightnow.getValue())).commit();

        // An empty progress call signals the end; onProgressUpdate reacts only to this form.
        publishProgress();
        return "WillReread";
    }

    // на всякий случай пользователю показывается чё тут происходит (чтобы не думал, что зависло)
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    	// Per-calendar title updates are ignored here; only the final empty call refreshes the
    	// settings screen button.
    	if (values.length==0 && SettingsActOthers.instance()!=null) SettingsActOthers.instance().setUpdButtonText();
    }

    // когда сделали всё, переход к перечтению и запускаем его.
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
        TimeZone mTimeZone = TimeZone.getDefault();
        int mGMTOffset = mTimeZone.getRawOffset();
        if (mTimeZone.inDaylightTime(mCalendar.getTime())) mGMTOffset += mTimeZone.getDSTSavings();
        DateTime rightnow = DateTime.now(); rightnow.setTzShift(mGMTOffset/60000);
    	Intent intent = new Intent(context, AlarmReceiver.class);
    	// The action "WillReread" makes AlarmReceiver start the next stage, and the alarm set
    	// below fires at the current moment.
    	PendingIntent pintent = PendingIntent.getBroadcast(context, 1000, (intent.setAction(result)), PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.set(AlarmManager.RTC_WAKEUP, rightnow.getValue(), pintent);
    }
    
    // событие в текст
    private String calcEvent(CalendarEventEntry entry) {
    	if (entry!=null) {
        	String event;
            if (entry.getRecurrence()==null) {
                // A one-off event is written as "count#start~end#...#", with one part per time
                // range, followed by its tags.
                event=entry.getTimes().size()+"#";
                for (When when : entry.getTimes()) event+=when.getStartTime().toString()+"~"+when.getEndTime().toString()+"#";
            }
            else {
    	        Recurrence recurr=entry.getRecurrence();
            	// A recurring event is written as "0#recurrence#"; AsyncReader recognises it by
            	// the leading 0.
            	event="0#"+recurr.getValue()+"#";
        	}
            
            if (entry.getId()!=null) event+="<id>"+entry.getId()+"</id>";
            for (Reminder reminder : entry.getReminder()) {
            	// Each reminder becomes "<reminder>METHOD:minutes</reminder>", matching the
            	// parsing in AsyncReader.getEvent.
            	if (reminder!=null) event+="<reminder>"+reminder.getMethod().name()+":"+Integer.toString(reminder.getMinutes())+"</reminder>";
            }
            String where_str="";
            for (Where where : entry.getLocations()) {
                if (where!=null && where.getValueString()!=null && !where.getValueString().equals("")) {
                    // Multiple non-empty locations are joined with newlines into a single where
                    // tag.
                    if (!where_str.equals("")) where_str+="\n"; where_str+=where.getValueString();
                }
            }
            if (!where_str.equals("")) event+="<where>"+where_str+"</where>";
            // тип 1 - простой текст
            if (entry.getContent()!=null && entry.getContent().getType()==TextConstruct.Type.TEXT && !entry.getPlainTextContent().equals("")) event+="<content>"+entry.getPlainTextContent()+"</content>";
            if (entry.getTitle()!=null && entry.getTitle().getType()==TextConstruct.Type.TEXT && !entry.getTitle().getPlainText().equals("")) event+="<title>"+entry.getTitle().getPlainText()+"</title>";
    	    return event;
    	}
    	// A null entry yields a null text.
    	return null;
    }
}
