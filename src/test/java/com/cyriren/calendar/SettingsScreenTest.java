/*
 * Drives SettingsAct under Robolectric the way a user would: open() builds the screen, tab()
 * starts one tab's activity by hand with the screen as its parent, the test works its controls,
 * and leave() pauses the tabs and then the screen. The outcome is read back from the config.ini
 * and config.calendars preferences and from the alarms the app schedules, found through Host.
 */
package com.cyriren.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private final Context context = Host.app();
	/**
	 * Every tab started, in order, so leave() can pause them all.
	 */
	private final List<ActivityController<Activity>> tabs = new ArrayList<ActivityController<Activity>>();
	private final SharedPreferences ini = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE);

	private ActivityController<SettingsAct> open() throws Exception {
		ActivityController<SettingsAct> screen = Robolectric.buildActivity(SettingsAct.class).setup();
		// Runs what the screen posted while it was set up.
		Host.idle();
		return screen;
	}

	/**
	 * Robolectric's TabHost keeps the tabs' specs and starts no activity: the tab's activity is
	 * started here from its spec's intent, with the SettingsAct as its parent, as
	 * LocalActivityManager does.
	 */
	private <T> T tab(ActivityController<SettingsAct> screen, String tag) throws Exception {
		Intent intent = shadowOf(shadowOf(screen.get().getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		// The cast is unchecked: the class comes from the intent's component name.
		ActivityController<Activity> child = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).create();
		// The parent makes getParent() return the screen, which ColorPickerDialog then uses as its
		// dialog context.
		shadowOf(child.get()).setParent(screen.get());
		child.start().resume().visible();
		Host.idle();
		tabs.add(child);
		return (T) child.get();
	}

	/** Leaving the screen pauses its tabs first, as ActivityGroup.onPause does. */
	private void leave(ActivityController<SettingsAct> screen) {
		for (ActivityController<Activity> child : tabs)
			child.pause();
		screen.pause();
	}

	private boolean hasTab(ActivityController<SettingsAct> screen, String tag) {
		return shadowOf(screen.get().getTabHost()).getSpecByTag(tag) != null;
	}

	private Dialog pick(TextView swatch, boolean ok) {
		swatch.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's warnaLama swatch must show the colour held in the swatch's tag.
		assertEquals(((Integer) swatch.getTag()).intValue(), ((ColorDrawable) dialog.findViewById(R.id.ColorPicker_warnaLama).getBackground()).getColor());
		// Saturation 0 and brightness 1 at the square's top left, no transparency at the bar's top.
		Host.touch(dialog.findViewById(R.id.ColorPicker_viewSatBri), 0, 0);
		// With alpha 255, saturation 0 and brightness 1, getColor() gives 0xFFFFFFFF, white,
		// whatever the hue.
		Host.touch(dialog.findViewById(R.id.ColorPicker_viewTrans), 0, 0);
		dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		return dialog;
	}

	@Test
	public void othersTabSavesSwitchesAtOnceAndPickersOnLeaving() throws Exception {
		ActivityController<SettingsAct> screen = open();
		// With no calendars stored, the About tab exists and the calendars tab does not.
		assertTrue(hasTab(screen, "Tag5") && !hasTab(screen, "Tag4"));
		SettingsActOthers others = tab(screen, "Tag1");
		((CheckBox) others.findViewById(R.id.up_wifi)).performClick();
		((CheckBox) others.findViewById(R.id.sh_ampm)).performClick();
		// Switches are written at once, before the screen is left.
		assertEquals(false, ini.getBoolean("wifi", true));
		assertEquals(true, ini.getBoolean("ampm", false));

		NumberPickerView interval = (NumberPickerView) others.findViewById(R.id.tm_minimum);
		// A touch on the right raises the minimum to 40 and rewrites the label; a touch in the
		// middle leaves it.
		Host.touch(interval, 0.9f, 0.5f);
		assertEquals("40", interval.getText().toString());
		assertEquals(String.format(context.getString(R.string.tm_minimum_autoplus), 40),
				((TextView) others.findViewById(R.id.str_tm_minimum)).getText().toString());
		Host.touch(interval, 0.5f, 0.5f);
		assertEquals("40", interval.getText().toString());
		DayOfWeekPickerView weekday = (DayOfWeekPickerView) others.findViewById(R.id.dt_staweek);
		Host.touch(weekday, 0.1f, 0.5f);
		Host.touch(weekday, 0.1f, 0.5f);
		// Two touches on the left are expected to end at 1.
		assertEquals("1", weekday.getText().toString());
		NumberPickerView vibro = (NumberPickerView) others.findViewById(R.id.so_vibro);
		Host.touch(vibro, 0.1f, 0.5f);
		assertEquals("0", vibro.getText().toString());
		vibro.setText("10");
		// From 10, a touch on the right is expected to leave 10.
		Host.touch(vibro, 0.9f, 0.5f);
		assertEquals("10", vibro.getText().toString());

		leave(screen);
		// Pickers are checked after leaving, together with one redraw alarm and a reload due in 40
		// minutes, the new minimum.
		assertEquals(40, ini.getInt("minimum", 0));
		assertEquals(1, ini.getInt("staweek", 0));
		assertEquals(10, ini.getInt("vibro", 0));
		assertEquals(1, Host.scheduled("WillRedraw").size());
		assertTrue(Host.dueIn("WillReload", 40));

		tabs.get(0).resume();
		// Back on the tab, a touch on the left lowers the minimum to 30, saved at the next pause.
		Host.touch(interval, 0.1f, 0.5f);
		tabs.get(0).pause();
		assertEquals(30, ini.getInt("minimum", 0));
	}

	@Test
	public void manualUpdateNeedsAPermittedNetworkAndTheButtonTellsTheLastUpdate() throws Exception {
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		Host.network(ConnectivityManager.TYPE_MOBILE, false);
		ActivityController<SettingsAct> screen = open();
		SettingsActOthers others = tab(screen, "Tag1");
		Button button = (Button) others.findViewById(R.id.up_manual);
		assertTrue(button.getText().toString().contains(context.getString(R.string.never)));
		// With both networks down, a manual update sets no reload alarm; with Wi-Fi up, the next
		// click sets one already due.
		button.performClick();
		assertNull(Host.alarm("WillReload"));

		Host.network(ConnectivityManager.TYPE_WIFI, true);
		button.performClick();
		assertTrue(Host.alarm("WillReload").triggerAtTime <= System.currentTimeMillis());

		// instance() reaches the shown tab, and the count, index and name are written as [1/3]
		// "Work".
		SettingsActOthers.instance().setUpdButtonText(3, 1, "Work");
		assertTrue(button.getText().toString().contains("[1/3] \"Work\""));
		ini.edit().putString("LAST", "0").commit();
		// LAST at "0" shows as the epoch in local time.
		SettingsActOthers.instance().setUpdButtonText();
		assertTrue(button.getText().toString().contains(new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault()).format(0L)));

		// After pause, stop, restart and resume, instance() still reaches the same button.
		tabs.get(0).pause().stop().restart().resume();
		SettingsActOthers.instance().setUpdButtonText(3, 2, "Work");
		assertTrue(button.getText().toString().contains("[2/3] \"Work\""));
	}

	@Test
	public void sizesTabSavesAChangedSizeAndRedraws() throws Exception {
		ActivityController<SettingsAct> screen = open();
		SettingsActSizes sizes = tab(screen, "Tag2");
		NumberPickerView title = (NumberPickerView) sizes.findViewById(R.id.sz_title_day);
		title.performClick();
		// A click on a size picker opens no dialog; only touches change it.
		assertNull(ShadowDialog.getLatestDialog());
		Host.touch(title, 0.9f, 0.5f);
		leave(screen);
		// A changed size writes the whole list and schedules one redraw.
		assertEquals("F;C;C;A;9;C;9;A;E;C;10;", ini.getString("sizes", ""));
		assertEquals(1, Host.scheduled("WillRedraw").size());
	}

	@Test
	public void unchangedSizesTabWritesNothing() throws Exception {
		ini.edit().putString("sizes", "e;c;c;a;9;c;9;a;e;c;10;").commit();
		ActivityController<SettingsAct> screen = open();
		tab(screen, "Tag2");
		leave(screen);
		// Leaving without a change keeps the stored string as it was and schedules no redraw.
		assertEquals("e;c;c;a;9;c;9;a;e;c;10;", ini.getString("sizes", ""));
		assertTrue(Host.scheduled("WillRedraw").isEmpty());
	}

	@Test
	public void colourPickedWithOkIsSavedAndCancelChangesNothing() throws Exception {
		ActivityController<SettingsAct> screen = open();
		SettingsActColors colors = tab(screen, "Tag3");
		TextView swatch = (TextView) colors.findViewById(R.id.col_view_bg_active);
		TextView other = (TextView) colors.findViewById(R.id.col_view_bg_clock);
		int clock = (Integer) other.getTag();
		// Cancel leaves the clock swatch's tag as it was; OK puts white into the active background
		// swatch's tag.
		pick(other, false);
		assertEquals(clock, ((Integer) other.getTag()).intValue());
		pick(swatch, true);
		assertEquals(0xFFFFFFFF, ((Integer) swatch.getTag()).intValue());

		leave(screen);
		// The saved colours are checked after leaving, along with one redraw.
		assertTrue(ini.getString("colors", "").startsWith("FF2952A3;FFB03030;FFFFFFFF;FFFFFFFF;FFFFFFFF;"));
		assertEquals(1, Host.scheduled("WillRedraw").size());
	}

	private static double contrast(int one, int other) {
		float a = Color.luminance(one), b = Color.luminance(other);
		// The WCAG contrast ratio of two relative luminances; 4.5 is its level for normal text.
		return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
	}

	@Test
	public void everySwatchLabelReadsOnItsOwnColourAndOnWhiteAndBlack() throws Exception {
		SettingsActColors colors = tab(open(), "Tag3");
		ViewGroup swatches = (ViewGroup) colors.findViewById(R.id.col_view_times_past).getParent();
		for (int i = 0; i < swatches.getChildCount(); i++) {
			TextView label = (TextView) swatches.getChildAt(i);
			// Only children tagged with a colour are swatches.
			if (label.getTag() == null)
				continue;
			// Either the text colour or, when the label has a shadow, its shadow colour must reach
			// 4.5 against the swatch colour, white and black.
			for (int colour : new int[] { (Integer) label.getTag(), Color.WHITE, Color.BLACK })
				assertTrue(label.getText() + " on " + Integer.toHexString(colour), Math.max(contrast(label.getCurrentTextColor(), colour),
						label.getShadowRadius() > 0 ? contrast(label.getShadowColor(), colour) : 0) >= 4.5);
		}
	}

	@Test
	public void calendarsTabWritesSwitchesAndColourBackAndAsksForReread() throws Exception {
		context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).edit()
				.putString("work", "1#O#0#1#FF336699#Work")
				.putString("holidays", "1#R#0#0#FF009900#Holidays")
				.putString("gone", "0#O#1#1#FF000000#Gone").commit();
		ActivityController<SettingsAct> screen = open();
		assertTrue(hasTab(screen, "Tag4"));
		SettingsActCalendars calendars = tab(screen, "Tag4");
		TableLayout table = (TableLayout) calendars.findViewById(R.id.settings);
		// The entry whose string starts with 0 is left out, leaving two rows.
		assertEquals(2, table.getChildCount());
		for (int i = 0; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			ViewGroup switches = (ViewGroup) row.getChildAt(0);
			MyTextView name = (MyTextView) row.getChildAt(1);
			if (name.getText().toString().contains("Work")) {
				switches.getChildAt(1).performClick();
				pick(name, true);
			} else {
				switches.getChildAt(0).performClick();
			}
		}
		leave(screen);
		SharedPreferences stored = context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE);
		// Work's switch at index 1 turned its third field from 0 to 1 and the picker made it
		// white; holidays' switch at index 0 turned its fourth field from 0 to 1.
		assertEquals("1#O#1#1#FFFFFFFF#Work", stored.getString("work", ""));
		assertEquals("1#R#0#1#FF009900#Holidays", stored.getString("holidays", ""));
		ArrayList<String> reread = Host.scheduled("WillReread").get(0).getStringArrayListExtra("calendars");
		assertEquals(1, reread.size());
		// Only holidays, whose fourth field was turned on, is asked to be read again.
		assertEquals("holidays", reread.get(0));
	}

	@Test
	public void electingAShownCalendarOnlyReappliesTheProperties() throws Exception {
		context.getSharedPreferences("config.calendars", Context.MODE_PRIVATE).edit()
				.putString("work", "1#O#0#1#FF336699#Work").commit();
		ActivityController<SettingsAct> screen = open();
		SettingsActCalendars calendars = tab(screen, "Tag4");
		ViewGroup row = (ViewGroup) ((TableLayout) calendars.findViewById(R.id.settings)).getChildAt(0);
		((ViewGroup) row.getChildAt(0)).getChildAt(1).performClick();
		leave(screen);
		// Turning on the third field of a calendar whose fourth is already on sets WillReprop and
		// no reread.
		assertTrue(Host.scheduled("WillReread").isEmpty());
		assertNotNull(Host.alarm("WillReprop"));
	}

	@Test
	public void aboutTabShowsTheVersion() throws Exception {
		ActivityController<SettingsAct> screen = open();
		About about = tab(screen, "Tag5");
		// The version string as About formats it.
		assertEquals("Version 1.4", ((TextView) about.findViewById(R.id.version)).getText().toString());
	}
}
