/*
 * Inflates the about layout and writes the version string, run through the version_s format, into
 * its version view.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About tab: the app's name and version.
 */
public class About extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set first, since findViewById looks only inside it.
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.version)).setText(String.format(getResources().getString(R.string.version_s), getResources().getString(R.string.version)));
	}
}
