/*
 * Receives broadcasts for the soundboard but takes no action on any of them.
 */
package com.telrero.dev2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
