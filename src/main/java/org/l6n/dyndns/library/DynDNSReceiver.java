/*
 * Starts the update service on connectivity broadcasts and handles start/stop requests from the
 * Locale plug-in. Wi-Fi network-state and connectivity-change actions start the service only while
 * RUN_ID is 0 or more, and only if Wi-Fi is enabled or mobile data is connected. A Locale
 * fire-setting broadcast either stores -1 or increments the run id and starts the service.
 */
package org.l6n.dyndns.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public abstract class DynDNSReceiver extends BroadcastReceiver {
	private static final String TAG = "DynDNSReceiver";
	
	public abstract Class<?> getServiceClass();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive");
		Crashlytics.start(context);
		SharedPreferences pref = PreferenceManager
		.getDefaultSharedPreferences(context);

		String action = intent.getAction();
		// Read once; the Locale branch builds its new value from this number.
		int id = pref.getInt(DynDNS.RUN_ID, -1);
		Log.d(TAG, "action=" + action + " id=" + id);
		if (id >= 0 && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int state = wm.getWifiState();
			Log.d(TAG, "wifi state=" + state);
			// Checks whether the Wi-Fi radio is enabled overall, not what this particular
			// broadcast reports.
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				Log.d(TAG, "wifi enabled");
				startService(context);
			}
		}
		if (id >= 0 && ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Only the mobile data state is checked on a connectivity change.
			int state = tm.getDataState();
			Log.d(TAG, "telephone data state=" + state);
			if (state == TelephonyManager.DATA_CONNECTED) {
				Log.d(TAG, "telephone data connected");
				startService(context);
			}
		}
		if ("com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(action)) {
    		Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    		if (b == null) {
    			Log.e(TAG, "Received null BUNDLE");
    		} else {
    			String startStop = b.getString(LocaleEditActivity.LOCALE_EXTRA_START_STOP);
    			Log.d(TAG, "startStop=" + startStop);
    			// Any value other than "stop", including a missing one, is treated as start.
    			if (LocaleEditActivity.LOCALE_EXTRA_STOP.equals(startStop)) {
    				setRunId(pref, -1);
    			} else {
    				// The increment ignores the current state: -1 becomes 0 and starts running,
    				// and 3 becomes 4.
    				setRunId(pref, id + 1);
    				startService(context);
    			}
    		}
		}
	}

	private void setRunId(SharedPreferences pref, int runId) {
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt(DynDNS.RUN_ID, runId);
		// commit writes synchronously, so a service started right after reads the new run id.
		edit.commit();
	}

	private void startService(Context context) {
		try {
			context.startService(new Intent(context, getServiceClass()));
			Log.d(TAG, "Started service");
		} catch (SecurityException se) {
			Log.e(TAG, "Error starting service", se);
		}
	}
}
