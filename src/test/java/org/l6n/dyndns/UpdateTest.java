package org.l6n.dyndns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.l6n.dyndns.library.DynDNS;
import org.l6n.dyndns.library.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import updateserver.UpdateServer;

/**
 * The updater service against the stand-in update server, its notification, and the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	private Application mApp;
	private SharedPreferences mPref;
	private UpdateServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
		// Port 0 lets the server take any free port, which getPort then reads back. Only "user"
		// with password "secret" may update myhost.dyndns.org.
		mServer = new UpdateServer(0, "user:secret:myhost.dyndns.org");
		// Plain http requests, including the app's fixed members.dyndns.org URL, then go to this
		// local server instead of the internet.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(mServer.getPort()));
		mPref.edit().putString(DynDNS.PREFERENCE_HOSTNAME, "myhost").putString(DynDNS.PREFERENCE_DOMAIN, "dyndns.org")
				.putString(DynDNS.PREFERENCE_USERNAME, "user").putString(DynDNS.PREFERENCE_PASSWORD, "secret").commit();
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide. Clearing them keeps later tests from sending to a
		// stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop();
	}

	/** Starts the service as the system would for the next recorded start and runs its update. */
	private void runStartedService() throws InterruptedException {
		Intent started = shadowOf(mApp).getNextStartedService();
		assertEquals(UpdaterService.class.getName(), started.getComponent().getClassName());
		// Start id 1 with no flags, as for a first start.
		Robolectric.buildService(UpdaterService.class, started).create().startCommand(0, 1);
		// Read after startCommand because starting moves the run id on: 0 becomes 1, and 999 wraps
		// to 0. The updater thread is named after the new value.
		int id = mPref.getInt(DynDNS.RUN_ID, -1);
		// Moves the main looper's clock 15 seconds ahead, so tasks the service posted with a delay
		// up to that long can run.
		shadowOf(Looper.getMainLooper()).idleFor(15, TimeUnit.SECONDS);
		// Waits up to 20 seconds for the thread named updater-<id>. If no such thread exists, the
		// loop ends without waiting.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("updater-" + id)) {
				thread.join(20000);
			}
		}
		// Runs what the finished thread posted back to the main looper, such as screen updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void startToggleSendsUpdateToServer() throws Exception {
		Main main = Robolectric.setupActivity(Main.class);
		main.findViewById(R.id.start_toggle).performClick();
		runStartedService();

		// The detected address depends on the test machine. It is therefore compared with the
		// server's record and the screen rather than with a fixed value.
		String detected = mPref.getString("ip_detected_value", null);
		assertNotNull(detected);
		assertEquals(detected, mServer.getAddress("myhost.dyndns.org"));
		assertEquals(detected, text(main, R.id.ip_detected_value));
		assertEquals(detected, text(main, R.id.ip_reported_value));
		assertEquals("good " + detected, text(main, R.id.last_response_value));
		// Run id 0, saved by the toggle, became 1 when the service started.
		assertEquals(1, mPref.getInt(DynDNS.RUN_ID, -1));
	}

	@Test
	public void errorAnswerNotifiesAndSuccessClears() throws Exception {
		ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		// The wrong password makes the server answer badauth. Run id 0 marks the service as
		// started before the run.
		mPref.edit().putString(DynDNS.PREFERENCE_PASSWORD, "wrong").putInt(DynDNS.RUN_ID, 0).commit();
		mApp.startService(new Intent(mApp, UpdaterService.class));
		runStartedService();

		// badauth is fatal: the run id becomes -1. Notification 1 shows the answer with sound and
		// opens Main when tapped.
		assertEquals(-1, mPref.getInt(DynDNS.RUN_ID, 0));
		Notification note = notifications.getNotification(1);
		assertEquals("badauth", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((note.defaults & Notification.DEFAULT_SOUND) != 0);
		assertEquals(Main.class.getName(),
				shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

		// the run id wraps from 999 to 0, and that run still sends its update
		mPref.edit().putString(DynDNS.PREFERENCE_PASSWORD, "secret").putInt(DynDNS.RUN_ID, 999).commit();
		mApp.startService(new Intent(mApp, UpdaterService.class));
		runStartedService();
		assertEquals(0, mPref.getInt(DynDNS.RUN_ID, -1));
		// The successful run removes the earlier error notification.
		assertNull(notifications.getNotification(1));
	}

	@Test
	public void networkChangesStartServiceOnlyWhileStarted() {
		((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
				.setDataState(TelephonyManager.DATA_CONNECTED);

		mPref.edit().putInt(DynDNS.RUN_ID, -1).commit();
		mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// With run id -1, neither broadcast starts the service.
		assertNull(shadowOf(mApp).getNextStartedService());

		// With run id 0, each broadcast records its own start, which is why two are read in turn.
		mPref.edit().putInt(DynDNS.RUN_ID, 0).commit();
		mApp.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	private void fireSetting(String startStop) {
		Intent fire = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
		// A null startStop sends the fire broadcast with no bundle at all.
		if (startStop != null) {
			Bundle stored = new Bundle();
			stored.putString("LOCALE_EXTRA_START_STOP", startStop);
			fire.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", stored);
		}
		mApp.sendBroadcast(fire);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void localeFireSettingStartsAndStops() {
		mPref.edit().putInt(DynDNS.RUN_ID, -1).commit();
		fireSetting("start");
		// "start" is expected to save run id 0 and start the service.
		assertEquals(0, mPref.getInt(DynDNS.RUN_ID, -1));
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		fireSetting(null);
		// A broadcast without a bundle changes nothing and starts nothing.
		assertEquals(0, mPref.getInt(DynDNS.RUN_ID, -1));
		assertNull(shadowOf(mApp).getNextStartedService());

		fireSetting("stop");
		// "stop" saves run id -1 and starts no service.
		assertEquals(-1, mPref.getInt(DynDNS.RUN_ID, 0));
		assertNull(shadowOf(mApp).getNextStartedService());
	}
}
