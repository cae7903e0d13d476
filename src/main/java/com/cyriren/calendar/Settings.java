package com.cyriren.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Settings
{
	/** WiFi will allow update?
	 */
	public boolean up_wifi;
	
	/** GPRS will allow update?
	 */
	public boolean up_gprs;
	
	/** Vibro flag
	 */
	public int so_vibro;
	
	/** First day of week
	 */
	public int dt_staweek;

	/** Time minimum to load event
	 */
	public int tm_minimum;

	/** Show AM/PM
	 */
	public boolean sh_ampm;
	
	/** Label day of week color when active (non-holiday)
	 */
	public int col_title_bg_wday_active;
	
	/** Label day of week color when active (holiday)
	 */
	public int col_title_bg_wend_active;
	
	/** Text day of week color when active (non-holiday)
	 */
	public int col_title_tx_wday_active;
	
	/** Text day of week color when active (holiday)
	 */
	public int col_title_tx_wend_active;
	
	/** Background color when active
	 */
	public int col_view_bg_active;
	
	/** Form's border color
	 */
	public int col_border;
	
	/** Text day/month events color when now
	 */
	public int col_view_times_now;
	
	/** Label day of week color when passive (non-holiday)
	 */
	public int col_title_bg_wday_passive;
	
	/** Label day of week color when passive (holiday)
	 */
	public int col_title_bg_wend_passive;
	
	/** Text day of week color when passive (non-holiday)
	 */
	public int col_title_tx_wday_passive;
	
	/** Text day of week color when passive (holiday)
	 */
	public int col_title_tx_wend_passive;
	
	/** Background color when passive
	 */
	public int col_view_bg_passive;
	
	/** Text day/month events color when past
	 */
	public int col_view_times_past;
	
	/** Text day/month events color when future
	 */
	public int col_view_times_future;
	
	/** Background color in clocks View
	 */
	public int col_view_bg_clock;
	  
	/** Day View: label size, sp
	 */
	public int sz_title_day;
	
	/** Day View: events size, sp
	 */
	public int sz_events_day;
	
	/** Week View: label upper size, sp
	 */
	public int sz_title_week_upr;
	
	/** Week View: label size, sp
	 */
	public int sz_title_week_day;
	
	/** Week View: events size, sp
	 */
	public int sz_events_week;
	
	/** Months View: label upper size, sp
	 */
	public int sz_title_month_upr;
	
	/** Months View: label size, sp
	 */
	public int sz_title_month_day;
	
	/** Months View: events size, sp
	 */
	public int sz_events_month;
	
	/** Agenda View: label size, sp
	 */
	public int sz_title_agenda;
	
	/** Agenda View: events size, sp
	 */
	public int sz_events_agenda;
	
	/** Popup Dialog Events List: size, sp
	 */
	public int sz_popup;

	/**
	 * Loads the plain flags first, then colors, then sizes. When no stored string exists for a
	 * group, that group takes its resource defaults and writes them back, so the next start parses
	 * the saved string instead.
	 */
	public Settings(Context appcontext)
	{
		String cols;

		load_ini(appcontext);

		cols = load_colors(appcontext, appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getString("colors", ""));
		if (cols == "")
		{
			loadDef_colors(appcontext);
			save_colors(appcontext);
		}

		cols = load_sizes(appcontext, appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getString("sizes", ""));
		if (cols == "")
		{
			loadDef_sizes(appcontext);
			save_sizes(appcontext);
		}
	}

	/** Load configuration parameters
	 */
	public void load_ini(Context appcontext)
	{
		// Keys and defaults here must match save_ini(). An absent key gives wifi and gprs true,
		// vibro 0, staweek 2, minimum 30 and ampm false.
		this.up_wifi = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getBoolean("wifi", true);
		this.up_gprs = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getBoolean("gprs", true);
		this.so_vibro = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getInt("vibro", 0);
		this.dt_staweek = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getInt("staweek", 2);
		this.tm_minimum = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getInt("minimum", 30);
		this.sh_ampm = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).getBoolean("ampm", false);
	}

	/** Save main parameters
	 */
	public void save_ini(Context appcontext)
	{
		SharedPreferences.Editor editor = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).edit();
		editor.putBoolean("wifi", this.up_wifi);
		editor.putBoolean("gprs", this.up_gprs);
		editor.putInt("vibro", this.so_vibro);
		editor.putInt("staweek", this.dt_staweek);
		editor.putInt("minimum", this.tm_minimum);
		editor.putBoolean("ampm", this.sh_ampm);
		editor.commit();
	}

	/** Save selected parameter
	 * @param name - parameter name
	 * @param value - parameter value, int
	 */
	public void save_ini(Context appcontext, String name, int value)
	{
		// Writes one key to the same file load_ini() reads; the field in this object is not
		// changed. The name should be one of the keys load_ini() reads, or the value is never
		// loaded back.
		SharedPreferences.Editor editor = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).edit();
		editor.putInt(name, value);
		editor.commit();
	}

	/** Save selected parameter
	 * @param name - parameter name
	 * @param value - parameter value, boolean
	 */
	public void save_ini(Context appcontext, String name, boolean value)
	{
		// Same as the int version; a key stored as a boolean must also be read with getBoolean.
		SharedPreferences.Editor editor = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).edit();
		editor.putBoolean(name, value);
		editor.commit();
	}

	/** Load default color parameters
	 */
	public void loadDef_colors(Context appcontext)
	{
		// The resource colors are the fallback for every entry that is missing or unparsable in
		// the stored string.
		this.col_title_bg_wday_active = appcontext.getResources().getColor(R.color.title_bg_wday_active);
		this.col_title_bg_wend_active = appcontext.getResources().getColor(R.color.title_bg_wend_active);
		this.col_title_tx_wday_active = appcontext.getResources().getColor(R.color.title_tx_wday_active);
		this.col_title_tx_wend_active = appcontext.getResources().getColor(R.color.title_tx_wend_active);
		this.col_view_bg_active       = appcontext.getResources().getColor(R.color.view_bg_active);
		this.col_view_times_now       = appcontext.getResources().getColor(R.color.view_times_now);
		this.col_title_bg_wday_passive = appcontext.getResources().getColor(R.color.title_bg_wday_passive);
		this.col_title_bg_wend_passive = appcontext.getResources().getColor(R.color.title_bg_wend_passive);
		this.col_title_tx_wday_passive = appcontext.getResources().getColor(R.color.title_tx_wday_passive);
		this.col_title_tx_wend_passive = appcontext.getResources().getColor(R.color.title_tx_wend_passive);
		this.col_view_bg_passive       = appcontext.getResources().getColor(R.color.view_bg_passive);
		this.col_view_times_past       = appcontext.getResources().getColor(R.color.view_times_past);
		this.col_view_times_future     = appcontext.getResources().getColor(R.color.view_times_future);
		this.col_view_bg_clock         = appcontext.getResources().getColor(R.color.view_bg_clock);
		this.col_border                = appcontext.getResources().getColor(R.color.col_border);
	}

	/** Load color parameters, HEX string
	 */
	public String load_colors(Context appcontext, String cols)
	{
		// Defaults are loaded first so each field the string does not supply keeps its default.
		// The field order below must match save_colors() exactly, because entries are matched by
		// position only.
		String[] st;
		int inc = 0;

		// any string has been loaded?
		if (cols != "")
		{
			// firstly will load default RGB...
			loadDef_colors(appcontext);

			// The trailing ";" from save_colors() makes no extra entry, because split() drops
			// trailing empty strings. A shorter array makes st[inc++] throw, and the catch keeps
			// that field's default.
			st = cols.split(";");
			
			// parse string splitted by ";"...
			try { this.col_title_bg_wday_active = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			// inc is incremented before the parse can fail, so one bad entry does not shift the
			// fields after it. Long is needed because colors with a high alpha byte exceed the int
			// range as unsigned hex. For example "FF102030" parses to 4279246896, and the cast
			// gives back -15720400 (0xFF102030).
			try { this.col_title_bg_wend_active = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_tx_wday_active = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_tx_wend_active = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_bg_active = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_times_now = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_bg_wday_passive = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_bg_wend_passive = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_tx_wday_passive = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_title_tx_wend_passive = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_bg_passive = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_times_past = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_times_future = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_view_bg_clock = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
			try { this.col_border = (int) Long.parseLong(st[inc++], 16); } catch (Exception e) { }
		}
			
		// Returns the input unchanged; the constructor uses it only to tell whether anything was
		// stored.
		return cols;
	}

	/** Save all color parameters
	 */
	public String save_colors(Context appcontext)
	{
		// Entries are uppercase hex without a sign, each followed by ";". The order is the one
		// load_colors() reads.
		String cols = "";

		// calc RGB and to HEX string...
			cols += String.format("%X", col_title_bg_wday_active);
			cols += ";";
			cols += String.format("%X", col_title_bg_wend_active);
			cols += ";";
			cols += String.format("%X", col_title_tx_wday_active);
			cols += ";";
			cols += String.format("%X", col_title_tx_wend_active);
			cols += ";";
			cols += String.format("%X", col_view_bg_active);
			cols += ";";
			cols += String.format("%X", col_view_times_now);
			cols += ";";
			cols += String.format("%X", col_title_bg_wday_passive);
			cols += ";";
			cols += String.format("%X", col_title_bg_wend_passive);
			cols += ";";
			cols += String.format("%X", col_title_tx_wday_passive);
			cols += ";";
			cols += String.format("%X", col_title_tx_wend_passive);
			cols += ";";
			cols += String.format("%X", col_view_bg_passive);
			cols += ";";
			cols += String.format("%X", col_view_times_past);
			cols += ";";
			cols += String.format("%X", col_view_times_future);
			cols += ";";
			cols += String.format("%X", col_view_bg_clock);
			cols += ";";
			cols += String.format("%X", col_border);
			cols += ";";

		// save it to preferences...
		SharedPreferences.Editor editor = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).edit();
		editor.putString("colors", cols);
		editor.commit();

		return cols;
	}

	/** Load default size parameters
	 */
	public void loadDef_sizes(Context appcontext)
	{
		  // Dimensions come in pixels and are stored as whole sp. The cast truncates, so 25 px at
		  // scaledDensity 1.5 gives 16, not 17.
		  this.sz_title_day        = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_day));
		  this.sz_events_day       = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.events_day));
		  this.sz_title_week_upr   = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_week_upr));
		  this.sz_title_week_day   = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_week_day));
		  this.sz_events_week      = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.events_week));
		  this.sz_title_month_upr  = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_month_upr));
		  this.sz_title_month_day  = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_month_day));
		  this.sz_events_month     = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.events_month));
		  this.sz_title_agenda     = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.title_agenda));
		  this.sz_events_agenda    = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.events_agenda));
		  this.sz_popup            = (int)px2sp(appcontext, appcontext.getResources().getDimension(R.dimen.popup));
	}

	/** Load sizes parameters, sp
	 */
	public String load_sizes(Context appcontext, String sizes)
	{
		// Works like load_colors(): defaults first, then positional overrides. The order must
		// match save_sizes(). Integer.parseInt is enough here because sizes are small and never
		// carry an alpha byte.
		String[] st;
		int inc = 0;

		// any string has been loaded?
		if (sizes != "")
		{
			// firstly will load default sizes...
			loadDef_sizes(appcontext);

			st = sizes.split(";");
			
			// parse string splitted by ";"...
			try { this.sz_title_day = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_events_day = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_title_week_upr = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_title_week_day = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_events_week = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_title_month_upr = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_title_month_day = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_events_month = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_title_agenda = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_events_agenda = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
			try { this.sz_popup = Integer.parseInt(st[inc++], 16); } catch (Exception e) { }
		}
			
		return sizes;
	}

	/** Save all size parameters
	 */
	public String save_sizes(Context appcontext)
	{
		// For example, a size of 14 is written as "E"; load_sizes() parses with radix 16 to get it
		// back.
		String szs = "";

		// sizes to HEX string...
			szs += String.format("%X", sz_title_day);
			szs += ";";
			szs += String.format("%X", sz_events_day);
			szs += ";";
			szs += String.format("%X", sz_title_week_upr);
			szs += ";";
			szs += String.format("%X", sz_title_week_day);
			szs += ";";
			szs += String.format("%X", sz_events_week);
			szs += ";";
			szs += String.format("%X", sz_title_month_upr);
			szs += ";";
			szs += String.format("%X", sz_title_month_day);
			szs += ";";
			szs += String.format("%X", sz_events_month);
			szs += ";";
			szs += String.format("%X", sz_title_agenda);
			szs += ";";
			szs += String.format("%X", sz_events_agenda);
			szs += ";";
			szs += String.format("%X", sz_popup);
			szs += ";";

		// save it to preferences...
		SharedPreferences.Editor editor = appcontext.getSharedPreferences("config.ini", Activity.MODE_PRIVATE).edit();
		editor.putString("sizes", szs);
		editor.commit();

		return szs;
	}

    /**
     * Uses scaledDensity, which includes the user's font scale, so the result follows the same sp
     * unit that text sizes use.
     */
    float px2sp(Context appcontext, float px) { return (px / appcontext.getResources().getDisplayMetrics().scaledDensity); }
}
