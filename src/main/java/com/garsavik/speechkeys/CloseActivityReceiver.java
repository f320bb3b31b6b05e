/*
 * Finishes the activity passed to its constructor whenever a broadcast reaches it, whatever the
 * intent's action or extras.
 */
package com.garsavik.speechkeys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloseActivityReceiver extends BroadcastReceiver {
	Activity activity;
	
	public CloseActivityReceiver(Activity a) {
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
