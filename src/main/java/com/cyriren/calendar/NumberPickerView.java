/*
 * Keeps an integer in a tappable TextView: a touch-down in the left third lowers it by step and
 * one in the right third raises it, only while the result stays within the min/max bounds. Each
 * change, and the moment a companion view is attached, rewrites that companion with a sentence
 * describing the value, picked by whether it is zero and by API level.
 */
package com.cyriren.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class NumberPickerView extends TextView implements View.OnTouchListener
{
	private int old_tm = -1;
	Context context;
	
	private TextView vw2write;
	
	private int min_val;
	private int max_val;
	private int step;

	public NumberPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		
		setFocusable(true);
		setClickable(true);
		setGravity(Gravity.CENTER);

		vw2write = null;
		
		// With both bounds at 0, no tap can change the value until setMinMax is called.
		min_val = 0;
		max_val = 0;
		step = 1;
		
		this.setOnTouchListener(this);
	}

	@Override
	protected void onDraw (Canvas canvas)
	{
		super.onDraw(canvas);
		// Text size follows the view height converted to sp, less 12, and is recomputed on each
		// draw.
		this.setTextSize(pixelsToSp(getContext(), getHeight())-12);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			// reg is the touch position as 1..100 percent of width; x=30 of width 100 gives 31, a
			// decrease, and 34..66 does nothing.
			int reg = (int) event.getX()*100/getWidth()+1;
			int tm = Integer.parseInt(getText().toString());
			
			if (reg < 33)
			{
				// - step minutes
				if (tm - step >= min_val)
				{
					setText(String.valueOf(tm-step));
					onClick(vw2write, tm - step);
				}
			}
			
			if (reg > 66)
			{
				// + step minutes
				if (tm + step <= max_val)
				{
					setText(String.valueOf(tm + step));
					onClick(vw2write, tm + step);
				}
			}
		}
		
		// Returning true consumes every touch action, not only ACTION_DOWN.
		return true;
	}
	
	public void setMinMax(int min, int max)
	{
		min_val = min;
		max_val = max;
	}
	
	public int getMin()
	{
		return min_val;
	}
	
	public int getMax()
	{
		return max_val;
	}
	
	public void setStep(int step)
	{
		this.step = step;
	}

	public void setTextViewsToWrite(TextView vw)
	{
		vw2write = vw;
		// The text must already hold an integer here, or parseInt throws.
		old_tm = Integer.parseInt(getText().toString());
		onClick(vw2write, old_tm);
	}

	// meaning of selected value
	private void onClick(TextView vw, int tm)
	{
		if (vw != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				// API 14+
				if (tm  == 0)
				{
					vw.setText(context.getResources().getString(R.string.tm_minimum_autoonly));
				}
				else
				{
					vw.setText(String.format(context.getResources().getString(R.string.tm_minimum_autoplus), tm));
				}
			}
			else
			{
				// below API 14
				if (tm  == 0)
				{
					vw.setText(context.getResources().getString(R.string.tm_minimum_none));
				}
				else
				{
					vw.setText(String.format(context.getResources().getString(R.string.tm_minimum_manual), tm));
				}
			}
		}
	}


	// for onDraw
	private static float pixelsToSp(Context context, float px)
	{
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return px/scaledDensity;
	}
}
