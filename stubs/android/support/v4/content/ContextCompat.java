// Stand-in for the support library's ContextCompat (not served in this form): the one member
// that the app calls, handing on to Context.startForegroundService.
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat
{
	public static ComponentName startForegroundService(Context context, Intent intent)
	{
		return context.startForegroundService(intent);
	}
}
