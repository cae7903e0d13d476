/*
 * Parses an iCalendar-style recurrence block (DTSTART, DTEND and RRULE lines, as held by a
 * calendar event entry) and turns its rule into a localized one-line summary. The constructor
 * splits the text into lines and fills the start/end times, time zones and rule fields through the
 * static helpers getParam, getTZOffset, getDateTime and getRepeatDays. getSummary then reads only
 * those parsed fields, plus string resources from the Context, so it gives a useful result only
 * after the constructor has seen an RRULE line. The date formatters are instance state reused
 * across calls.
 */
package com.cyriren.calendar;

import android.content.Context;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class Recurr {
    /**
     * Column indexes into each two-element row returned by getRepeatDays: the signed ordinal and
     * the Calendar weekday.
     */
    static final int NUMBER = 0;
    static final int DAYOFWEEK = 1;
    private final SimpleDateFormat sdf_fulldate = new SimpleDateFormat ("d MMMM yyyy", Locale.getDefault());
    private final SimpleDateFormat sdf_dayofyear = new SimpleDateFormat ("d MMMM", Locale.getDefault());
    private final SimpleDateFormat sdf_dayowfull = new SimpleDateFormat ("EEEE", Locale.getDefault());
    private final SimpleDateFormat sdf_dayowbrief = new SimpleDateFormat ("EE", Locale.getDefault());
    /**
     * Two-letter day codes in Calendar order, so (index + 2) / 2 maps a code to its Calendar
     * constant: "SU" at 0 gives 1 (SUNDAY) and "SA" at 12 gives 7 (SATURDAY); an unknown code
     * gives (-1 + 2) / 2 = 0.
     */
    final String WEEK = "SUMOTUWETHFRSA";
    final String SECONDLY = "SECONDLY";
    final String MINUTELY = "MINUTELY";
    final String HOURLY = "HOURLY";
    final String DAILY = "DAILY";
    final String WEEKLY = "WEEKLY";
    final String MONTHLY = "MONTHLY";
    final String YEARLY = "YEARLY";
    /**
     * Holds the whole line, "RRULE:" prefix included; while it stays empty no rule field is parsed
     * and Freq stays null.
     */
    public String RRule = "";
    public String Freq;
    /**
     * Midnight UTC after the UNTIL day, or null when the rule has no UNTIL.
     */
    public DateTime UntilTime;
    /**
     * Zero means the rule has no COUNT.
     */
    public int count;
    public int interval;
    public int wkst;
    /**
     * Rows of {ordinal, weekday} from getRepeatDays; null when the parameter is absent.
     */
    public int[][] byday;
    public int[][] bymonthday;
    
    /**
     * Raw offset in milliseconds of the DTSTART TZID, ignoring daylight saving; zero without a
     * TZID.
     */
    private int StaTZoffset;
    private DateTime StaTime;
    private TimeZone StaTZ;
    private int EndTZoffset;
    private DateTime EndTime;
    private TimeZone EndTZ;

    Recurr(String StrRecur) {
        String[] lines = StrRecur.split("\n");
        for (String str : lines) {
            // Only the first DTSTART line is used; later ones are skipped by the null check.
            if (str.startsWith("DTSTART") && StaTime == null) {
                StaTZoffset = getTZOffset(str);
                StaTime = getDateTime(str, StaTZoffset);
                // Without a TZID getParam returns an empty ID, which TimeZone.getTimeZone resolves
                // to GMT.
                StaTZ = TimeZone.getTimeZone(getParam(str, "TZID"));
            }
            if (str.startsWith("DTEND") && EndTime == null) {
                EndTZoffset = getTZOffset(str);
                EndTime = getDateTime(str, EndTZoffset);
                EndTZ = TimeZone.getTimeZone(getParam(str, "TZID"));
            }
            // Each RRULE line overwrites the previous one, so the last one wins.
            if (str.startsWith("RRULE:")) {
                RRule = str;
            }
        }
        if (!RRule.equals("")) {
            Freq = getParam(RRule, "FREQ");
            UntilTime = getDateTime(getParam(RRule, "UNTIL"), 0);
            if (UntilTime != null) {
                // For example a value of 90000000 ms becomes 90000000 - 3600000 + 86400000 =
                // 172800000, the next UTC midnight.
                UntilTime.setValue(UntilTime.getValue() - UntilTime.getValue()%86400000 + 86400000); // End of day
            }
            String Count = getParam(RRule, "COUNT");
            // A non-numeric COUNT or INTERVAL makes Integer.parseInt throw NumberFormatException
            // out of the constructor.
            count = Count.equals("") ? 0 : Integer.parseInt(Count);
            String Interval = getParam(RRule, "INTERVAL");
            interval = Interval.equals("") ? 1 : Integer.parseInt(Interval);
            String Wkst = getParam(RRule, "WKST");
            // Without WKST the empty string is found at index 0, so wkst becomes 1 (Sunday).
            wkst = (WEEK.indexOf(Wkst) + 2) / 2;
            byday = getRepeatDays(getParam(RRule, "BYDAY"));
            bymonthday = getRepeatDays(getParam(RRule, "BYMONTHDAY"));
        }
    }

    Recurr(CalendarEventEntry entry) {
        this(entry.getRecurrence().getValue());
    }

    public static String clrParam(String StrRecur, String param) {
	    // The built ";PARAM=value" always starts with ";", so the emptiness check never skips;
	    // replaceFirst reads it as a regular expression, and when the parameter is absent the text
	    // is returned unchanged.
	    String sub = ";" + param + "=" + getParam(StrRecur, param); 
	    if (!sub.equals("")) StrRecur = StrRecur.replaceFirst(sub, "");
	    return StrRecur;
    }
    
    public static String getParam(String StrRecur, String param) {
        // Matches the first "PARAM=" anywhere as a plain substring; the value runs to the next
        // ';', else to the next ':', else to the end. For "RRULE:FREQ=WEEKLY;BYDAY=MO,WE" and
        // BYDAY this gives "MO,WE"; for "DTSTART;TZID=Abc:…" and TZID it gives "Abc".
        if (StrRecur.indexOf(param + "=") == -1) return "";
        String result = StrRecur.substring(StrRecur.indexOf(param + "=") + (param + "=").length());
        int i = result.indexOf(";") != -1 ? result.indexOf(";") : -1;
        if (i == -1) i = result.indexOf(":") != -1 ? result.indexOf(":") : result.length();
        return result.substring(0, i);
    }

    public static String getRRule(String StrRecur) {
        if (StrRecur.indexOf("RRULE:") == -1) return "";
        // Returns the text after "RRULE:" up to the line break, without the prefix.
        String result = StrRecur.substring(StrRecur.indexOf("RRULE:") + "RRULE:".length());
        return result.substring(0, result.indexOf("\n") != -1 ? result.indexOf("\n") : result.length());
    }

    public DateTime getStartTime() {
        return StaTime;
    }

    public DateTime getEndTime() {
        return EndTime;
    }

    public TimeZone getStartTZ() {
        return StaTZ;
    }

    public TimeZone getEndTZ() {
        return EndTZ;
    }

    /**
     * Accepts a whole property line or a bare value and parses what follows the first ':'. Longer
     * than 8 characters means yyyyMMddTHHmmss read as a wall time; characters past index 15, such
     * as a trailing 'Z', are ignored. Subtracting the offset turns it into a UTC instant: with
     * offset 3600000, 09:00:00 becomes 08:00 UTC with a tzShift of 60 minutes. Eight characters or
     * fewer parse as a date-only value at UTC midnight. An empty input gives null.
     */
    public static DateTime getDateTime(String param, int StaTZoffset) {
        if (param.equals("")) return null;
        DateTime result = new DateTime();
        String DT = param.indexOf(":") == -1 ? param : param.substring(param.indexOf(":") + 1);
        if (DT.length() > 8) {
            result = DateTime.parseDateTime(DT.substring(0, 4) + "-" + DT.substring(4, 6) + "-" + DT.substring(6, 8) + "T" + DT.substring(9, 11) + ":" + DT.substring(11, 13) + ":" + DT.substring(13, 15) + ".000Z");
            result.setValue(result.getValue() - StaTZoffset);
            result.setTzShift(StaTZoffset / 60000);
        } else {
            result = DateTime.parseDate(DT.substring(0, 4) + "-" + DT.substring(4, 6) + "-" + DT.substring(6, 8) + "Z");
        }
        return result;
    }

    /**
     * Parses comma-separated entries such as "1MO,-1FR,TU" or "1,15" into {ordinal, weekday} rows,
     * growing the array by one row per kept entry.
     */
    public static int[][] getRepeatDays(String days) {
        if (days == null || days.equals("")) return null;
        int[][] result = new int[0][];
        String[] entries = days.split(",");
        for (String str : entries) {
            // The part before a day code is the ordinal: "1MO" yields "1" and "-1FR" yields "-1";
            // a bare "TU" splits into no parts, so the ordinal defaults to "0".
            String st[] = str.split("SU|MO|TU|WE|TH|FR|SA");
            String a = st.length != 0 ? st[0] : "0";
            // Splitting again on the ordinal leaves the day code: "1MO" gives {"", "MO"}; "TU"
            // split on "0" stays {"TU"}; a plain "15" gives no parts, so b keeps "15", whose
            // weekday lookup yields 0.
            st = str.split(a);
            String b = str;
            if (st.length == 0) {}
            else if (st.length == 1) b = st[0];
            else b = st[1];
            int numb = Integer.parseInt(a);
            int week = ("SUMOTUWETHFRSA".indexOf(b) + 2) / 2;
    		// Entries with neither ordinal nor weekday carry nothing and are dropped; "15" is kept
    		// as {15, 0}.
    		if (numb == 0 && week == 0) continue;
            int[][] temp = result;
            result = new int[temp.length + 1][2];
            for(int i=0; i<temp.length; i++){
                result[i] = temp[i];
            }
            result[result.length-1][NUMBER] = numb;
            result[result.length-1][DAYOFWEEK] = week;
        }
        return result;
    }
    
    /**
     * Builds "<frequency label><days><count><interval><until>" from the parsed fields; staDT is
     * only read for yearly rules. Returns an empty string without a FREQ or for SECONDLY, MINUTELY
     * and HOURLY, which have no row in the table.
     */
    public String getSummary(Context context, DateTime staDT) {
        String result = "";
        if (Freq == null || Freq.equals("")) {
            return result;
        }
        
        // инициализируем календарь и переменные
        Calendar cal_common = GregorianCalendar.getInstance(Locale.getDefault());
        String nameofdays = "";
        String interval = "";
        String count = "";
        String until = "";
        
       
        // массив описания правила повторения
        String describe_freq[][] = new String[][]{ 
                {DAILY, context.getResources().getString(R.string.dayly), context.getResources().getString(R.string.day)},
                {WEEKLY, context.getResources().getString(R.string.weekly), context.getResources().getString(R.string.week)}, 
                {MONTHLY, context.getResources().getString(R.string.monthly), context.getResources().getString(R.string.month)},
                {YEARLY, context.getResources().getString(R.string.yearly), context.getResources().getString(R.string.year)}
        };
        
        // тип повторения события
        int typeoffreq = -1;
        for (int i = 0; i < describe_freq.length; i++) {
            if (Freq.equals(describe_freq[i][0])) {
                typeoffreq = i;
                break;
            }
        }
        
        if (typeoffreq == -1) {
            return result;
        } else {
            //d MMMM (31 january)
            if (typeoffreq == describe_freq.length-1) {
                // Yearly rules describe only the day and month of the start time. A date holds
                // midnight UTC, so it is written in UTC.
                if (staDT.isDateOnly()) sdf_dayofyear.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Formats the day and month of the start time.
                cal_common.setTimeInMillis(staDT.getValue());
                nameofdays = nameofdays + " " + sdf_dayofyear.format(cal_common.getTime());
            } else {
            
                // дни повторения
                if (byday != null) {
                    /*
                     * workday = not weekend days of week (20) 
                     * weekend = SU+SA (800)
                     */
                    int typeofdays = 0;
                    for (int i = 0; i < byday.length; i++) {
                        if (byday[i][NUMBER] != 0 && byday[i][DAYOFWEEK] != 0) {
                            // Setting DAY_OF_WEEK moves the calendar inside its current week, so
                            // formatting it yields that weekday's name.
                            cal_common.set(Calendar.DAY_OF_WEEK, byday[i][DAYOFWEEK]);
                            // The ordinal picks a word from the "timesth" array at NUMBER + 2, so
                            // -1 reads index 1 and 1 reads index 3; a comma follows every entry
                            // except the last.
                            nameofdays = nameofdays + context.getResources().getStringArray(R.array.timesth)[byday[i][NUMBER]+2] + " " + sdf_dayowfull.format(cal_common.getTime()).toLowerCase() + (i+1 < byday.length ? "," : "");
                        } else {
                            if (byday[i][DAYOFWEEK] == Calendar.SUNDAY || byday[i][DAYOFWEEK] == Calendar.SATURDAY) {
                                // Sunday and Saturday count a hundredfold, so MO to FR sum to
                                // 2+3+4+5+6 = 20 and SU plus SA to 100 + 700 = 800, and no other
                                // mix hits either total.
                                typeofdays += byday[i][DAYOFWEEK] * 100;
                            } else {
                                typeofdays += byday[i][DAYOFWEEK];
                                
                            }
                            cal_common.set(Calendar.DAY_OF_WEEK, byday[i][DAYOFWEEK]);
                            nameofdays = nameofdays + sdf_dayowbrief.format(cal_common.getTime()).toLowerCase() + "." + (i+1 < byday.length ? "," : "");
                        }
                        
                    }
                    
                    // Zero means every entry had an ordinal, as in "1MO,-1FR", so the list reads
                    // as "every …".
                    if (typeofdays == 0) {
                        nameofdays = " " + context.getResources().getString(R.string.every) + " " + nameofdays;
                    } else {
                        if (typeofdays == 2+3+4+5+6) {
                            nameofdays = context.getResources().getString(R.string.workdays);
                        } else if (typeofdays == Calendar.SUNDAY * 100 + Calendar.SATURDAY * 100) {
                            nameofdays = context.getResources().getString(R.string.weekends);
                        }
                        nameofdays = " " + context.getResources().getString(R.string.on) + " " + nameofdays;
                    }
                } else if (bymonthday != null) {
                    for (int i = 0; i < bymonthday.length; i++) {
                        if (bymonthday[i][NUMBER] == 0) continue;
                        // Zero entries are skipped, but the comma check looks only at the
                        // position, so a skipped last entry can leave a trailing comma.
                        nameofdays = nameofdays + bymonthday[i][NUMBER] + ( i+1 < bymonthday.length ? "," : "");
                    }
                    nameofdays = " " + nameofdays + context.getResources().getString(R.string.go);
                }
            }
            
            // количество повторений
            if (this.count != 0) {
                count = ", " + context.getResources().getString(R.string.repeatN) + " " + this.count + " " + context.getResources().getString(R.string.times);
            }
            
            // интервал
            if (this.interval > 1) {
                interval = ", " + context.getResources().getString(R.string.repeat) + " " + this.interval + " " + describe_freq[typeoffreq][2];
            }
            
            // до какого числа
            if (UntilTime != null) {
                // Undoes the extra day added in the constructor, so the original UNTIL date is
                // shown; that day's midnight UTC is written in UTC.
                sdf_fulldate.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The month name comes from sdf_fulldate, formatted in the default locale.
                until = ", " + context.getResources().getString(R.string.until) + " " + sdf_fulldate.format(UntilTime.getValue() - 86400000);
            }
            
            // An absent part is an empty string, so it adds nothing.
            result = describe_freq[typeoffreq][1] + nameofdays + count + interval + until;
                    
            return result;
        }
    }

    private int getTZOffset(String StrRecur) {
        int result = 0;
        // The zone ID runs from "TZID=" to the first ':' of the line, as in "DTSTART;TZID=Abc:…";
        // an unknown ID resolves to GMT and gives 0.
        if (StrRecur.indexOf("TZID=") != -1) {
            int i = StrRecur.indexOf("TZID=") + "TZID=".length();
            int j = StrRecur.indexOf(":");
            result = TimeZone.getTimeZone(StrRecur.substring(i, j)).getRawOffset();
        }
        return result;
	}
}
