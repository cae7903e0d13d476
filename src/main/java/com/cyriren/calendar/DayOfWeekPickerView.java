/*
 * Shows the inherited number picker's values 1 to 7 as localized short day names, while callers
 * still read numbers back. The name table is built once from the current locale, starting at
 * Sunday. Drawing swaps a numeric label for its name, getText maps a name back to its number, and
 * taps on the left or right third of the view step the value down or up.
 */
package com.cyriren.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DayOfWeekPickerView extends NumberPickerView implements View.OnTouchListener 
{
	private final SimpleDateFormat sdf_day = new SimpleDateFormat("EE", Locale.getDefault());
	/**
	 * Index 0 holds Sunday's short name, so day number n is stored at n-1.
	 */
	private String week[] = { "", "", "", "", "", "", "" };

	public DayOfWeekPickerView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		setMinMax(1, 7);
		Calendar day = GregorianCalendar.getInstance(Locale.getDefault());
		day.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		for (int i = 0; i < 7; i++) {
			week[i] = sdf_day.format(day.getTime());
			day.add(Calendar.DATE, 1);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int dow = 0;
		for (int i = 0; i < 7; i++)
			if (week[i].equals(super.getText()))
				dow = i+1;
		if (dow == 0) { // for number
			dow = Integer.parseInt(this.getText().toString());
			if (dow != 0)
				super.setText(week[dow-1]);
		}
	}

	@Override
	public CharSequence getText() {
		int dow = 0;
		for (int i = 0; i < 7; i++)
			if (week[i].equals(super.getText())) {
				dow = i+1;
				break;
			}
		if (dow == 0)
			dow = Integer.parseInt(super.getText().toString());
		return String.valueOf(dow);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// This gives the touch position as a percent of the width plus one: x 50 on a
			// 200-pixel view gives 26, below 33, so the value steps down.
			int touchX = (int)event.getX() * 100 / this.getWidth() + 1;
			int dow = Integer.parseInt(this.getText().toString());
			if (touchX < 33 && dow > this.getMin())
				this.setText(String.valueOf(dow-1));
			if (touchX > 66 && dow < this.getMax())
				this.setText(String.valueOf(dow+1));
		}
		return true;
	}
}
