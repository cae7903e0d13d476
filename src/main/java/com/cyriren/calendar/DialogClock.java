/*
 * Full-screen, untitled activity showing an analog clock under a title from the "date" extra, with
 * background colour and text size read from Settings; it closes itself as soon as it is paused.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AnalogClock;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialogClock extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Settings settings = new Settings(this);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.clock);
		this.getWindow().setLayout (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

		LinearLayout ll = (LinearLayout)findViewById(R.id.main);
		ll.setBackgroundColor(settings.col_view_bg_clock);
		RelativeLayout rl = (RelativeLayout)findViewById(R.id.background);
		TextView tv = (TextView)findViewById(R.id.title);
		tv.setText((String)getIntent().getExtras().get("date"));
		tv.setTextSize(settings.sz_popup);
		AnalogClock ac = (AnalogClock)findViewById(R.id.analogClock);
		// Sizes and places the clock using the background layout's current right and bottom edges.
		ac.measure(rl.getRight(), rl.getBottom());
		ac.layout(0, 0, rl.getRight(), rl.getBottom());
	}

	@Override
	public void onPause() {
		// Finishing on pause means the clock is not resumed when the user comes back.
		super.onPause();
		finish();
	}
}
