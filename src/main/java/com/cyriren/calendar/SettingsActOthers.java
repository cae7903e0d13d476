/*
 * Edits the remaining preferences: two network check boxes, an am/pm check box, three pickers and
 * a button that starts an immediate reload. The check boxes save through Settings.save_ini as soon
 * as they toggle. The picker values are compared with the loaded Settings and saved in onPause,
 * which then reloads Settings and reports changes to the parent SettingsAct through isOther and
 * tm_minimum. The button label shows the last update time read from "config.ini", or a status
 * passed in. The static instance and the button reference are set in onStart and cleared in
 * onStop, so callers of instance() reach this screen only while it is started.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gdata.data.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsActOthers extends Activity  {

	private Context context;
	private CheckBox vw_up_wifi, vw_up_gprs, vw_sh_ampm; 
	private NumberPickerView vw_tm_minimum, vw_so_vibro;
	private DayOfWeekPickerView vw_dt_staweek;
    
	/**
	 * Formats for the last-update label, such as "5 Mar, 14:07" or "5 Mar, 02:07 PM"; sh_ampm
	 * picks which one is used.
	 */
	SimpleDateFormat sdf_24 = new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
	SimpleDateFormat sdf_12 = new SimpleDateFormat("d MMM, hh:mm a", Locale.getDefault());
	
	private Settings settings=null;
	
    static final int VERSION = 14;

	public Button getUpdButton() {
		return updButton;		
	}
	
	/**
	 * Set by the am/pm toggle or by a changed picker. Nothing in this class resets it, so once
	 * true it is forwarded on every later pause.
	 */
	boolean isOther = false;
		
	@Override
	public void onStart() {
	  super.onStart();
	  mInstance = this;
	  // Looked up again here because onStop nulls it; setUpdButtonText does nothing while it is
	  // null.
	  updButton=(Button) findViewById(R.id.up_manual);
	}
	  
    @Override
    public void onStop() {
      super.onStop();
      updButton = null;
      mInstance = null;
    }
		    
	/**
	 * Null whenever the activity is stopped, so callers of instance() must check for null.
	 */
	private static SettingsActOthers mInstance;
	  
	public static SettingsActOthers instance() {
	    return mInstance;
	}
	
	private Button updButton = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
	    setContentView(R.layout.settings_others);
	    
	    context=this;
	    
	    settings= new Settings(this);	    

	    updButton=(Button) findViewById(R.id.up_manual);
	    
	    setUpdButtonText();
	    updButton.setOnClickListener(buttonListener);
	    
	    
	    TextView vw_str_tm_minimum = (TextView) findViewById( R.id.str_tm_minimum );
	    // The minimum-time picker spans 0 to 1440 in steps of 10, and the text view is handed to
	    // the picker to write into.
	    vw_tm_minimum = drawNumberPicker( R.id.tm_minimum, settings.tm_minimum, 0,1440,10);
	    vw_tm_minimum.setTextViewsToWrite(vw_str_tm_minimum);
	    
	    vw_up_wifi = drawCheckBox(R.id.up_wifi, settings.up_wifi);
	    vw_up_wifi.setOnCheckedChangeListener(wifiListener);
	    
	    vw_up_gprs = drawCheckBox(R.id.up_gprs, settings.up_gprs);
	    vw_up_gprs.setOnCheckedChangeListener(gprsListener);
	    
	    vw_sh_ampm = drawCheckBox(R.id.sh_ampm, settings.sh_ampm);
	    vw_sh_ampm.setOnCheckedChangeListener(ampmListener);
	    
	    vw_dt_staweek = drawDayOfWeekPicker( R.id.dt_staweek,settings.dt_staweek);
	    // The vibration picker spans 0 to 10 in steps of 1. Both ranges stay non-negative, which
	    // lets changedIni use -1 as its no-change result.
	    vw_so_vibro = drawNumberPicker( R.id.so_vibro,settings.so_vibro,0,10,1);
	}
    
	@Override
	public void onPause() {
		super.onPause();
		
		int temp=-1;

		// tm_minimum is also passed to the parent, while staweek and vibro only raise isOther.
		// Because the day-of-week picker goes through changedIni, DayOfWeekPickerView must be a
		// NumberPickerView subtype.
		if ((temp=changedIni(vw_tm_minimum,"minimum",settings.tm_minimum))!=-1) { isOther=true; ((SettingsAct)getParent()).tm_minimum=temp;}
		if (changedIni(vw_dt_staweek,"staweek",settings.dt_staweek)!=-1) { isOther=true; }
		if (changedIni(vw_so_vibro,"vibro",settings.so_vibro)!=-1) { isOther=true; }
		// The saved values are the ones the next pause compares with.
		settings.load_ini(this);
		
	    if (isOther) ((SettingsAct)getParent()).isOther = true;
	}
	
	private CompoundButton.OnCheckedChangeListener wifiListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The network switches are saved at once and do not set isOther.
			settings.up_wifi=isChecked;
			settings.save_ini(context, "wifi", isChecked);
		}
	};	
	
	private CompoundButton.OnCheckedChangeListener gprsListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			settings.up_gprs=isChecked;
			settings.save_ini(context, "gprs", isChecked);
		}
	};	
	
	private CompoundButton.OnCheckedChangeListener ampmListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			settings.sh_ampm=isChecked;
			settings.save_ini(context, "ampm", isChecked);
			
			// The label's time format depends on sh_ampm, so the label is rebuilt right away.
			setUpdButtonText();		
			isOther=true;
		}
	};	
	
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View vw) {
			// Nothing is scheduled when isNetworkAvailable reports no usable network under the
			// current settings.
			if (AlarmReceiver.isNetworkAvailable(context,settings)) { 
				Intent intent = new Intent(context, AlarmReceiver.class);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
				TimeZone timezone = TimeZone.getDefault();
				
				int rawOffset = timezone.getRawOffset();
				int dstSavings = timezone.getDSTSavings();
				// The offset in milliseconds is the raw offset plus the DST savings when daylight
				// time applies now. For example, a raw offset of 3600000 plus 3600000 DST gives
				// 7200000, which is passed below as 120 minutes.
				int tzOffset = rawOffset	+ (timezone.inDaylightTime(calendar.getTime()) ? 1 : 0) * dstSavings;
				
				DateTime rightnow = DateTime.now();
				rightnow.setTzShift(tzOffset / 60000);
				// The fixed request code 999 and the action "WillReload" identify a single pending
				// broadcast, and FLAG_UPDATE_CURRENT reuses it. Repeated taps therefore reschedule
				// the same alarm instead of adding more.
				PendingIntent pDownLoadIntent = PendingIntent.getBroadcast(context, 999, intent.setAction("WillReload"), PendingIntent.FLAG_UPDATE_CURRENT);
				// RTC_WAKEUP at the current time delivers the broadcast to AlarmReceiver almost at
				// once, even while the device sleeps.
				am.set(AlarmManager.RTC_WAKEUP, rightnow.getValue(), pDownLoadIntent);			
			}
		}
	};	
	
	/**
	 * With no arguments the label shows the stored last update. With arguments, values[1],
	 * values[0] and values[2] form the label, so at least three are needed: ("3", "10", "Work")
	 * gives [10/3] "Work". values is null only when a caller passes a null array, and then the raw
	 * LAST string is shown.
	 */
	public void setUpdButtonText( Object...values ) {	 
		
		if (updButton!=null) {
		    
			Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
			TimeZone timezone = TimeZone.getDefault();
			
			
			int rawOffset = timezone.getRawOffset();
			int dstSavings = timezone.getDSTSavings();
			int tzOffset = rawOffset	+ (timezone.inDaylightTime(calendar.getTime()) ? 1 : 0) * dstSavings;

			String strMess = context.getResources().getString(R.string.message);
			// LAST holds epoch milliseconds as a string; an empty value means no update has been
			// recorded.
			String strLast = context.getSharedPreferences("config.ini", Context.MODE_PRIVATE).getString("LAST", "");

			if (values!=null) {
				if(values.length>0) {													
					strLast = "["+values[1]+"/"+
							values[0]+"] \""+
							values[2]+"\"";					
				} else {
					if (strLast.equals("")) {
						strLast = context.getResources().getString(R.string.never);
					} else {
						
                        DateTime lastupdate = new DateTime(Long.parseLong(strLast));
                        lastupdate.setTzShift(tzOffset / 60000);
                        if (settings.sh_ampm) {
                        	strLast = sdf_12.format(lastupdate.getValue());
                        }else {
                        	strLast = sdf_24.format(lastupdate.getValue());
                        }
					}
				}
			}
			
			// R.string.message is a format string that receives strLast as its only argument.
			updButton.setText( context.getResources().getString(R.string.bn_manual) + 
					String.format( 
							strMess,
							strLast
							
							));
		}
	}		
  
  private CheckBox drawCheckBox(int id,boolean check){
	  CheckBox vw = (CheckBox) findViewById(id);
	  vw.setChecked(check);
	  return vw;
  }
  
  private NumberPickerView drawNumberPicker(int id,int value,int min,int max,int step){
	  NumberPickerView vw = (NumberPickerView) findViewById( id );
	  vw.setMinMax(min, max);
	  vw.setText(String.valueOf(value));
	  vw.setStep(step);
	  return vw;
  }

  private DayOfWeekPickerView drawDayOfWeekPicker(int id,int value){
	  DayOfWeekPickerView vw = (DayOfWeekPickerView) findViewById( id );
	  vw.setText(String.valueOf(value));
	  return vw;
  }
  
  /**
   * Returns the picker's new value after saving it under tag, or -1 when it equals oldval.
   * Integer.parseInt throws if the picker text is not a number.
   */
  private int changedIni(NumberPickerView vw, String tag, int oldval) {
      int newval = Integer.parseInt(vw.getText().toString());
	  if (oldval!=newval) {
		  settings.save_ini(this,tag,newval);
	  } else {
		  newval=-1;
	  }
	  
	  return newval;
  }
}
