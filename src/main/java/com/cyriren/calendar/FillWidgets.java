/*
 * Builds the contents of home-screen calendar widgets and pushes them to the AppWidgetManager.
 * update walks the given widget ids, makes a fresh RemoteViews from each widget's initial layout,
 * picks the day, week, month (text scale 1 or 2) or agenda renderer by provider class, and sends
 * the result. Each renderer reads events from a TreeMap keyed by yyyy-MM-dd strings. A date stored
 * for the widget id in the "config.widgets" preferences lets a renderer show a period other than
 * the current one. Renderers colour titles by weekday or weekend and by whether events are still
 * to come, and wire click broadcasts to AlarmReceiver for cells and for the title's previous and
 * next arrows. "Now" is fixed once in the constructor, and every today test compares against that
 * moment.
 */
package com.cyriren.calendar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.extensions.When;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * An instance is tied to one Context, one Settings and the moment it was built. Its date formats
 * use the default locale and time zone.
 */
public class FillWidgets {
	private Settings settings;
	private Context context;

	/**
	 * Key format of the event map and of the dates stored per widget. Because fields are
	 * zero-padded from year down, string order equals date order, which the compareTo checks in
	 * updateMonth and the agenda loops depend on.
	 */
	private final SimpleDateFormat sdf_date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	/**
	 * Two-line title for the current week; the line break doubles the height of the title's
	 * gradient background in updateTitle.
	 */
	private final SimpleDateFormat sdf_d_mmmm_n_eeee = new SimpleDateFormat("d MMMM\nEEEE", Locale.getDefault());
	private final SimpleDateFormat sdf_d_mmmm_eeee = new SimpleDateFormat("d MMMM, EEEE", Locale.getDefault());
	private final SimpleDateFormat sdf_d_mmmm_ee = new SimpleDateFormat("d MMMM, EE", Locale.getDefault());
	private final SimpleDateFormat sdf_d_mmm_ee = new SimpleDateFormat("d MMM, EE", Locale.getDefault());
	/**
	 * Title for a week other than the current one, on two lines: short month name, then year.
	 */
	private final SimpleDateFormat sdf_mmmm_n_yyyy = new SimpleDateFormat("MMM\nyyyy", Locale.getDefault());
	/**
	 * Title for a month other than the current one.
	 */
	private final SimpleDateFormat sdf_mmmm_yyyy = new SimpleDateFormat("MMM, yyyy", Locale.getDefault());
	private final SimpleDateFormat sdf_ee = new SimpleDateFormat("EE", Locale.getDefault());
	private final SimpleDateFormat sdf_d = new SimpleDateFormat("d", Locale.getDefault());

	/**
	 * Column indices into the rows of week_ids and month_ids.
	 */
	private final static int TITLE_ID = 0;
	private final static int EVENTS_ID = 1;
	private final static int BACK_ID = 2;

	/**
	 * One row per displayed day, in week order from the configured first day, each giving the
	 * title, events and background view ids that updateWeek fills.
	 */
	static int[][] week_ids = {
			{ R.id.day01_title, R.id.day01_events, R.id.day01_back, R.id.day01_back_txt},
			{ R.id.day02_title, R.id.day02_events, R.id.day02_back, R.id.day02_back_txt},
			{ R.id.day03_title, R.id.day03_events, R.id.day03_back, R.id.day03_back_txt},
			{ R.id.day04_title, R.id.day04_events, R.id.day04_back, R.id.day04_back_txt},
			{ R.id.day05_title, R.id.day05_events, R.id.day05_back, R.id.day05_back_txt},
			{ R.id.day06_title, R.id.day06_events, R.id.day06_back, R.id.day06_back_txt},
			{ R.id.day07_title, R.id.day07_events, R.id.day07_back, R.id.day07_back_txt},
	};

	// Rows after the first week have no background view (0)
	static int[][] month_ids = {
			{ R.id.day01_title, R.id.day01_events, R.id.day01_back},
			{ R.id.day02_title, R.id.day02_events, R.id.day02_back},
			{ R.id.day03_title, R.id.day03_events, R.id.day03_back},
			{ R.id.day04_title, R.id.day04_events, R.id.day04_back},
			{ R.id.day05_title, R.id.day05_events, R.id.day05_back},
			{ R.id.day06_title, R.id.day06_events, R.id.day06_back},
			{ R.id.day07_title, R.id.day07_events, R.id.day07_back},

			{ R.id.day01_title, R.id.day11_events, 0},
			{ R.id.day02_title, R.id.day12_events, 0},
			{ R.id.day03_title, R.id.day13_events, 0},
			{ R.id.day04_title, R.id.day14_events, 0},
			{ R.id.day05_title, R.id.day15_events, 0},
			{ R.id.day06_title, R.id.day16_events, 0},
			{ R.id.day07_title, R.id.day17_events, 0},

			{ R.id.day01_title, R.id.day21_events, 0},
			{ R.id.day02_title, R.id.day22_events, 0},
			{ R.id.day03_title, R.id.day23_events, 0},
			{ R.id.day04_title, R.id.day24_events, 0},
			{ R.id.day05_title, R.id.day25_events, 0},
			{ R.id.day06_title, R.id.day26_events, 0},
			{ R.id.day07_title, R.id.day27_events, 0},

			{ R.id.day01_title, R.id.day31_events, 0},
			{ R.id.day02_title, R.id.day32_events, 0},
			{ R.id.day03_title, R.id.day33_events, 0},
			{ R.id.day04_title, R.id.day34_events, 0},
			{ R.id.day05_title, R.id.day35_events, 0},
			{ R.id.day06_title, R.id.day36_events, 0},
			{ R.id.day07_title, R.id.day37_events, 0},

			{ R.id.day01_title, R.id.day41_events, 0},
			{ R.id.day02_title, R.id.day42_events, 0},
			{ R.id.day03_title, R.id.day43_events, 0},
			{ R.id.day04_title, R.id.day44_events, 0},
			{ R.id.day05_title, R.id.day45_events, 0},
			{ R.id.day06_title, R.id.day46_events, 0},
			{ R.id.day07_title, R.id.day47_events, 0},

			{ R.id.day01_title, R.id.day48_events, 0},
			{ R.id.day02_title, R.id.day49_events, 0},
			{ R.id.day03_title, R.id.day50_events, 0},
			{ R.id.day04_title, R.id.day51_events, 0},
			{ R.id.day05_title, R.id.day52_events, 0},
			{ R.id.day06_title, R.id.day53_events, 0},
			{ R.id.day07_title, R.id.day54_events, 0},
	};

	private final static boolean titlechknodata = false;
	/**
	 * Milliseconds east of UTC at construction, with daylight saving included only if it was in
	 * effect then.
	 */
	private int tzOffset;
	/**
	 * The single reference instant for "today", "past" and "running now" across all renderers of
	 * this instance. A long-lived instance keeps the old day after midnight.
	 */
	private DateTime rightnow;

	FillWidgets(Context context, Settings settings) {
		this.settings = settings;
		this.context = context;

		Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
		TimeZone tz = TimeZone.getDefault();
		// Example: a raw offset of 3,600,000 ms with 3,600,000 ms of DST savings during summer
		// time gives 7,200,000.
		tzOffset = tz.getRawOffset() + (tz.inDaylightTime(cal.getTime()) ? tz.getDSTSavings() : 0);

		rightnow = DateTime.now();
		// setTzShift takes minutes, so 7,200,000 ms becomes 120.
		rightnow.setTzShift(tzOffset / 60000);
	}

	public void update(int[] widgetsIDs, TreeMap<String, ArrayList<InfoEvent>> hash, boolean DATA) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		for ( int widgetID : widgetsIDs ) {
			// Ids with no provider info are skipped and get no update.
			if ( appWidgetManager.getAppWidgetInfo(widgetID) != null ) {
				// A new RemoteViews per widget means nothing set for a previous widget carries
				// over.
				RemoteViews rv = new RemoteViews(context.getPackageName(),
						appWidgetManager.getAppWidgetInfo(widgetID).initialLayout);
				String className = appWidgetManager.getAppWidgetInfo(widgetID).provider.getClassName();

				if ( className.equals(WidgetDay.class.getName()) ) {
					updateDay(hash, className, widgetID, rv, DATA);
				} else if ( className.equals(WidgetWeek.class.getName()) ) {
					updateWeek(hash, className, widgetID, rv, DATA);
				} else if ( className.equals(WidgetMonth.class.getName()) ) {
					// The last argument scales every month text size; WidgetMonthH uses 2, so a
					// day size of 10 becomes 20.
					updateMonth(hash, className, widgetID, rv, DATA, 1);
				} else if ( className.equals(WidgetMonthH.class.getName()) ) {
					updateMonth(hash, className, widgetID, rv, DATA, 2);
				} else if ( className.equals(WidgetAgenda.class.getName()) ) {
					updateAgenda(hash, className, widgetID, rv, DATA);
				}

				// Sent even when the provider class matched no renderer, in which case the bare
				// initial layout is pushed.
				appWidgetManager.updateAppWidget(widgetID, rv);
			}
		}
	}
	
	/**
	 * Renders a single day: the stored date if any, else today. The title is highlighted only when
	 * that day is today and still has a timed event that is running or to come.
	 */
	public void updateDay(TreeMap<String, ArrayList<InfoEvent>> hash, String className, int widgetID, RemoteViews rv, boolean DATA) {
		int col_view_bg;
		int col_title_tx_nodata, col_title_bg_nodata;
		int col_title_tx, col_title_bg;

		Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
		// An empty string means no navigation has happened for this widget.
		String dt = context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(widgetID), "");

		if ( !dt.equals("") ) {
			String now = sdf_date.format(cal.getTime());

			// A stored date equal to today is dropped from preferences, so the widget behaves as
			// if no date were stored. commit writes synchronously before rendering goes on.
			if ( dt.equals(now) ) {
				context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().remove(Integer.toString(widgetID)).commit();

				cal = GregorianCalendar.getInstance(Locale.getDefault());
			} else {
				// The stored date read in the local zone gives its local midnight, whatever the
				// daylight saving on that date.
				cal.setTime(sdf_date.parse(dt, new ParsePosition(0)));
			}
		}

		// Taken after the date is settled, so the weekend check applies to the day shown.
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

		// Compared with rightnow rather than the system clock, so an instance built before
		// midnight still treats the earlier day as today.
		if ( sdf_date.format(cal.getTime()).equals(sdf_date.format(rightnow.getValue())) ) {
			col_view_bg = settings.col_view_bg_active;

			if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
				col_title_tx	= settings.col_title_tx_wday_active;
				col_title_bg	=	settings.col_title_bg_wday_active;
				col_title_tx_nodata	= settings.col_title_tx_wday_passive;
				col_title_bg_nodata	= settings.col_title_bg_wday_passive;
			} else {
				col_title_tx	= settings.col_title_tx_wend_active;
				col_title_bg	= settings.col_title_bg_wend_active;
				col_title_tx_nodata	= settings.col_title_tx_wend_passive;
				col_title_bg_nodata	= settings.col_title_bg_wend_passive;
			}
		} else {
			col_view_bg = settings.col_view_bg_passive;

			if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
				col_title_tx	= settings.col_title_tx_wday_passive;
				col_title_bg	=	settings.col_title_bg_wday_passive;
				col_title_tx_nodata	= settings.col_title_tx_wday_passive;
				col_title_bg_nodata	= settings.col_title_bg_wday_passive;
			} else {
				col_title_tx	= settings.col_title_tx_wend_passive;
				col_title_bg	= settings.col_title_bg_wend_passive;
				col_title_tx_nodata	= settings.col_title_tx_wend_passive;
				col_title_bg_nodata	= settings.col_title_bg_wend_passive;
			}
		}

		// With all_day false, only timed events count. A today holding only all-day or
		// already-ended events gets the passive title colours.
		if ( hash == null || !hasEvents(hash.get(sdf_date.format(cal.getTime())), rightnow, false, false) ) {
			col_title_tx	= col_title_tx_nodata;
			col_title_bg	=	col_title_bg_nodata;
		}

		updateTitle(context, rv, widgetID, R.id.title_date, R.id.title_back, sdf_d_mmmm_ee.format(cal.getTime()), settings.sz_title_day, col_title_tx, col_title_bg);
		
		Calendar cl_s;
		cl_s = (Calendar) cal.clone();
		// For a shown day D, s becomes D−1 and, after the +2 step, e becomes D+1. These are the
		// dates the left and right arrows send.
		cl_s.add(Calendar.DATE, -1);
		String s = sdf_date.format(cl_s.getTime());
		cl_s.add(Calendar.DATE, 2);
		String e = sdf_date.format(cl_s.getTime());

		setOnClickTitle(context, rv, widgetID, s, e);

		if ( DATA ) {
			rv.setFloat(R.id.data_events, "setTextSize", settings.sz_events_day);
			rv.setInt(R.id.data_events, "setBackgroundColor", col_view_bg);

			if ( hash != null ) {
				// vis true drops events of hidden calendars; all_day false is passed on to
				// InfoEvent.getHtmlEvent.
				rv.setTextViewText(R.id.data_events, Html.fromHtml(updateDate(hash.get(sdf_date.format(cal.getTime())), true, false)));
			} else {
				// With no data, the warning text appears only if "LAST" in "config.ini" is empty.
				// Otherwise the events view keeps whatever the layout holds.
				if ( context.getSharedPreferences("config.ini",
						Context.MODE_PRIVATE).getString("LAST", "").equals("") ) {
					rv.setTextViewText(R.id.data_events, context.getResources().getString(R.string.warning));
				}
			}

			// Request code -10 keeps this PendingIntent separate from those of other cells.
			setOnClick(context, widgetID, -10, rv, R.id.data_events, sdf_date.format(cal.getTime()), className);
			
			rv.setViewVisibility(R.id.data1_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data2_layout, View.VISIBLE);
		}
	}

	/**
	 * Renders today's title plus a scrolling list of the days from today onward that have events.
	 * There is no navigation; empty strings to setOnClickTitle remove both arrows.
	 */
	public void updateAgenda(TreeMap<String, ArrayList<InfoEvent>> hash, String className, int widgetID, RemoteViews rv, boolean DATA) {
		int col_title_tx_nodata, col_title_bg_nodata;
		int col_title_tx, col_title_bg;

		Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

		// cal holds the current time, so the passive branch is taken only if the date has changed
		// since the constructor captured rightnow.
		if ( sdf_date.format(cal.getTime()).equals(sdf_date.format(rightnow.getValue())) ) {
			if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
				col_title_tx	= settings.col_title_tx_wday_active;
				col_title_bg	=	settings.col_title_bg_wday_active;
				col_title_tx_nodata	= settings.col_title_tx_wday_passive;
				col_title_bg_nodata	= settings.col_title_bg_wday_passive;
			} else {
				col_title_tx	= settings.col_title_tx_wend_active;
				col_title_bg	= settings.col_title_bg_wend_active;
				col_title_tx_nodata	= settings.col_title_tx_wend_passive;
				col_title_bg_nodata	= settings.col_title_bg_wend_passive;
			}
		} else {
			if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
				col_title_tx	= settings.col_title_tx_wday_passive;
				col_title_bg	=	settings.col_title_bg_wday_passive;
				col_title_tx_nodata	= settings.col_title_tx_wday_passive;
				col_title_bg_nodata	= settings.col_title_bg_wday_passive;
			} else {
				col_title_tx	= settings.col_title_tx_wend_passive;
				col_title_bg	= settings.col_title_bg_wend_passive;
				col_title_tx_nodata	= settings.col_title_tx_wend_passive;
				col_title_bg_nodata	= settings.col_title_bg_wend_passive;
			}
		}

		if ( hash == null || !hasEvents(hash.get(sdf_date.format(cal.getTime())), rightnow, false, false) ) {
			col_title_tx	= col_title_tx_nodata;
			col_title_bg	=	col_title_bg_nodata;
		}

		updateTitle(context, rv, widgetID, R.id.title_date, R.id.title_back, sdf_d_mmmm_ee.format(cal.getTime()), settings.sz_title_agenda, col_title_tx, col_title_bg);

		setOnClickTitle(context, rv, widgetID, "", "");
		
		if ( DATA ) {
			rv.setFloat(R.id.data_events, "setTextSize", settings.sz_events_agenda);
			rv.setInt(R.id.data_events, "setBackgroundColor", settings.col_view_bg_passive);

			String s = "";
			if ( hash != null ) {
				int n = 0;
				// TreeMap iterates keys in ascending string order, which for yyyy-MM-dd keys is
				// date order.
				for (Map.Entry<String, ArrayList<InfoEvent>> h : hash.entrySet()) {
					String key = h.getKey();
					// Days before rightnow's date are skipped. parseDate makes this a date
					// comparison rather than a time comparison.
					if ( DateTime.parseDate(key).compareTo(DateTime.parseDate(sdf_date.format(rightnow.getValue()))) < 0 )
						continue;
					// cal is reused here only to format the header and find the weekday of each
					// listed day.
					cal.setTime(sdf_date.parse(key, new ParsePosition(0)));
					dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

					int color_ag;
					if ( DateTime.parseDate(key).compareTo(DateTime.parseDate(sdf_date.format(rightnow.getValue()))) == 0 ) {
						if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
							color_ag	= settings.col_title_bg_wday_active;
						} else {
							color_ag	=	settings.col_title_bg_wend_active;
						}
					} else {
						if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
							color_ag	= settings.col_title_bg_wday_passive;
						} else {
							color_ag	=	settings.col_title_bg_wend_passive;
						}
					}

					// vis true with all_day true: hidden calendars are dropped and all-day events
					// are passed to getHtmlEvent.
					String ss = updateDate(hash.get(key), true, true);
					if ( !ss.equals("") ) {
						// A header is written only for a day whose events produce text. Each
						// header after the first is preceded by an extra line break to separate
						// days.
						String t = (!s.equals("") ? "<br>" : "")
								+"&nbsp"+"<font color=\""+color_ag+"\"><b><u>"+sdf_d_mmmm_eeee.format(cal.getTime())+"</u></b></font><br>";
						s = s+t+ss;
					}

					// n counts every day from today on, including days that produced no text. The
					// limit is therefore on days scanned, not on days shown; month_ids.length is
					// 42.
					n++;

					if ((n == AlarmReceiver.NUM_DAYS_OF_AGENDA) ||
					    (n == month_ids.length) )
						break;
				}

				rv.setTextViewText(R.id.data_events, Html.fromHtml(s));
			} else {
				if ( context.getSharedPreferences("config.ini",
						Context.MODE_PRIVATE).getString("LAST", "").equals("") ) {
					rv.setTextViewText(R.id.data_events, context.getResources().getString(R.string.warning));
				}
			}

			setOnClick(context, widgetID, -1, rv, R.id.data_events, sdf_date.format(rightnow.getValue()), className);

			// Turns the list background active only when today still has a timed event running or
			// to come.
			if ( hash != null && hasEvents(hash.get(sdf_date.format(rightnow.getValue())), rightnow, false, false) ) {
				rv.setInt(R.id.data_events, "setBackgroundColor", settings.col_view_bg_active);
			}

			rv.setViewVisibility(R.id.data1_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data2_layout, View.VISIBLE);
		}
	}

	/**
	 * Renders a week of seven day cells, an upcoming-events panel and a clock area. The week is
	 * the current one unless a different week start is stored for the widget.
	 */
	public void updateWeek(TreeMap<String, ArrayList<InfoEvent>> hash, String className, int widgetID, RemoteViews rv, boolean DATA) {
		int col_title_tx_nodata, col_title_bg_nodata;
		int col_title_tx, col_title_bg;

		Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
		SimpleDateFormat sdf = sdf_d_mmmm_n_eeee;

		String dt = context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(widgetID), "");
		boolean cur = true;
		if ( !dt.equals("") ) {
			// Moves back to the start of the current week. Example with dt_staweek = 2
			// (Calendar.MONDAY): a Wednesday (4) gives (4+7−2)%7 = 2 days back; a Sunday (1) gives
			// 6 days back.
			cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7);
			String now = sdf_date.format(cal.getTime());

			// Only the current week's start is treated as "no navigation"; the key is removed and
			// cal returns to the present moment.
			if ( dt.equals(now) ) {
				context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().remove(Integer.toString(widgetID)).commit();

				cal = GregorianCalendar.getInstance(Locale.getDefault());
				cur = true;
				sdf = sdf_d_mmmm_n_eeee;
			} else {
				// Any other stored week: cur false forces the passive title colours, and the title
				// shows month and year instead of a day.
				cur = false;
				sdf = sdf_mmmm_n_yyyy;
				// The stored date's local midnight, as for the day widget.
				cal.setTime(sdf_date.parse(dt, new ParsePosition(0)));
			}
		}
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

		if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
			col_title_tx	= settings.col_title_tx_wday_active;
			col_title_bg	=	settings.col_title_bg_wday_active;
			col_title_tx_nodata	= settings.col_title_tx_wday_passive;
			col_title_bg_nodata	= settings.col_title_bg_wday_passive;
		} else {
			col_title_tx	= settings.col_title_tx_wend_active;
			col_title_bg	= settings.col_title_bg_wend_active;
			col_title_tx_nodata	= settings.col_title_tx_wend_passive;
			col_title_bg_nodata	= settings.col_title_bg_wend_passive;
		}

		// The title is coloured from today's events when no date is stored. For a stored week it
		// is always passive, because cur is false.
		if ( hash == null || !hasEvents(hash.get(sdf_date.format(cal.getTime())), rightnow, false, false) || !cur ) {
			col_title_tx	= col_title_tx_nodata;
			col_title_bg	=	col_title_bg_nodata;
		}

		updateTitle(context, rv, widgetID, R.id.title_date, R.id.title_back, sdf.format(cal.getTime()), settings.sz_title_week_upr, col_title_tx, col_title_bg);

		Calendar cl_s;
		cl_s = (Calendar) cal.clone();
		// Goes back to the week start and then one more week. From a Wednesday with a Monday
		// start, −7−2 = −9 lands on the previous Monday; the +14 step then lands on the next
		// Monday.
		cl_s.add(Calendar.DATE, -7 -(cl_s.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7);
		String s = sdf_date.format(cl_s.getTime());
		cl_s.add(Calendar.DATE, 7*2);
		String e = sdf_date.format(cl_s.getTime());

		setOnClickTitle(context, rv, widgetID, s, e);

		if ( DATA ) {
			// Uses the no-data colour pair even in the current week.
			updateTitle(context, rv, widgetID, R.id.add_title, R.id.add_back, context.getResources().getString(R.string.app), settings.sz_title_week_day, col_title_tx_nodata, col_title_bg_nodata);

			// Aligns to the week start for the cells. A stored date that is already a week start
			// gives an offset of 0.
			cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7);

			for (int ll = 0; ll < week_ids.length; ++ll) {
				dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

				int col_view_bg;

				// Each cell is highlighted only if its own date equals rightnow's date. A
				// non-current week therefore shows all cells passive.
				if ( sdf_date.format(cal.getTime()).equals(sdf_date.format(rightnow.getValue())) ) {
					col_view_bg = settings.col_view_bg_active;

					if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
						col_title_tx	= settings.col_title_tx_wday_active;
						col_title_bg	=	settings.col_title_bg_wday_active;
					} else {
						col_title_tx	= settings.col_title_tx_wend_active;
						col_title_bg	=	settings.col_title_bg_wend_active;
					}
				} else {
					col_view_bg = settings.col_view_bg_passive;

					if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
						col_title_tx	= settings.col_title_tx_wday_passive;
						col_title_bg	=	settings.col_title_bg_wday_passive;
					} else {
						col_title_tx	= settings.col_title_tx_wend_passive;
						col_title_bg	=	settings.col_title_bg_wend_passive;
					}
				}

				updateTitle(context, rv, widgetID, week_ids[ll][TITLE_ID], week_ids[ll][BACK_ID], sdf_d_mmm_ee.format(cal.getTime()), settings.sz_title_week_day, col_title_tx, col_title_bg);

				rv.setFloat(week_ids[ll][EVENTS_ID], "setTextSize", settings.sz_events_week);
				rv.setInt(week_ids[ll][EVENTS_ID], "setBackgroundColor", col_view_bg);

				if ( hash != null ) {
					String c = updateDate(hash.get(sdf_date.format(cal.getTime())), true, false);

					rv.setTextViewText(week_ids[ll][EVENTS_ID], Html.fromHtml(c));
				} else {
					if ( context.getSharedPreferences("config.ini",
							Context.MODE_PRIVATE).getString("LAST", "").equals("") ) {
						rv.setTextViewText(week_ids[ll][EVENTS_ID], context.getResources().getString(R.string.warning));
					}
				}

				// The events view and the title view of a day use the same request code and equal
				// intents, so both share one PendingIntent. Codes run −2 to −8.
				setOnClick(context, widgetID, -2-ll, rv, week_ids[ll][EVENTS_ID], sdf_date.format(cal.getTime()), className);
				setOnClick(context, widgetID, -2-ll, rv, week_ids[ll][TITLE_ID], sdf_date.format(cal.getTime()), className);

				cal.add(Calendar.DATE, 1);
			}

			rv.setFloat(R.id.add_events, "setTextSize", settings.sz_events_week);
			rv.setInt(R.id.add_events, "setBackgroundColor", settings.col_view_bg_passive);

			// Reuses s, the arrow start date, which has already been handed to setOnClickTitle.
			s = "";
			if ( hash != null ) {
				int n = 0;
				for (Map.Entry<String, ArrayList<InfoEvent>> h : hash.entrySet()) {
					String key = h.getKey();
					if ( DateTime.parseDate(key).compareTo(DateTime.parseDate(sdf_date.format(rightnow.getValue()))) < 0 )
						continue;
					cal.setTime(sdf_date.parse(key, new ParsePosition(0)));
					dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

					int color_ag;
					// Passive header colour first, replaced by the active one only when the key is
					// today.
					if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
						color_ag	= settings.col_title_bg_wday_passive;
					} else {
						color_ag	=	settings.col_title_bg_wend_passive;
					}
					if ( DateTime.parseDate(key).compareTo(DateTime.parseDate(sdf_date.format(rightnow.getValue()))) == 0 ) {
						if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
							color_ag	= settings.col_title_bg_wday_active;
						} else {
							color_ag	=	settings.col_title_bg_wend_active;
						}
					}

					// vis false here makes updateDate drop events whose calendar is not elected,
					// rather than those of hidden calendars.
					String ss = updateDate(hash.get(key), false, true);
					if ( !ss.equals("") ) {
						String t = (!s.equals("") ? "<br>" : "")
								+"&nbsp"+"<font color=\""+color_ag+"\"><b><u>"+sdf_d_mmmm_eeee.format(cal.getTime())+"</u></b></font><br>";
						s = s+t+ss;

						// Unlike the agenda, only days that produced text count toward the limit.
						n++;
					}

					if ((n == AlarmReceiver.NUM_DAYS_OF_AGENDA) ||
					    (n == month_ids.length) )
						break;
				}

				rv.setTextViewText(R.id.add_events, Html.fromHtml(s));

				// The "9th" suffix sets this panel's "widget" extra apart from the day cells. It
				// is set only when data exists.
				setOnClick(context, widgetID, -9, rv, R.id.add_events, sdf_date.format(rightnow.getValue()), className+"9th");
			} else {
				if ( context.getSharedPreferences("config.ini",
						Context.MODE_PRIVATE).getString("LAST", "").equals("") ) {
					rv.setTextViewText(R.id.add_events, context.getResources().getString(R.string.warning));
				}
			}

			rv.setInt(R.id.main_clock, "setBackgroundColor", settings.col_view_bg_clock);

			// The clock tap sends an action without the widget id and a date already formatted as
			// display text, not as a yyyy-MM-dd key.
			Intent calendarShowIntent = new Intent(context, AlarmReceiver.class);
			calendarShowIntent.setAction("ACTION_APPWIDGET_GETDATA");
			calendarShowIntent.putExtra("date", sdf_d_mmmm_eeee.format(rightnow.getValue()));
			calendarShowIntent.putExtra("widget", "clock");
			PendingIntent calendarShowPendingIntent = PendingIntent.getBroadcast(context, -11, calendarShowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.main_clock, calendarShowPendingIntent);

			rv.setViewVisibility(R.id.main_clock, View.VISIBLE);
			rv.setViewVisibility(R.id.data1_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data2_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data3_layout, View.VISIBLE);
		}
	}

	/**
	 * Renders a month grid of 42 day cells under a row of weekday names. RATIO scales all text
	 * sizes (1 for WidgetMonth, 2 for WidgetMonthH).
	 */
	public void updateMonth(TreeMap<String, ArrayList<InfoEvent>> hash, String className, int widgetID, RemoteViews rv, boolean DATA, int RATIO) {
		int col_title_tx_nodata, col_title_bg_nodata;
		int col_title_tx, col_title_bg;

		Calendar cal = GregorianCalendar.getInstance(Locale.getDefault());
		SimpleDateFormat sdf = sdf_d_mmmm_ee;

		String dt = context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).getString(Integer.toString(widgetID), "");
		boolean cur = true;
		if ( !dt.equals("") ) {
			// Navigation dates for months are first-of-month dates, so the stored value is
			// compared with the 1st of the current month.
			cal.set(Calendar.DATE, 1);
			String now = sdf_date.format(cal.getTime());

			if ( dt.equals(now) ) {
				context.getSharedPreferences("config.widgets", Context.MODE_PRIVATE).edit().remove(Integer.toString(widgetID)).commit();

				cal = GregorianCalendar.getInstance(Locale.getDefault());
				cur = true;
				sdf = sdf_d_mmmm_ee;
			} else {
				cur = false;
				sdf = sdf_mmmm_yyyy;
				// The stored date's local midnight, as for the day widget.
				cal.setTime(sdf_date.parse(dt, new ParsePosition(0)));
			}
		}
		// Weekday of today or of the stored date. It also chooses which header column is
		// highlighted below.
		int dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

		if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
			col_title_tx	= settings.col_title_tx_wday_active;
			col_title_bg	=	settings.col_title_bg_wday_active;
			col_title_tx_nodata	= settings.col_title_tx_wday_passive;
			col_title_bg_nodata	= settings.col_title_bg_wday_passive;
		} else {
			col_title_tx	= settings.col_title_tx_wend_active;
			col_title_bg	= settings.col_title_bg_wend_active;
			col_title_tx_nodata	= settings.col_title_tx_wend_passive;
			col_title_bg_nodata	= settings.col_title_bg_wend_passive;
		}

		// Checks events on today or on the stored date itself; a stored month (cur false) always
		// gets passive colours.
		if ( hash == null || !hasEvents(hash.get(sdf_date.format(cal.getTime())), rightnow, false, false) || !cur ) {
			col_title_tx	= col_title_tx_nodata;
			col_title_bg	=	col_title_bg_nodata;
		}

		updateTitle(context, rv, widgetID, R.id.title_date, R.id.title_back, sdf.format(cal.getTime()), settings.sz_title_month_upr*RATIO, col_title_tx, col_title_bg);
	
		Calendar cl_s;
		cl_s = (Calendar) cal.clone();
		// Arrow dates: the 1st of the previous month and, after +2 months, the 1st of the next
		// month. Setting the day to 1 first avoids end-of-month overflow when the months differ in
		// length.
		cl_s.set(Calendar.DATE, 1);
		cl_s.add(Calendar.MONTH, -1);
		String s = sdf_date.format(cl_s.getTime());
		cl_s.add(Calendar.MONTH, 2);
		String e = sdf_date.format(cl_s.getTime());

		setOnClickTitle(context, rv, widgetID, s, e);

		if ( DATA ) {
			// Subtracting the day of month lands on the last day of the previous month. From the
			// 17th, for example, it goes 17 days back.
			cal.add(Calendar.DATE, -cal.get(Calendar.DATE));
			// Moves to the start of that day's week and one week further back. The seven header
			// iterations then advance cal to that week start, so the grid's first row always
			// contains the last day of the previous month. With a Monday start and a month
			// beginning on Tuesday, the grid starts on the previous Monday, with the 1st in column
			// 2.
			cal.add(Calendar.DATE, -(cal.get(Calendar.DAY_OF_WEEK) + 7 - settings.dt_staweek) % 7 - 7);

			for (int ll = 0; ll < 7; ++ll) {
				int dayOfTheWeek_tmp = cal.get(Calendar.DAY_OF_WEEK);
				// Highlights the header column for the weekday of today or of the stored date.
				if ( dayOfTheWeek_tmp == dayOfTheWeek ) {
					if ( dayOfTheWeek_tmp != Calendar.SUNDAY  &&  dayOfTheWeek_tmp != Calendar.SATURDAY ) {
						col_title_tx	= settings.col_title_tx_wday_active;
						col_title_bg	=	settings.col_title_bg_wday_active;
					} else {
						col_title_tx	= settings.col_title_tx_wend_active;
						col_title_bg	= settings.col_title_bg_wend_active;
					}
				} else {
					if ( dayOfTheWeek_tmp != Calendar.SUNDAY  &&  dayOfTheWeek_tmp != Calendar.SATURDAY ) {
						col_title_tx	= settings.col_title_tx_wday_passive;
						col_title_bg	=	settings.col_title_bg_wday_passive;
					} else {
						col_title_tx	= settings.col_title_tx_wend_passive;
						col_title_bg	= settings.col_title_bg_wend_passive;
					}
				}

				rv.setTextViewText(month_ids[ll][TITLE_ID], sdf_ee.format(cal.getTime()));
				rv.setFloat(month_ids[ll][TITLE_ID], "setTextSize", settings.sz_title_month_day*RATIO);
				rv.setInt(month_ids[ll][TITLE_ID], "setTextColor", col_title_tx);
				// The header background is the darkened title colour, without a gradient bitmap.
				rv.setInt(month_ids[ll][TITLE_ID], "setBackgroundColor", getShadowColor(col_title_bg));

				cal.add(Calendar.DATE, 1);
			}

			// 0: past day, 1: today, 2: future day
			int dayTense = 0;
			// Forty-two cells cover six weeks from the grid start. Only the events column of each
			// row is written here.
			for (int ll = 0; ll < month_ids.length; ++ll) {
				dayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);

				int col_view_bg;
				int color_ag;

				if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
					color_ag	= settings.col_title_bg_wday_passive;
				} else {
					color_ag	=	settings.col_title_bg_wend_passive;
				}
				col_view_bg = settings.col_view_bg_passive;

				// Cells advance one day at a time and yyyy-MM-dd strings sort chronologically, so
				// dayTense only ever rises: 0 before today, 1 on today, 2 from the next day on.
				if ( sdf_date.format(cal.getTime()).compareTo(sdf_date.format(rightnow.getValue())) == 0 ) {
					dayTense = 1;
				}
				if ( sdf_date.format(cal.getTime()).compareTo(sdf_date.format(rightnow.getValue())) > 0 ) {
					dayTense = 2;
				}

				// Cell text is the day number. Sizes for a base of 10 at RATIO 2: past 18, today
				// 24 (bold, underlined), later 22 (bold).
				String ss = sdf_d.format(cal.getTime());
				float sz;
				if ( dayTense == 0 ) {
					sz = (settings.sz_events_month-1)*RATIO;
				} else if ( dayTense > 1 ) {
					ss = "<b>"+ss+"</b>";
					sz = (settings.sz_events_month+1)*RATIO;
				} else {
					ss = "<b><u>"+ss+"</u></b>";
					sz = (settings.sz_events_month+2)*RATIO;
				}
				rv.setFloat(month_ids[ll][EVENTS_ID], "setTextSize", sz);

				rv.setTextViewText(month_ids[ll][EVENTS_ID], Html.fromHtml(ss));

				// Only today and later days are tinted. Today or later with a timed or all-day
				// event running or to come gets the active colour, or the running-now colour when
				// an event is in progress at rightnow.
				if ( dayTense > 0 ) {
					if ( hash != null )
					if ( hasEvents(hash.get(sdf_date.format(cal.getTime())), rightnow, false, true) ) {
						if ( isEvent(hash.get(sdf_date.format(cal.getTime())), false) ) {
							color_ag	= settings.col_view_times_now;
						} else if ( dayOfTheWeek != Calendar.SUNDAY  &&  dayOfTheWeek != Calendar.SATURDAY ) {
							color_ag	= settings.col_title_bg_wday_active;
						} else {
							color_ag	=	settings.col_title_bg_wend_active;
						}
					}
				}

				// Only today's cell gets the active background.
				if ( dayTense == 1 ) {
					col_view_bg = settings.col_view_bg_active;
				}

				rv.setTextColor(month_ids[ll][EVENTS_ID], color_ag);
				rv.setInt(month_ids[ll][EVENTS_ID], "setBackgroundColor", col_view_bg);

				// Request codes run −12 to −53, one per cell, matching the scheme described in
				// setOnClick.
				setOnClick(context, widgetID, -11-ll-1, rv, month_ids[ll][EVENTS_ID], sdf_date.format(cal.getTime()), className);

				cal.add(Calendar.DATE, 1);
			}

			rv.setViewVisibility(R.id.data1_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data2_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data3_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data4_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data5_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data6_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data7_layout, View.VISIBLE);
			rv.setViewVisibility(R.id.data8_layout, View.VISIBLE);
		}
	}

	/**
	 * Returns true when the list holds an event that is running or still to come. Empty calendar
	 * ids are skipped. vis false skips calendars marked hidden; vis true skips calendars not
	 * elected. Every other id must have an entry in AlarmReceiver.calendars. Date-only events
	 * count only with all_day true.
	 */
	public static boolean hasEvents(List<InfoEvent> events, DateTime rightnow, boolean vis, boolean all_day) {
		if ( events == null )
			return false;

		for (InfoEvent event : events) {
			if ( event.calendarid.equals("") )
				continue;
			if ( !vis && (AlarmReceiver.calendars.get(event.calendarid).calendar.getHidden().equals(HiddenProperty.TRUE)) )
				continue;
			if ( vis && !AlarmReceiver.calendars.get(event.calendarid).elected )
				continue;

			When eventTimes = event.when;

			if ( eventTimes.getStartTime().isDateOnly() && eventTimes.getEndTime().isDateOnly() && !all_day )
				continue;
			// Skips events that started before now and ended at or before now. For a 9:00–10:00
			// event, now 9:30 counts and 10:00 does not; a later event counts.
			if ( rightnow.compareTo(eventTimes.getStartTime()) > 0 &&  rightnow.compareTo(eventTimes.getEndTime()) >= 0 )
				continue;
			
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for a timed event with start ≤ rightnow < end. For 9:00–10:00, 9:00 counts
	 * and 10:00 does not. All-day events never count. Calendar filtering follows the same rules as
	 * hasEvents.
	 */
	private boolean isEvent(List<InfoEvent> events, boolean vis) {
		if ( events == null )
			return false;

		for (InfoEvent event : events) {
			if ( event.calendarid.equals("") )
				continue;
			if ( !vis && (AlarmReceiver.calendars.get(event.calendarid).calendar.getHidden().equals(HiddenProperty.TRUE)) )
				continue;
			if ( vis && !AlarmReceiver.calendars.get(event.calendarid).elected )
				continue;

			When eventTimes = event.when;

			if ( eventTimes.getStartTime().isDateOnly() && eventTimes.getEndTime().isDateOnly() )
				continue;
			if ( rightnow.compareTo(eventTimes.getStartTime()) < 0 || rightnow.compareTo(eventTimes.getEndTime()) >= 0 )
				continue;
			
			return true;
		}
		return false;
	}
	
	/**
	 * Sorts in place, so the list held in the caller's map stays reordered for later readers.
	 */
	private void sortevents(List<InfoEvent> events) {
		Collections.sort(events, new EventInfoComparator());
	}

	/**
	 * Orders events with date-only starts ahead of timed ones, and timed ones by start time. Among
	 * date-only starts, the InfoEvent isDateOnly flag wins, then events whose sort value equals
	 * their start, then the title of the root entry from AlarmReceiver.getRootEntry, with a null
	 * root placed first.
	 */
	class EventInfoComparator implements Comparator<InfoEvent> {
		@Override
		public int compare(InfoEvent object1, InfoEvent object2) {
			if ( object1.when.getStartTime().isDateOnly() && object2.when.getStartTime().isDateOnly() ) {
				if ( object1.isDateOnly )
					return -1;
				else if ( object2.isDateOnly )
					return 1;
				else if ( object1.sort.compareTo(object1.when.getStartTime()) != object2.sort.compareTo(object2.when.getStartTime()) ) {
					if ( object1.sort.compareTo(object1.when.getStartTime()) == 0 ) {
						if ( object2.sort.compareTo(object2.when.getStartTime()) != 0 )
							return -1;
					} else
						return 1;
				}

				CalendarEventEntry event1 = AlarmReceiver.getRootEntry(object1);
				CalendarEventEntry event2 = AlarmReceiver.getRootEntry(object2);

				if ( event1 == null )
					return -1;
				if ( event2 == null )
					return 1;

				return event1.getTitle().getPlainText().compareTo(event2.getTitle().getPlainText());
			}

			if ( object1.when.getStartTime().isDateOnly() )
				return -1;
			if ( object2.when.getStartTime().isDateOnly() )
				return 1;

			return object1.when.getStartTime().compareTo(object2.when.getStartTime());
		}
	}


	/**
	 * Sets text, size and colour. When a background image id is given, draws a gradient as tall as
	 * the line count times the size: the two-line week title at size 14 gives 28.
	 */
	private void updateTitle(Context context, RemoteViews r, int widgetID, int id, int pic, String title, int sz, int col_title_tx, int col_title_bg) {
		r.setTextViewText(id, title);
		r.setFloat(id, "setTextSize", sz);
		r.setInt(id, "setTextColor", col_title_tx);

		if ( pic != 0 ) {
			// split counts lines, so "d MMMM\nEEEE" gives 2.
			int size = title.split("\n").length*sz;

			r.setImageViewBitmap(pic, makeLNGrad(context, size, col_title_bg));
		}
	}

	private void setOnClick(Context context, int widgetID, int requestCode, RemoteViews rv, int id, String date, String className) {

		Intent calendarShowIntent = new Intent(context, AlarmReceiver.class);
		calendarShowIntent.setAction("ACTION_APPWIDGET_GETDATA["+widgetID+"]");
		calendarShowIntent.putExtra("widget", className);
		calendarShowIntent.putExtra("widgetID", widgetID);
		calendarShowIntent.putExtra("date", date);
		// With PendingIntent.FLAG_UPDATE_CURRENT, a later getBroadcast with an
		// equal Intent and the same request code rewrites the extras of the earlier one. The
		// action carries the widget id, and callers pass a distinct code per cell (-10 day, -1
		// agenda, -2..-8 week days, -9 upcoming list, -12..-53 month cells), so each cell keeps
		// its own date.
		PendingIntent calendarShowPendingIntent = PendingIntent.getBroadcast(context, requestCode, calendarShowIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(id, calendarShowPendingIntent);
	}

	/**
	 * Wires the title tap (offset 0, empty date) and the left (offset −1, date s) and right
	 * (offset 1, date e) arrows as broadcasts to AlarmReceiver. All three use request code 998 but
	 * differ in action string, so each is a distinct PendingIntent. The Intent object is changed
	 * after each getBroadcast, which does not affect the PendingIntents already made.
	 */
	private void setOnClickTitle(Context context, RemoteViews rv, final int widgetID, String s, String e) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("widgetID", widgetID);
		intent.setAction("WillRedraw["+widgetID+"] "+0);
		intent.putExtra("offset", 0);
		intent.putExtra("date", "");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 998, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.title_ll, pendingIntent);

		intent.setAction("WillRedraw["+widgetID+"]"+-1);
		intent.putExtra("offset", -1);
		intent.putExtra("date", s);
		pendingIntent = PendingIntent.getBroadcast(context, 998, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if ( !s.equals("") ) {
			rv.setOnClickPendingIntent(R.id.left_ll, pendingIntent);
			rv.setImageViewResource(R.id.left, R.drawable.left);
		} else {
			// An empty date cancels that arrow's PendingIntent and clears its image. No click
			// handler was set on this fresh RemoteViews, so the arrow does nothing.
			pendingIntent.cancel();
			rv.setImageViewResource(R.id.left, 0);
		}
		intent.setAction("WillRedraw["+widgetID+"] "+1);
		intent.putExtra("offset", 1);
		intent.putExtra("date", e);
		pendingIntent = PendingIntent.getBroadcast(context, 998, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		if ( !e.equals("") ) {
			rv.setOnClickPendingIntent(R.id.right_ll, pendingIntent);
			rv.setImageViewResource(R.id.right, R.drawable.right);
		} else {
			pendingIntent.cancel();
			rv.setImageViewResource(R.id.right, 0);
		}
	}

	/**
	 * Draws a vertical strip whose centre is the given colour and whose ends are its darkened
	 * shade. Width is 8 units and height is the given height plus 8, both converted by sp2px:
	 * height 28 at density 2.0 gives a 16 × 72 px bitmap.
	 */
	public static Bitmap makeLNGrad(Context context, int height, int color) {
		final int gh = 8;
		height += gh;

		// With no positions given, LinearGradient spreads the three colours evenly: shade at the
		// ends, full colour at the middle.
		int[] colors = { getShadowColor(color), color, getShadowColor(color) };

		//Creem el shader lineal
		LinearGradient shaderDegradat =
				new LinearGradient(0, sp2px(context, height),
						0, 0,
						colors, //Array de colors
						null,  //Array de posicions
						Shader.TileMode.CLAMP);  //Repetició

		//Definim un paint
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setShader(shaderDegradat);  //Assignem el shader al paint

		//Creem un bitmap a un canvas del tamany adequat
		Bitmap bitmap = Bitmap.createBitmap(sp2px(context, gh), sp2px(context, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawRect(0, 0, sp2px(context, gh), sp2px(context, height), paint);

		return bitmap;
	}

		/**
		 * Turns a day's events into HTML, one event per line ending in "<br>". A null or empty
		 * list gives "". vis true drops hidden calendars and vis false drops non-elected ones, the
		 * reverse of the flag's meaning in hasEvents. Events whose second HTML part from
		 * getHtmlEvent is empty are left out.
		 */
		private String updateDate(ArrayList<InfoEvent> events, boolean vis, boolean all_day) {

			if ( events == null )
				return "";

			if ( events.size() == 0 )
				return "";

			sortevents(events);

			String s = "";
			for (InfoEvent event : events) {
				if ( event.calendarid.equals("") )
					continue;
				if ( vis && (AlarmReceiver.calendars.get(event.calendarid).calendar.getHidden().equals(HiddenProperty.TRUE)) )
					continue;
				if ( !vis && !AlarmReceiver.calendars.get(event.calendarid).elected )
					continue;

				String[] data = InfoEvent.getHtmlEvent(event, rightnow, settings, all_day);
				if ( !data[1].equals("") ) {
					s = s+data[0]+data[1]+"<br>";
				}
			}

			return s;
		}

	/**
	 * Darkens a colour by halving its HSV value, which halves each RGB channel while keeping hue
	 * and saturation: 0x4080C0 becomes 0x204060. The alpha argument comes from the original's top
	 * byte.
	 */
	public static int getShadowColor(int col) {
		int original = col;
		float[] hsv = new float[3];
		col &= 0xffffff;
		Color.RGBToHSV((col & 0xff0000)>>16, (col & 0xff00)>>8, col & 0xff, hsv);
		hsv[2] *= 0.5f;
		col = Color.HSVToColor((original & 0xff000000)>>24, hsv);
		return col;
	}

	/**
	 * Scales by display density and truncates toward zero: 36 at density 1.5 gives 54, and 8 at
	 * density 1.33 gives 10.
	 */
	public static int sp2px(Context context, int sp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (sp*scale);
	}
}
