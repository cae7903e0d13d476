/*
 * Builds an AlertDialog around the colorpicker layout and keeps the colour being edited as an HSV
 * triple plus a separate alpha. Each touch listener turns the finger's place into a share from 0
 * to 1 through part(), writes its piece of that state, and calls update() to repaint the square,
 * the transparency bar and the warnaBaru swatch. getColor() joins hsv and alpha into one ARGB int,
 * which OK hands to the listener; the cancel button and a cancelled dialog both reach onCancel.
 */
package com.cyriren.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks an ARGB colour: a touch on the hue bar sets the hue, on the square the saturation (left to
 * right) and brightness (top to bottom), on the transparency bar the alpha. The old colour stands
 * beside the new one. OK hands the new colour to onOk; cancel, or leaving the dialog, calls
 * onCancel.
 */
public class ColorPickerDialog
{
	public interface OnColorPickerListener
	{
		void onOk(ColorPickerDialog dialog, int color);
		void onCancel(ColorPickerDialog dialog);
	}

	private final AlertDialog dialog;
	private final float[] hsv = new float[3];
	private int alpha;
	private final View viewSatBri, viewTrans, warnaBaru;

	public ColorPickerDialog(Context context, int color, final OnColorPickerListener listener)
	{
		// A tab's activity has no window of its own to show a dialog on: its host's is used.
		if (context instanceof Activity && ((Activity) context).getParent() != null)
			context = ((Activity) context).getParent();
		// Alpha is taken out first because the HSV triple carries none.
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);

		View view = LayoutInflater.from(context).inflate(R.layout.colorpicker, null);
		View viewHue = view.findViewById(R.id.ColorPicker_viewHue);
		viewSatBri = view.findViewById(R.id.ColorPicker_viewSatBri);
		viewTrans = view.findViewById(R.id.ColorPicker_viewTrans);
		warnaBaru = view.findViewById(R.id.ColorPicker_warnaBaru);
		// The warnaLama swatch is painted once with the starting colour and is not touched again
		// in this class.
		view.findViewById(R.id.ColorPicker_warnaLama).setBackgroundColor(color);

		// The hue bar runs from 0 at the top to 360 at the bottom.
		int[] hues = new int[7];
		// Seven stops at 0, 60, … 360 degrees spread evenly down the bar, so the colour shown at a
		// height matches the hue the touch listener gives there.
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { 60f * i, 1f, 1f });
		viewHue.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, hues));

		viewHue.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Capped at 359.9 so a touch at or past the bottom edge keeps the hue below 360;
				// halfway down a 200-pixel bar gives 180.
				hsv[0] = Math.min(359.9f, 360f * part(event.getY(), v.getHeight()));
				update();
				return true;
			}
		});
		viewSatBri.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hsv[1] = part(event.getX(), v.getWidth());
				// Brightness is inverted: the top edge gives 1 and the bottom 0, matching the
				// black gradient that darkens downwards.
				hsv[2] = 1f - part(event.getY(), v.getHeight());
				update();
				return true;
			}
		});
		viewTrans.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The top is opaque and the bottom clear; a touch halfway gives round(127.5) =
				// 128.
				alpha = Math.round(255 * (1f - part(event.getY(), v.getHeight())));
				update();
				return true;
			}
		});
		// Paints the starting state before the dialog is first shown.
		update();

		dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					listener.onOk(ColorPickerDialog.this, getColor());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int which) {
					listener.onCancel(ColorPickerDialog.this);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface d) {
					listener.onCancel(ColorPickerDialog.this);
				}
			})
			.create();
	}

	public void show()
	{
		dialog.show();
	}

	private int getColor()
	{
		// HSVToColor returns an opaque colour, so its alpha byte is masked off and replaced; alpha
		// 128 with white gives 0x80FFFFFF.
		return (alpha << 24) | (Color.HSVToColor(hsv) & 0xFFFFFF);
	}

	/**
	 * Where a touch lies along a view, from 0 to 1.
	 */
	private static float part(float pos, int size)
	{
		// Dividing by at least 1 keeps a view with no size yet from giving NaN or infinity, and
		// the clamp holds touches dragged past the edges; 150 of 300 gives 0.5.
		return Math.min(1f, Math.max(0f, pos / Math.max(1, size)));
	}

	/**
	 * Repaints the square in the current hue, the transparency bar in the current colour and the
	 * new colour's swatch.
	 */
	private void update()
	{
		int opaque = Color.HSVToColor(hsv);
		// Three layers: the pure hue, white fading to clear from left to right for saturation, and
		// clear fading to black downwards for brightness.
		viewSatBri.setBackgroundDrawable(new LayerDrawable(new Drawable[] {
			new ColorDrawable(Color.HSVToColor(new float[] { hsv[0], 1f, 1f })),
			new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xFFFFFFFF, 0x00FFFFFF }),
			new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0xFF000000 }) }));
		// The bar runs from the current colour fully opaque at the top to the same RGB with alpha
		// 0 at the bottom.
		viewTrans.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { opaque, opaque & 0xFFFFFF }));
		warnaBaru.setBackgroundColor(getColor());
	}
}
