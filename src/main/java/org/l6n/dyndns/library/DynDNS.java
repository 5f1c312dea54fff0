/*
 * Main screen of the updater. It shows status values stored in the default shared preferences and
 * lets the user start or stop updating and switch the public-IP and Wi-Fi options. Clicks write
 * preferences and start the service class the subclass supplies. Between onResume and onPause the
 * screen listens for preference changes and redraws through showStatus. The RUN_ID integer is the
 * on/off switch shared with the receiver: -1 means stopped, 0 or more means running.
 */
package org.l6n.dyndns.library;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

public abstract class DynDNS extends Activity implements
		View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	public static final String PREFERENCE_HOSTNAME = "preference_hostname";
	public static final String PREFERENCE_USERNAME = "preference_username";
	public static final String PREFERENCE_PASSWORD = "preference_password";
	public static final String PREFERENCE_DOMAIN = "preference_domain";
	static final String PREFERENCE_WIFI = "preference_wifi";
	static final String PREFERENCE_PUBLIC_IP = "preference_public_ip";
	
	static final int MSG_RUN_THREAD = 1;

	static final int NOTIFICATION_ERROR = 1;
	
	private static final String TAG = "DynDNS";
	/**
	 * Integer preference read by this screen and the receiver; negative means stopped,
	 * non-negative means running.
	 */
	public static final String RUN_ID = "run_id";
	
	static final String STATUS_MESSAGE = "message";

	static final String STATUS_LAST_SUCCESSFUL_IP = "last_successful_ip";
	
	static final String STATUS_IP_PUBLIC_VALUE = "ip_public_value";
	static final String STATUS_IP_PUBLIC_DATE = "ip_public_date";

	static final String STATUS_IP_DETECTED_VALUE = "ip_detected_value";
	static final String STATUS_IP_DETECTED_DATE = "ip_detected_date";

	public static final String STATUS_IPV6_DETECTED_VALUE = "ipv6_detected_value";
	public static final String STATUS_IPV6_DETECTED_DATE = "ipv6_detected_date";

	static final String STATUS_IP_REPORTED_VALUE = "ip_reported_value";
	static final String STATUS_IP_REPORTED_DATE = "ip_reported_date";

	static final String STATUS_LAST_RESPONSE_VALUE = "last_response_value";
	static final String STATUS_LAST_RESPONSE_DATE = "last_response_date";
	
	/* Mapping of status preference keys to the views displaying them */
	static final Map<String, Integer> _statusMap = new HashMap<String, Integer>();
	private SharedPreferences mPref;
	private Button mSettingsButton;
	private ToggleButton mStartToggle;
	private ToggleButton mPublicIpToggle;
	private ToggleButton mWifiToggle;
	private Button mAboutButton;

	static {
		// showStatus writes each key's string verbatim into its TextView, so a new status needs an
		// entry here and a view with that id in the main layout.
		_statusMap.put(STATUS_IP_DETECTED_VALUE, R.id.ip_detected_value);
		_statusMap.put(STATUS_IP_DETECTED_DATE, R.id.ip_detected_date);
		_statusMap.put(STATUS_IPV6_DETECTED_VALUE, R.id.ipv6_detected_value);
		_statusMap.put(STATUS_IPV6_DETECTED_DATE, R.id.ipv6_detected_date);
		_statusMap.put(STATUS_IP_PUBLIC_VALUE, R.id.ip_public_value);
		_statusMap.put(STATUS_IP_PUBLIC_DATE, R.id.ip_public_date);
		_statusMap.put(STATUS_IP_REPORTED_VALUE, R.id.ip_reported_value);
		_statusMap.put(STATUS_IP_REPORTED_DATE, R.id.ip_reported_date);
		_statusMap.put(STATUS_LAST_RESPONSE_VALUE, R.id.last_response_value);
		_statusMap.put(STATUS_LAST_RESPONSE_DATE, R.id.last_response_date);
		_statusMap.put(STATUS_MESSAGE, R.id.message);
	}
	
	public abstract Class<?> getServiceClass();
	public abstract Class<?> getSettingsActivityClass();
	public abstract Class<?> getAboutActivityClass();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.main);
		// Uses the default preference store, the same one DynDNSReceiver reads and writes.
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mStartToggle = (ToggleButton) findViewById(R.id.start_toggle);
		mStartToggle.setOnClickListener(this);
		mPublicIpToggle = (ToggleButton) findViewById(R.id.public_ip_toggle);
		mPublicIpToggle.setOnClickListener(this);
		mWifiToggle = (ToggleButton) findViewById(R.id.wifi_toggle);
		mWifiToggle.setOnClickListener(this);
		mSettingsButton = (Button) findViewById(R.id.settings_button);
		mSettingsButton.setOnClickListener(this);
		mAboutButton = (Button) findViewById(R.id.about_button);
		mAboutButton.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		Log.v(TAG, "onResume");
		super.onResume();
		// Changes made while paused are not delivered, so showStatus right after registering
		// catches the screen up.
		mPref.registerOnSharedPreferenceChangeListener(this);
		
		showStatus();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		super.onPause();
		// Stops redraws while the activity is not in front.
		mPref.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
	}
	
	/* (non-Javadoc)
	 * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Every changed key redraws the whole screen, including keys that are not in _statusMap.
		showStatus();
	}

	private void startService() {
		try {
			startService(new Intent(this, getServiceClass()));
		} catch (SecurityException se) {
			Log.e(TAG, "Error starting service", se);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		// These are separate ifs rather than else-if, but a view equals at most one button, so
		// only one branch runs.
		if (view == mSettingsButton) {
			Log.d(TAG, "onClick settings");
			startActivity(new Intent(this, getSettingsActivityClass()));
		}
		if (view == mAboutButton) {
			Log.d(TAG, "onClick about");
			startActivity(new Intent(this, getAboutActivityClass()));
		}
		if (view == mStartToggle) {
			Log.d(TAG, "onClick start");
			if (mStartToggle.isChecked()) {
				// Both preferences are committed before the service is started, so it reads run id
				// 0 and no last successful IP.
				setStarted(true);
				resetLastIp();
				startService();
			} else {
				setStarted(false);
			}
			showStatus();
		}
		if (view == mPublicIpToggle) {
			Log.d(TAG, "onClick public");
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean(PREFERENCE_PUBLIC_IP, mPublicIpToggle.isChecked());
			edit.commit();
			// The service is started on an option change whether or not the run id marks it as
			// running.
			startService();
			showStatus();
		}
		if (view == mWifiToggle) {
			Log.d(TAG, "onClick wifi");
			SharedPreferences.Editor edit = mPref.edit();
			edit.putBoolean(PREFERENCE_WIFI, mWifiToggle.isChecked());
			edit.commit();
			startService();
			showStatus();
		}
	}

	private void setStarted(boolean newStarted) {
		SharedPreferences.Editor edit = mPref.edit();
		// true stores 0 and false stores -1, so starting from this screen resets any count the
		// receiver raised back to 0.
		edit.putInt(RUN_ID, (newStarted) ? 0 : -1);
		edit.commit();
		showStatus();
	}
	
	private void resetLastIp() {
		SharedPreferences.Editor edit = mPref.edit();
		// Putting null removes the key, so later reads get their default.
		edit.putString(STATUS_LAST_SUCCESSFUL_IP, null);
		edit.commit();
		showStatus();
	}
	
	private void showStatus() {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				for (String k : _statusMap.keySet()) {
					// A missing key yields null, which clears the view's text.
					String v = mPref.getString(k, null);
					int id = _statusMap.get(k);
					TextView tv = (TextView) findViewById(id);
					tv.setText(v);
				}
				boolean ipv6_detected_visible = mPref.getString(STATUS_IPV6_DETECTED_VALUE, null) != null;
				// The IPv6 row is made visible once a value exists; nothing here hides it again.
				if (ipv6_detected_visible) {
					findViewById(R.id.ipv6_detected_row).setVisibility(View.VISIBLE);
				}
				int id = mPref.getInt(RUN_ID, -1);
				mStartToggle.setChecked(id >= 0);
				// Until the user toggles it, the resource default decides the option.
				boolean usePublicIp = mPref.getBoolean(PREFERENCE_PUBLIC_IP, getResources().getBoolean(R.bool.public_ip_default));
				mPublicIpToggle.setChecked(usePublicIp);
				// The public IP row is shown only while the public IP option is on.
				findViewById(R.id.ip_public_row).setVisibility(usePublicIp ? View.VISIBLE : View.GONE);
				boolean wifi = mPref.getBoolean(PREFERENCE_WIFI, getResources().getBoolean(R.bool.wifi_default));
				mWifiToggle.setChecked(wifi);
			}
		});
	}
}
