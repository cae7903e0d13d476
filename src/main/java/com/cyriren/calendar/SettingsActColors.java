/*
 * Lets the user edit fourteen display colors held by a Settings object, with one tappable swatch
 * for each. onCreate loads Settings, and drawColor puts each color into its view's tag and
 * background and registers the activity as the click listener. A tap opens a color picker, and
 * confirming it replaces the tag and the background. onPause compares every tag with the matching
 * Settings field and copies differing values back. It saves through save_colors only when
 * something changed, and then raises the parent SettingsAct's isColors flag.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class SettingsActColors extends Activity implements View.OnClickListener  {
	
	/**
	 * Created in onCreate; its fields are the baseline that onPause compares against and the
	 * values it saves.
	 */
	private Settings settings=null;

    /**
     * One swatch per color field of Settings; vw holds the swatch tapped last, for the picker
     * callback.
     */
    private TextView
	vw_col_title_bg_wday_active, vw_col_title_bg_wend_active,
	vw_col_title_tx_wday_active, vw_col_title_tx_wend_active,		
	vw_col_view_bg_active, vw_col_view_times_now, vw_col_view_times_future,	
	
	vw_col_title_bg_wday_passive, vw_col_title_bg_wend_passive,
	vw_col_title_tx_wday_passive, vw_col_title_tx_wend_passive,
	vw_col_view_bg_passive, vw_col_view_times_past,
	vw_col_view_bg_clock, 
	
	vw;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.settings_colors);
		
	    settings= new Settings(this);

	    vw_col_title_bg_wday_active=drawColor( R.id.col_title_bg_wday_active, settings.col_title_bg_wday_active);
	    vw_col_title_bg_wend_active=drawColor( R.id.col_title_bg_wend_active, settings.col_title_bg_wend_active);
	    vw_col_title_tx_wday_active=drawColor( R.id.col_title_tx_wday_active, settings.col_title_tx_wday_active);
	    vw_col_title_tx_wend_active=drawColor( R.id.col_title_tx_wend_active, settings.col_title_tx_wend_active);
	    
	    vw_col_view_bg_active=drawColor( R.id.col_view_bg_active, settings.col_view_bg_active);
	    vw_col_view_times_now=drawColor( R.id.col_view_times_now, settings.col_view_times_now);
	    
	    vw_col_title_bg_wday_passive=drawColor( R.id.col_title_bg_wday_passive, settings.col_title_bg_wday_passive);
	    vw_col_title_bg_wend_passive=drawColor( R.id.col_title_bg_wend_passive, settings.col_title_bg_wend_passive);
	    vw_col_title_tx_wday_passive=drawColor( R.id.col_title_tx_wday_passive, settings.col_title_tx_wday_passive);
	    vw_col_title_tx_wend_passive=drawColor( R.id.col_title_tx_wend_passive, settings.col_title_tx_wend_passive);

	    vw_col_view_bg_passive=drawColor( R.id.col_view_bg_passive, settings.col_view_bg_passive);
	    vw_col_view_times_past=drawColor( R.id.col_view_times_past, settings.col_view_times_past);
	    
	    vw_col_view_times_future=drawColor( R.id.col_view_times_future, settings.col_view_times_future);
	    vw_col_view_bg_clock=drawColor( R.id.col_view_bg_clock, settings.col_view_bg_clock);	    
	}
	
	@Override
	public void onPause() {
		super.onPause();

		boolean isColors = false;

		int temp;
		
	    temp=settings.col_title_bg_wday_active;
	    // Java evaluates the left operand first, so temp holds the old Settings value during the
	    // comparison and the tag value right after. For example, old 0xFF000000 against tag
	    // 0xFF000000 leaves Settings untouched, while tag 0xFFFFFFFF copies that value into the
	    // field and sets isColors.
	    if (temp != (temp=(Integer)vw_col_title_bg_wday_active.getTag())) { isColors=true; settings.col_title_bg_wday_active=temp;};
		temp=settings.col_title_bg_wend_active;
		if (temp != (temp=(Integer)vw_col_title_bg_wend_active.getTag())) { isColors=true; settings.col_title_bg_wend_active=temp;};
		temp=settings.col_title_tx_wday_active;
		if (temp != (temp=(Integer)vw_col_title_tx_wday_active.getTag())) { isColors=true; settings.col_title_tx_wday_active=temp;};
		temp=settings.col_title_tx_wend_active;
		if (temp != (temp=(Integer)vw_col_title_tx_wend_active.getTag())) { isColors=true; settings.col_title_tx_wend_active=temp;};

		temp=settings.col_view_bg_active;
		if (temp != (temp=(Integer)vw_col_view_bg_active.getTag())) { isColors=true; settings.col_view_bg_active=temp;};
	    temp=settings.col_view_times_now;
	    if (temp != (temp=(Integer)vw_col_view_times_now.getTag())) { isColors=true; settings.col_view_times_now=temp;};
		
	    temp=settings.col_title_bg_wday_passive;
	    if (temp != (temp=(Integer)vw_col_title_bg_wday_passive.getTag())) { isColors=true; settings.col_title_bg_wday_passive=temp;};
		temp=settings.col_title_bg_wend_passive;
	    if (temp != (temp=(Integer)vw_col_title_bg_wend_passive.getTag())) { isColors=true; settings.col_title_bg_wend_passive=temp;};
		temp=settings.col_title_tx_wday_passive;
	    if (temp != (temp=(Integer)vw_col_title_tx_wday_passive.getTag())) { isColors=true; settings.col_title_tx_wday_passive=temp;};
		temp=settings.col_title_tx_wend_passive;
	    if (temp != (temp=(Integer)vw_col_title_tx_wend_passive.getTag())) { isColors=true; settings.col_title_tx_wend_passive=temp;};

		temp=settings.col_view_bg_passive;
	    if (temp != (temp=(Integer)vw_col_view_bg_passive.getTag())) { isColors=true; settings.col_view_bg_passive=temp;};
		temp=settings.col_view_times_past;
	    if (temp != (temp=(Integer)vw_col_view_times_past.getTag())) { isColors=true; settings.col_view_times_past=temp;};

	    temp=settings.col_view_times_future;
	    if (temp != (temp=(Integer)vw_col_view_times_future.getTag())) { isColors=true; settings.col_view_times_future=temp;};
	    temp=settings.col_view_bg_clock;
	    if (temp != (temp=(Integer)vw_col_view_bg_clock.getTag())) { isColors=true; settings.col_view_bg_clock=temp;};
		
	    // A pause with no edits writes nothing and leaves the parent's flag as it was.
	    if (isColors) settings.save_colors(this);
	    // getParent is cast to SettingsAct, so this activity must be hosted by one.
	    if (isColors) ((SettingsAct)getParent()).isColors = true;		
	}
	
	@Override
	public void onClick(View view) {
		// Looking the view up by its id again returns the tapped view only if ids are unique in
		// the layout.
		vw = (TextView) findViewById(view.getId());
		int c;
		 
		// Swatches set up by drawColor always have an Integer tag. The text branch reads a hex
		// string as a long before narrowing, so eight-digit ARGB values fit.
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
    				// Views without a tag get the color back as uppercase hex text, the same form
    				// the else branch above parses.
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
	
	/**
	 * Binds one swatch. The tag holds the color as an Integer for onPause and onClick, the
	 * background shows it, and clicks go to onClick.
	 */
	private TextView drawColor(int id,int value){
		TextView vw = (TextView) findViewById( id );
        vw.setTag(value);
        vw.setBackgroundColor(value);
        vw.setOnClickListener( this );        
        return vw;
	}		
}
