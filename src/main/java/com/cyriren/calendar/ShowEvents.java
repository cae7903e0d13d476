/*
 * Takes a Context, widget id, widget name and date, hands them through publishProgress so
 * onProgressUpdate runs on the UI thread, and there starts DialogClock for the "clock" widget or
 * DialogEvents for any other, always passing the date.
 */
package com.cyriren.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public class ShowEvents extends AsyncTask<Object, Object, Void>
{
	Context context;
	//---------------------------------------------------------------------------------------------
	@Override
	protected Void doInBackground(Object... params)
	{
		// Saved in a field because onProgressUpdate, which runs later, needs it to build and start
		// the intent.
		context = (Context)params[0];
		int widgetID = (Integer)params[1];
		String widget = (String)params[2];
		String date = (String)params[3];
		publishProgress(widgetID, widget, date);	
	    return null;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onProgressUpdate(Object... values)
	{
	    super.onProgressUpdate(values);
	    int widgetID = (Integer)values[0];
	    String widget = (String)values[1];
	    String date = (String)values[2];
	    Intent intent;
	    if ( widget.equals("clock") )
	    	intent = new Intent(context, DialogClock.class);
	    else
	    {
	    	intent = new Intent(context, DialogEvents.class);
	    	intent.putExtra("widgetID", widgetID );
	    	intent.putExtra("widget", widget );
	    }
	    intent.putExtra("date", date );
	    // NEW_TASK is required because the context may not be an Activity.
	    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
	    context.startActivity(intent);
	}
	//---------------------------------------------------------------------------------------------
}
