// Plain stand-in for the app's analytics service, which is not in this code and can't be had
// here: it writes each event to the log.
package com.fenvavio.NourMarMusic;

import android.util.Log;

public final class EventTracker
{
	public static void track(String category, String action, String label)
	{
		Log.i("EventTracker", category + ": " + action + (label != null ? " (" + label + ")" : ""));
	}
}
