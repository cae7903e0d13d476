/*
 * Checks how Settings fills its colours, sizes and flags from the "config.ini" preferences. On a
 * fresh install it takes the resource defaults and writes them back as semicolon-separated
 * strings. Stored strings override the defaults one position at a time, and save_ini persists a
 * single key that a new Settings reads. Each test builds Settings only after preparing the
 * preferences, because construction is where they are read.
 */
package com.cyriren.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void freshInstallTakesResourceDefaultsAndStoresThem() {
		Settings settings = new Settings(context);
		assertEquals(context.getResources().getColor(R.color.title_bg_wday_active), settings.col_title_bg_wday_active);
		assertEquals(14, settings.sz_title_day);
		assertEquals(16, settings.sz_popup);
		SharedPreferences ini = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE);
		// The colours are hex ARGB values in a fixed order. The next test shows that the first is
		// col_title_bg_wday_active by overriding it.
		assertEquals("FF2952A3;FFB03030;FFFFFFFF;FFFFFFFF;E0202830;FF30D040;FF405070;FF704848;FFC8C8C8;FFE8C8C8;A0000000;FF808080;FFF0F0F0;80000000;FF808080;",
				ini.getString("colors", ""));
		// The sizes are hex too: the leading E is the 14 of sz_title_day and the trailing 10 is
		// the 16 of sz_popup.
		assertEquals("E;C;C;A;9;C;9;A;E;C;10;", ini.getString("sizes", ""));
	}

	@Test
	public void storedStringsWinOverDefaultsAndBadEntriesKeepTheirDefault() {
		// Only the first colour and the first size are usable here; "xyz" and the empty second
		// size must fall back to their own defaults without spoiling the rest.
		context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).edit()
				.putString("colors", "FF000001;xyz;").putString("sizes", "7;;").commit();
		Settings settings = new Settings(context);
		assertEquals(0xFF000001, settings.col_title_bg_wday_active);
		assertEquals(context.getResources().getColor(R.color.title_bg_wend_active), settings.col_title_bg_wend_active);
		assertEquals(7, settings.sz_title_day);
		assertEquals(12, settings.sz_events_day);
		// Nothing is written back over what was stored.
		assertEquals("7;;", context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("sizes", ""));
	}

	@Test
	public void iniFlagsHaveDefaultsAndSaveOneKey() {
		Settings settings = new Settings(context);
		assertEquals(30, settings.tm_minimum);
		assertEquals(2, settings.dt_staweek);
		settings.save_ini(context, "minimum", 60);
		settings.save_ini(context, "wifi", false);
		// The first instance keeps the values it read at construction, so a second one is needed
		// to see what save_ini wrote.
		Settings again = new Settings(context);
		assertEquals(60, again.tm_minimum);
		assertNotEquals(settings.up_wifi, again.up_wifi);
	}
}
