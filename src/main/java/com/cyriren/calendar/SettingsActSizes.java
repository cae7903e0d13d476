/*
 * Builds a font-size settings page from its layout, loads a Settings object, and fills eleven
 * NumberPickerView controls with the stored sizes through drawNumberPicker, each with a min and
 * max. When the page pauses, onPause reads every picker back into the same Settings fields, saves
 * them only if one changed, and then flags the parent SettingsAct. onClick is a separate path: it
 * opens a ColorPickerDialog for the tapped TextView and writes the chosen colour back into that
 * view.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Settings screen for font sizes. Each picker shows a stored size, and changed values are written
 * back when the screen pauses. The pickers take no clicks: onClick's colour picker is not for sizes.
 */
public class SettingsActSizes extends Activity implements View.OnClickListener
{
	//---------------------------------------------------------------------------------------------
	private TextView vw;
	/**
	 * Created once in onCreate and kept for onPause, which compares each picker against these
	 * in-memory values.
	 */
	private Settings settings = null;
	private NumberPickerView vw_sz_title_day;
	private NumberPickerView vw_sz_events_day;
	private NumberPickerView vw_sz_title_week_upr;
	private NumberPickerView vw_sz_title_week_day;
	private NumberPickerView vw_sz_events_week;
	private NumberPickerView vw_sz_title_month_upr;
	private NumberPickerView vw_sz_title_month_day;
	private NumberPickerView vw_sz_events_month;
	private NumberPickerView vw_sz_title_agenda;
	private NumberPickerView vw_sz_events_agenda;
	private NumberPickerView vw_sz_popup;
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The layout must be set before drawNumberPicker runs, since findViewById looks the
		// pickers up in it.
		setContentView(R.layout.settings_sizes);
    	
		settings = new Settings(this);

		// Day, week, month and agenda sizes all share the range 5 to 25; only the popup size below
		// allows up to 40.
		vw_sz_title_day = drawNumberPicker( R.id.sz_title_day, settings.sz_title_day, 5, 25 );
		vw_sz_events_day = drawNumberPicker( R.id.sz_events_day, settings.sz_events_day, 5, 25 );

		vw_sz_title_week_upr = drawNumberPicker( R.id.sz_title_week_upr, settings.sz_title_week_upr, 5, 25 );
		vw_sz_title_week_day = drawNumberPicker( R.id.sz_title_week_day, settings.sz_title_week_day, 5, 25 );
		vw_sz_events_week = drawNumberPicker( R.id.sz_events_week, settings.sz_events_week, 5, 25 );

		vw_sz_title_month_upr = drawNumberPicker( R.id.sz_title_month_upr, settings.sz_title_month_upr, 5, 25 );
		vw_sz_title_month_day = drawNumberPicker( R.id.sz_title_month_day, settings.sz_title_month_day, 5, 25 );
		vw_sz_events_month = drawNumberPicker( R.id.sz_events_month, settings.sz_events_month, 5, 25 );
		
		vw_sz_title_agenda = drawNumberPicker( R.id.sz_title_agenda, settings.sz_title_agenda, 5, 25 );
		vw_sz_events_agenda = drawNumberPicker( R.id.sz_events_agenda, settings.sz_events_agenda, 5, 25 );

		vw_sz_popup = drawNumberPicker( R.id.sz_popup, settings.sz_popup, 5, 40 );
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();

		// oldSize keeps the old value of each field, so isSizes becomes true only if at least one
		// size really differs.
		int oldSize;
		boolean isSizes = false;
		
		oldSize = settings.sz_title_day;
		// Each picker's text must parse as a decimal integer; parseInt throws
		// NumberFormatException otherwise, which would stop onPause partway through.
		settings.sz_title_day = Integer.parseInt(vw_sz_title_day.getText().toString());
		if ( oldSize != settings.sz_title_day ) isSizes = true;
		
		oldSize = settings.sz_events_day;
		settings.sz_events_day = Integer.parseInt(vw_sz_events_day.getText().toString());
		if ( oldSize != settings.sz_events_day ) isSizes = true;
		
		oldSize = settings.sz_title_week_upr;
		settings.sz_title_week_upr = Integer.parseInt(vw_sz_title_week_upr.getText().toString());
		if ( oldSize != settings.sz_title_week_upr ) isSizes = true;
		
		oldSize = settings.sz_title_week_day;
		settings.sz_title_week_day = Integer.parseInt(vw_sz_title_week_day.getText().toString());
		if ( oldSize != settings.sz_title_week_day ) isSizes = true;
		
		oldSize = settings.sz_events_week;
		settings.sz_events_week = Integer.parseInt(vw_sz_events_week.getText().toString());
		if ( oldSize != settings.sz_events_week ) isSizes = true;
		
		oldSize = settings.sz_title_month_upr;
		settings.sz_title_month_upr = Integer.parseInt(vw_sz_title_month_upr.getText().toString());
		if ( oldSize != settings.sz_title_month_upr ) isSizes = true;

		oldSize = settings.sz_title_month_day;
		settings.sz_title_month_day = Integer.parseInt(vw_sz_title_month_day.getText().toString());
		if ( oldSize != settings.sz_title_month_day ) isSizes = true;

		oldSize = settings.sz_events_month;
		settings.sz_events_month = Integer.parseInt(vw_sz_events_month.getText().toString());
		if ( oldSize != settings.sz_events_month ) isSizes = true;
		
		oldSize = settings.sz_title_agenda;
		settings.sz_title_agenda = Integer.parseInt(vw_sz_title_agenda.getText().toString());
		if ( oldSize != settings.sz_title_agenda ) isSizes = true;

		oldSize = settings.sz_events_agenda;
		settings.sz_events_agenda = Integer.parseInt(vw_sz_events_agenda.getText().toString());
		if ( oldSize != settings.sz_events_agenda ) isSizes = true;

		oldSize = settings.sz_popup;
		settings.sz_popup = Integer.parseInt(vw_sz_popup.getText().toString());
		if ( oldSize != settings.sz_popup ) isSizes = true;

		// Settings is written only when a value changed, so pausing an untouched page does no
		// save.
		if ( isSizes ) settings.save_sizes( this );
		
		// getParent must be a SettingsAct, so this page has to run embedded in it; the flag is
		// only ever set to true here.
		if ( isSizes ) ((SettingsAct) getParent()).isSizes = true;
	}
	//---------------------------------------------------------------------------------------------
	@Override
	public void onClick( View view )
	{
		int color;
		
		// Kept in the field vw rather than a local because the dialog listener below reads it
		// after this method returns.
		vw = (TextView) findViewById( view.getId() );

		// A non-null tag means the colour is held as an Integer tag; otherwise it is held in the
		// view's text as hex.
		if ( vw.getTag() != null ) 
		{
			color = (Integer) vw.getTag();
		}
		else
		{
			// Parsed as a long then narrowed, since eight hex digits can exceed int: "FF0000FF"
			// gives 4278190335, which casts to -16776961.
			color = (int)Long.parseLong(vw.getText().toString(),16);
		}
		
		ColorPickerDialog dialog = new ColorPickerDialog(this, color, new ColorPickerDialog.OnColorPickerListener()
	    {
	        @Override
	    	public void onOk( ColorPickerDialog dialog, int color )
	        {
	    		// The chosen colour is stored the same way it was read, as tag or as text, and the
	    		// background is repainted either way.
	    		if ( vw.getTag() != null ) 
	    		{
	    			vw.setTag(color);
		            vw.setBackgroundColor(color);
	    		}
	    		else
	    		{
	    			// %X prints the int's two's-complement bits, so -16776961 becomes "FF0000FF"
	    			// again, matching the parse above.
	    			vw.setText( String.format("%X",color) );
		            vw.setBackgroundColor(color);
	    		}
	        }
	
	        @Override
	        public void onCancel(ColorPickerDialog dialog)
	        {
	                // cancel was selected by the user
	        }
	    });
		
	    dialog.show();
	}
	//---------------------------------------------------------------------------------------------
	private NumberPickerView drawNumberPicker( int vid_vw, int sz, int sz_min, int sz_max )
	{
		NumberPickerView vw_sz;

		// The id must name a NumberPickerView in settings_sizes or the cast fails; bounds are set
		// before the text, and the picker is returned so onPause can read it.
		vw_sz = (NumberPickerView) findViewById( vid_vw );
		vw_sz.setMinMax( sz_min, sz_max );
		vw_sz.setText( String.valueOf( sz ) );

		return vw_sz;
	}
	//---------------------------------------------------------------------------------------------
}
