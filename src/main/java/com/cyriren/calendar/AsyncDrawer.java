/*
 * Redraws widgets in the background from the positional parameters onReceive passes: context,
 * widget ids, event map, settings, and a Boolean. FillWidgets.update runs twice, first with false,
 * then with true. An empty id array does nothing.
 */
package com.cyriren.calendar;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.TreeMap;

public class AsyncDrawer extends AsyncTask<Object, Object,Void> {
	@Override
    protected Void doInBackground (Object... params) {  		
		Context context = (Context)params[0];
    int [] widgetsIDs = (int[])params[1];
    TreeMap<String, ArrayList<InfoEvent>> hash = (TreeMap<String, ArrayList<InfoEvent>>)params[2];
    Settings settings = (Settings)params[3];
    boolean isFullRedraw = (Boolean)params[4];
			
		if (widgetsIDs.length != 0) {
    	FillWidgets widgets = new FillWidgets(context, settings);
     	widgets.update(widgetsIDs, hash, false);
     	widgets.update(widgetsIDs, hash, true);
      }
		return null; 
	}
}
