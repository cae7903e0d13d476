/*
 * Shows one table row for each stored calendar entry whose first field is not "0", with two check
 * boxes and a colored name label, and writes edited flags and colors back to the
 * "config.calendars" preferences when the screen pauses. onCreate reads every preference into the
 * static conf map and gives each shown entry's three views consecutive ids starting at 1. onPause
 * walks conf again and finds those views by the same ids, so both loops must see the entries in
 * the same order. Tapping a name opens a color picker whose result goes into the label's tag.
 * Changes reach the parent SettingsAct through its calendars list and isProp flag.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

public class SettingsActCalendars extends Activity implements View.OnClickListener  {

    private TextView  vw;
	/**
	 * Holds all calendar preferences as read in onCreate; onPause walks it again to rebuild the
	 * same id sequence.
	 */
	static Map<String, String> conf = null;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_calendars);
	    
	    Settings settings= new Settings(this);

	    TableLayout tableLayout = (TableLayout) findViewById(R.id.settings);
	    
	    int id=0;

	    SharedPreferences prefs = getSharedPreferences("config.calendars", MODE_PRIVATE);
	    conf = (Map<String, String>)prefs.getAll();
		TableRow tableRow; CheckBox selected; CheckBox elected; MyTextView name;
        for(Map.Entry<String, String> entry : conf.entrySet()) {
	        // Each value has six '#'-separated fields: [0] "0" hides the entry, [1] is copied
	        // unchanged, [2] drives the elected box, [3] the selected box, [4] is the color in hex
	        // and [5] the name; the limit of 6 keeps any '#' inside the name.
	        String[] calArr = entry.getValue().split("#",6);
	        
	        if (!calArr[0].equals("0")) {	        	
				selected = new CheckBox(this);		        
				selected.setId(++id);
				if(calArr[3].equals("0")) {
					selected.setChecked(false);
				} else {
					selected.setChecked(true);
				}
				
		        elected = new CheckBox(this);       
		        elected.setId(++id);
				if(calArr[2].equals("0")) {
					elected.setChecked(false);
				} else {
					elected.setChecked(true);
				}
				
		        name = new MyTextView(this);
		        name.setId(++id);
		        name.setText("  \""+calArr[5]+"\"");
		        name.setOnClickListener(this);
		        name.setTextColor(settings.col_view_bg_active);
		        // Parsing as a long and then narrowing lets eight-digit ARGB values above
		        // Integer.MAX_VALUE through: "FF3366CC" gives 4281558732 and then the int
		        // -13408564. The tag keeps the same int for onPause.
		        name.setBackgroundColor((int)Long.parseLong(calArr[4],16));
		        name.setTag((int)Long.parseLong(calArr[4],16));
		        
		        tableRow = new TableRow(this);
		        
		        LinearLayout linearLayout = new LinearLayout(this);
				linearLayout.addView(selected);
				linearLayout.addView(elected);
				linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		        tableRow.addView(linearLayout);
		        tableRow.addView(name);
		        tableRow.setGravity(Gravity.CENTER_VERTICAL);
		        
		        // Inserting at index 0 shows the rows in reverse iteration order, but the ids
		        // still follow iteration order.
		        tableLayout.addView(tableRow,0); 
	        }
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		boolean isProp = false;
		int id=0;
	    ((SettingsAct)getParent()).calendars = new ArrayList<String>() ;

	    SharedPreferences sp = getSharedPreferences("config.calendars", MODE_PRIVATE);
	    SharedPreferences.Editor e = sp.edit();
	    
		CheckBox selected; CheckBox elected; MyTextView name;
        for(Map.Entry<String, String> entry : conf.entrySet()) {
        
        	String[] calArr = entry.getValue().split("#",6);
        
        	if (!calArr[0].equals("0")) {
		        // Ids are taken in the same order as in onCreate: selected, then elected, then
		        // name.
		        selected = (CheckBox) findViewById(++id);
		        elected = (CheckBox) findViewById(++id);
		        name = (MyTextView) findViewById(++id);
		        
		        String selected_new, elected_new, color_new, key;
		        
				if(selected.isChecked()) {
					selected_new="1";
				} else {
					selected_new="0";
				}
				
				if(elected.isChecked()) {
					elected_new="1";
				} else {
					elected_new="0";
				}
				
				// %X on a negative Integer prints its two's-complement bits, so -13408564 becomes
				// "FF3366CC" again and the stored format round-trips.
				color_new=String.format("%X",name.getTag());
				
		        String newprop=calArr[0]+"#"+calArr[1]+"#"+elected_new+"#"+selected_new+"#"+color_new+"#"+calArr[5];
		        key=entry.getKey();
		        String oldprop = sp.getString(key, "");
		        String[] oldArr = oldprop.split("#",6);
		        // Only entries that differ are written. With stored flags of "0" or "1", the key
		        // is added to the parent's list exactly when neither flag was "1" before and at
		        // least one is "1" now.
		        if (!oldprop.equals(newprop)) {
		        	// check add|del
		        	
		        	if ((!oldArr[2].equals(elected_new) && elected_new.equals("1") && !oldArr[3].equals("1")) || (!oldArr[3].equals(selected_new) && selected_new.equals("1") && !oldArr[2].equals("1"))) ((SettingsAct)getParent()).calendars.add(key);
		        	
		        	e.putString(key, newprop);
		        	isProp = true;
		        }
        	}
		}
        
        if (isProp) {
        	// commit writes synchronously and runs only when at least one entry changed.
        	e.commit();
        	((SettingsAct)getParent()).isProp = true; 
        }
	}	

	@Override
	public void onClick(View view) {
	    // The view is kept in a field so that the picker callback below updates the label that was
	    // tapped.
	    vw = (TextView) findViewById(view.getId());
		int c;
 
		// Name labels built in onCreate carry an Integer tag, so they take this branch; a view
		// without a tag must hold its color as hex text.
		if (vw.getTag()!=null) {
			c = (Integer)vw.getTag();
		} else {
			c = (int)Long.parseLong(vw.getText().toString(),16);
		}
		
        ColorPickerDialog dialog = new ColorPickerDialog(this, c, new ColorPickerDialog.OnColorPickerListener() {
            @Override
            public void onOk(ColorPickerDialog dialog, int color) {
    			if (vw.getTag()!=null) {
    				vw.setTag(color);
    		        vw.setBackgroundColor(color);
    			} else {
    				vw.setText(String.format("%X", color));
    		        vw.setBackgroundColor(color);
    			}            	
            }
 
            @Override
            public void onCancel(ColorPickerDialog dialog) {
            }
        });
 
        dialog.show();	
	}	
}
