/*
 * Rebuilds the in-memory calendars from SharedPreferences on a background thread.
 * "config.calendars" holds one '#'-separated record per calendar code. For each calendar that is
 * in use and either elected or visible, readEvents loads that calendar's event texts from a
 * preferences file named by its code. getCalendar turns the record into an InfoCalendar and parses
 * each event with getEvent, which reads the tagged fields through getTag and getTags. The result
 * is published to AlarmReceiver.calendars. If the caller asks, onPostExecute then fires
 * AlarmReceiver at once with action "DataRead". Params are a Context, a Boolean flag and an
 * optional ArrayList of calendar codes.
 */
package com.cyriren.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.calendar.AccessLevelProperty;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.ColorProperty;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.Recurrence;
import com.google.gdata.data.extensions.Reminder;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/****************************************************************************
*   Чтение календарей - из файла Preferences в оперативную память (статическую переменную)
*   Выполняется через AsyncTask в отдельном от основного потоке
*   ****************************************************************************/
public class AsyncReader extends AsyncTask<Object, Object, String> {
   	Context context;
   	/**
   	 * Optional filter of calendar codes; null or empty means every calendar in the config is read.
   	 */
   	ArrayList<String> calendars;
   	boolean needCallAlarmReceiver;

   	protected String doInBackground(Object... params) {
        this.context = (Context) params[0];
        // Unboxed directly, so params[1] must be a non-null Boolean.
        this.needCallAlarmReceiver = (Boolean)params[1];
        this.calendars = (ArrayList<String>)params[2];
        
    	// читаем конфигурационный файл со списками календарей
        SharedPreferences settings_cal=context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE);
        Map<String, String> configs=(Map<String, String>)settings_cal.getAll();
        // No saved calendars at all: "ReadError" also stops onPostExecute from calling
        // AlarmReceiver.
        if (configs.entrySet().size()==0) return "ReadError";

        // если задан список календарей и календари уже в памяти - обновляем имеющийся набор, иначе создаём новый.
        Map<String, InfoCalendar> calendars_tmp;
        // A full read starts from a fresh map. A filtered read updates the existing shared map in
        // place, so calendars outside the filter keep their current data.
        if (AlarmReceiver.calendars==null || calendars==null || calendars.size()==0) calendars_tmp=new HashMap<String, InfoCalendar>();
        else calendars_tmp=AlarmReceiver.calendars;

        // бежим по списку календарей и событий в них.
        for (Map.Entry<String,String> entry : configs.entrySet()) {
        	String code=entry.getKey();
        	if (calendars==null || calendars.size()==0 || calendars.contains(code)) {
	        	// Record layout written by AsyncSaver: [0] in-use flag, [1] access code, [2]
	        	// elected, [3] visible, [4] colour hex without '#', [5] title. For example
	        	// "1#O#1#1#FF0000#Work". The limit of 6 keeps any '#' inside the title in [5].
	        	String[] calArr=entry.getValue().split("#",6);
	        	
	        	// если данный календарь не используется в Олярм, дальше не читаем
	        	if (calArr[0].equals("0")) continue;
	        	// Only calendars that are elected or visible are loaded into memory; the rest are
	        	// left out of the map.
	        	if (calArr[2].equals("1") || calArr[3].equals("1")) {

	        		// нашли любой "нужный" в текущей сессии календарь.                
	        		// отображается список загруженных Олярм календарей, формируемый по ходу промежуточно.
                    publishProgress(entry.getValue().split("#")[5]);
	        		
	        		// идём читать текущий календарь
	        		// экземпляр считанного календаря формируется первый раз. если данный календарь не учитывается - возвращается "пустышка".
	                InfoCalendar calendar=getCalendar(code,calArr[1]+"#"+calArr[2]+"#"+calArr[3]+"#"+calArr[4]+"#"+calArr[5],readEvents(context,code));
                	calendars_tmp.put(calendar.id,calendar);
	        	}
        	}
        }
        
        // если что-то нашли, оставляем на замену найденное.
        if (calendars_tmp!=null) AlarmReceiver.calendars=calendars_tmp;
        
        return "DataRead";
    }
    
    // на всякий случай пользователю показывается чё тут происходит (чтобы не думал, что зависло)
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
    }

    // запуск AlarmReceiver по сигналу об окончании чтения
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Both conditions must hold: the caller asked for it, and there was saved data to read.
        if (this.needCallAlarmReceiver && !result.equals("ReadError")) {

        	// текущее время с учётом часового пояса
            Calendar mCalendar = GregorianCalendar.getInstance(Locale.getDefault());
            TimeZone mTimeZone = TimeZone.getDefault();
            int mGMTOffset = mTimeZone.getRawOffset();
            if (mTimeZone.inDaylightTime(mCalendar.getTime())) mGMTOffset += mTimeZone.getDSTSavings();
            DateTime rightnow = DateTime.now(); rightnow.setTzShift(mGMTOffset/60000);

            // запуск AlarmReceiver; список календарей передаётся, если он задан.
        	Intent intent = new Intent(context, AlarmReceiver.class);
        	// The filter is passed on so AlarmReceiver receives the same list of calendar codes.
        	if (calendars!=null && calendars.size()!=0) intent.putExtra("calendars",calendars);
        	// The action "DataRead" tells AlarmReceiver that reading has finished.
        	PendingIntent pintent = PendingIntent.getBroadcast(context, 1000, (intent.setAction(result)), PendingIntent.FLAG_UPDATE_CURRENT);
        	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        	am.set(AlarmManager.RTC_WAKEUP, rightnow.getValue(), pintent);
        }
    }

    // формируем список текстов событий календаря из его файла Preferences
    private ArrayList<String> readEvents(Context context,String code) {
    	ArrayList<String> events = new ArrayList<String>();
    	// Each calendar has its own preferences file, named by its code. Key "0" holds the event
    	// count and keys "1" to "n" hold event texts written by AsyncSaver.
    	SharedPreferences prefs = context.getSharedPreferences(code, Context.MODE_PRIVATE);
    	int inx,num_entries;
		Map<String, String> data=(Map<String, String>)prefs.getAll();
		if (data.entrySet().size()==0) return events;
		num_entries = prefs.getInt("0",0);

    	// берём только записи с номерами от 1 до num_entries
		for (Map.Entry<String,String> event : data.entrySet()) {
			// Keys that do not parse stay 0 and are skipped, as is the count key "0" itself. With
			// a count of 3, a leftover key "5" from an earlier, larger save is also ignored.
			inx=0; try { inx = Integer.parseInt(event.getKey()); } catch(Exception ex) {}
			if (inx>0 && inx<=num_entries) events.add(event.getValue());
		}
		return events;
    }

    // событие из текста
    private CalendarEventEntry getEvent(InfoCalendar cal,String entryPlainText) {
    	CalendarEventEntry entry=null;
        if (entryPlainText!="") {
            // The number before the first '#' is the count of time ranges; 0 marks a recurring
            // event.
            int num_times=Integer.parseInt(entryPlainText.substring(0, entryPlainText.indexOf("#")));
            entry = new CalendarEventEntry();
            When when;
            Where where = new Where();
            String tags;
            
            // обычное одно- или многоразовое событие
            if (num_times!=0) {
                // The limit num_times+2 yields the count, one "start~end" part per time, and a
                // final tag section. For example "2#a~b#c~d#<id>x</id>" gives
                // ["2","a~b","c~d","<id>x</id>"].
                String[] entryArr=entryPlainText.split("#",num_times+2);
                String[] timeArr;
                tags=entryArr[entryArr.length-1];
                entry.setId(getTag(entryArr[entryArr.length-1],"id"));
                entry.setTitle(TextConstruct.plainText(getTag(entryArr[entryArr.length-1],"title")));
                entry.setContent(TextConstruct.plainText(getTag(entryArr[entryArr.length-1],"content")));
                where.setValueString(getTag(entryArr[entryArr.length-1],"where"));
                entry.addLocation(where);
                for (int inx_times=0; inx_times<num_times; inx_times++) {
                	// Start and end are separated by '~'; parseDateTimeChoice takes either a date
                	// or a date-time.
                	timeArr=entryArr[inx_times+1].split("~");
                    when = new When();
                    when.setStartTime(DateTime.parseDateTimeChoice(timeArr[0]));
                    when.setEndTime(DateTime.parseDateTimeChoice(timeArr[1]));
                    entry.addTime(when);
                }
            }
            
            // повторяющееся событие
            else {
                // Layout "0#recurrence#tags": the limit of 3 lets the tag section contain '#', but
                // the recurrence text must not.
                String[] entryArr=entryPlainText.split("#",3);
                Recurrence recurr = new Recurrence();
                entry.setId(getTag(entryArr[2],"id"));
                entry.setTitle(TextConstruct.plainText(getTag(entryArr[2],"title")));
                entry.setContent(TextConstruct.plainText(getTag(entryArr[2],"content")));
                recurr.setValue(entryArr[1]);
                entry.setRecurrence(recurr); where.setValueString(getTag(entryArr[2],"where")); entry.addLocation(where);
                tags=entryArr[2];
            }

            // заполнение напоминаний
            ArrayList<String> reminders=getTags(tags,"reminder");
            if (reminders!=null) for (String remstr : reminders) {
            	String[] remarr=remstr.split(":");
            	// Malformed reminders without exactly one ':' are skipped.
            	if (remarr.length==2) {
            		int minutes=Integer.parseInt(remarr[1]);
            		Reminder.Method method=Reminder.Method.NONE;
            		// Method names other than the four listed stay NONE.
            		if (remarr[0].equals("ALERT")) method=Reminder.Method.ALERT;
            		else if (remarr[0].equals("EMAIL")) method=Reminder.Method.EMAIL;
            		else if (remarr[0].equals("SMS")) method=Reminder.Method.SMS;
            		else if (remarr[0].equals("NONE")) method=Reminder.Method.NONE;
                    entry.setQuickAdd(true);
                    Reminder reminder = new Reminder(); reminder.setMinutes(minutes); reminder.setMethod(method);
                    entry.getReminder().add(reminder);
            	}
				}
        }
        return entry;
    }

    // из строки data заключённое в тег tag
    private String getTag(String data, String tag) {
    	// Only the first occurrence of the opening and closing tag is used. A missing tag gives
    	// "": for example, tag "title" in "<id>a</id><title>t</title>" gives "t".
    	String ret="",beg="<"+tag+">",end="</"+tag+">";
    	if (data.indexOf(beg)!=-1 && data.indexOf(end)!=-1) ret=data.substring(data.indexOf(beg)+beg.length(), data.indexOf(end));
    	return ret;
    }

    // из строки data все фрагменты, заключённые в тег tag (собирает все)
    private ArrayList<String> getTags(String data, String tag) {
        ArrayList<String> ret=null;
    	String beg="<"+tag+">",end="</"+tag+">";
    	// Returns null rather than an empty list when the tag is absent, so callers must check for
    	// null.
    	if (data.indexOf(beg)==-1) return ret;
    	// Splitting on the opening tag leaves each piece ending with a closing tag.
    	// "<reminder>ALERT:10</reminder><reminder>EMAIL:30</reminder>" becomes ["",
    	// "ALERT:10</reminder>", "EMAIL:30</reminder>"], so the leading empty piece is skipped.
    	String[] arr=data.split(beg);
    	ret=new ArrayList<String>();
    	for (int i=0; i<arr.length; i++) {
    		if (arr[i].indexOf(end)!=-1) ret.add(arr[i].substring(0,arr[i].indexOf(end)));
    	}
    	return ret;
    }

    // календарь из текста
    public InfoCalendar getCalendar(String id, String data, ArrayList<String> events) {
    	InfoCalendar cal = new InfoCalendar();
    	cal.id=id;
    	// Fields: access code # elected # visible # colour # title; the limit of 5 keeps any '#'
    	// inside the title.
    	String[] calArr=data.split("#",5);
    	
        AccessLevelProperty accessLevel=null;
        // One-letter codes written by AsyncSaver; an empty or unknown code leaves the access level
        // unset.
        if (calArr[0].equals("O")) accessLevel=AccessLevelProperty.OWNER;
        else if (calArr[0].equals("E")) accessLevel=AccessLevelProperty.EDITOR;
        else if (calArr[0].equals("N")) accessLevel=AccessLevelProperty.NONE;
        else if (calArr[0].equals("F")) accessLevel=AccessLevelProperty.FREEBUSY;
        else if (calArr[0].equals("R")) accessLevel=AccessLevelProperty.READ;
    	// Any value other than "0" counts as elected.
    	cal.elected=(!calArr[1].equals("0")?true:false);

    	cal.calendar = new CalendarEntry(); cal.calendar.setId(cal.id);
    	if (accessLevel!=null) cal.calendar.setAccessLevel(accessLevel);
    	// Stored "1" means visible, which maps to hidden FALSE.
    	cal.calendar.setHidden(calArr[2].equals("1")?HiddenProperty.FALSE:HiddenProperty.TRUE);
    	// The colour is stored without its leading '#', so it is added back here.
    	cal.calendar.setColor(new ColorProperty("#"+calArr[3]));
    	cal.calendar.setTitle(TextConstruct.plainText(calArr[4]));

        // события загружаются только для выбранных или видимых календарей
        cal.events = new HashMap<String, CalendarEventEntry>();
        // Calendars that are neither elected nor visible return with an empty events map.
        if (cal.elected || cal.calendar.getHidden().equals(HiddenProperty.FALSE)) {
        	CalendarEventEntry entry;
            // Events are keyed by id, so a later event with the same id replaces an earlier one.
            for (String event : events) { entry=getEvent(cal,event); cal.events.put(entry.getId(), entry); }
        }
    	return cal;
    }
}
