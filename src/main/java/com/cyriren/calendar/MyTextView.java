/*
 * Adds nothing to TextView but its own type; having only the Context constructor, it is built in
 * code rather than inflated.
 */
package com.cyriren.calendar;

import android.content.Context;
import android.widget.TextView;

/**
 * The calendar name in a row of the calendars tab: it shows the calendar's colour and opens the
 * colour picker when tapped.
 */
public class MyTextView extends TextView
{
	public MyTextView(Context context)
	{
		super(context);
	}
}
