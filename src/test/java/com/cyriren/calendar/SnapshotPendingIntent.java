/*
 * Replaces PendingIntent.getBroadcast for tests that load this shadow, passing every argument
 * straight to ShadowPendingIntent except the intent, which is copied first.
 */
package com.cyriren.calendar;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Android keeps a copy of the intent a PendingIntent is made from; Robolectric keeps the caller's
 * object, so a change made to it afterwards (FillWidgets reuses one intent for a widget's title
 * and arrows) would change the earlier PendingIntents too. This takes the copy Android takes.
 */
@Implements(PendingIntent.class)
public class SnapshotPendingIntent extends ShadowPendingIntent {
	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		// The Intent copy constructor duplicates action, data, component and extras, so a later
		// edit to the caller's intent leaves this PendingIntent unchanged.
		return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
	}
}
