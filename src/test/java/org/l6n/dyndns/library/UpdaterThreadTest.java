package org.l6n.dyndns.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.l6n.dyndns.UpdaterService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The rules UpdaterThread rests on, run through the app's service against a server that gives
 * each answer in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterThreadTest {

	/**
	 * Saved and passed to each UpdaterThread. It should stay 5 after good, nochg and retryable
	 * answers and become -1 after fatal ones.
	 */
	private static final int RUN_ID = 5;

	private HttpServer mServer;
	/**
	 * volatile because the server's handler thread reads what the test thread writes.
	 */
	private volatile String mAnswer;
	/**
	 * Counts /nic/update requests, so tests can tell whether an update was sent at all.
	 */
	private final AtomicInteger mUpdates = new AtomicInteger();
	private UpdaterService mService;
	private SharedPreferences mPref;

	@Before
	public void setUp() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			// The check page's text, which makes the public address 203.0.113.5.
			String body = "Current IP Address: 203.0.113.5";
			if (exchange.getRequestURI().getPath().equals("/nic/update")) {
				mUpdates.incrementAndGet();
				body = mAnswer;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length given is the byte count of the UTF-8 body, as a fixed-length response
			// needs.
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		mServer.start();
		proxy(mServer.getAddress().getPort());
		// Only onCreate runs here. The tests run each update themselves.
		mService = Robolectric.buildService(UpdaterService.class).create().get();
		// Reachable because this test shares the library's package. The test then writes the same
		// preferences the thread reads.
		mPref = mService.mPref;
		mPref.edit().putString(DynDNS.PREFERENCE_HOSTNAME, "myhost").putString(DynDNS.PREFERENCE_USERNAME, "user")
				.putString(DynDNS.PREFERENCE_PASSWORD, "secret").commit();
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}

	private void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	/** Runs one update that the server answers with the given text. */
	private void update(String answer) {
		mAnswer = answer;
		// RUN_ID goes back to 5 because a fatal answer sets -1. The last successful IP is removed
		// because an unchanged address is not sent.
		mService.finished();
		((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		mPref.edit().putInt(DynDNS.RUN_ID, RUN_ID).remove(DynDNS.STATUS_LAST_SUCCESSFUL_IP)
				.remove(DynDNS.STATUS_IP_REPORTED_VALUE).remove(DynDNS.STATUS_MESSAGE).commit();
		// run() rather than start(), so the update is done when update() returns. A failed
		// connection comes back with twice this 15000 as its retry delay.
		new UpdaterThread(mService, RUN_ID, 15000).run();
	}

	private Notification notification() {
		return shadowOf((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(DynDNS.NOTIFICATION_ERROR);
	}

	private String message() {
		return mPref.getString(DynDNS.STATUS_MESSAGE, null);
	}

	private long retryDelay() {
		// Time until the next task on the main looper. This is the retry's delay, provided the
		// retry is the earliest pending task.
		return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	@Test
	public void readsEachProviderAnswer() {
		String local = null;
		// answer, last response, reported address, last successful address ("local": the detected one)
		String[][] good = {
				{ "good 198.51.100.9", "good 198.51.100.9", "198.51.100.9", "198.51.100.9" },
				{ "good", "good", "-", "local" },
				{ "IP=198.51.100.9", "IP=198.51.100.9", "198.51.100.9", "198.51.100.9" },
				{ "<IP>198.51.100.9</IP>", "<IP>198.51.100.9</IP>", "198.51.100.9", "198.51.100.9" },
				{ "<SUCCESS CODE=\"200\" TEXT=\"Update succeeded.\" ZONE=\"example.org\" IP=\"198.51.100.9\"/>",
						"Update succeeded.", "198.51.100.9", "198.51.100.9" },
				{ "NOERROR 198.51.100.9", "NOERROR 198.51.100.9", "198.51.100.9", "198.51.100.9" },
				{ "success", "success", null, null },
				{ "myhost:1", "myhost:1", null, "local" } };
		// Each answer must keep RUN_ID at 5 and post no notification. The XML SUCCESS form shows
		// its TEXT as the last response. A bare "good" stores "-" as the reported address and the
		// detected one as last successful. "success" stores neither.
		for (String[] c : good) {
			update(c[0]);
			// Read per run because the detected address depends on the machine running the test.
			local = mPref.getString(DynDNS.STATUS_IP_DETECTED_VALUE, null);
			assertNotNull(local);
			assertEquals(c[0], c[1], mPref.getString(DynDNS.STATUS_LAST_RESPONSE_VALUE, null));
			assertEquals(c[0], c[2], mPref.getString(DynDNS.STATUS_IP_REPORTED_VALUE, null));
			assertEquals(c[0], "local".equals(c[3]) ? local : c[3], mPref.getString(DynDNS.STATUS_LAST_SUCCESSFUL_IP, null));
			assertEquals(c[0], RUN_ID, mPref.getInt(DynDNS.RUN_ID, -1));
			assertNull(c[0], notification());
		}

		// nochg answers show the nochg message and keep the run id. "myhost:0" reports no address.
		String[][] nochg = { { "nochg 198.51.100.9", "198.51.100.9" }, { "myhost:0", null } };
		for (String[] c : nochg) {
			update(c[0]);
			assertEquals(c[0], mService.getString(R.string.nochg), message());
			assertEquals(c[0], c[1], mPref.getString(DynDNS.STATUS_IP_REPORTED_VALUE, null));
			assertEquals(c[0], RUN_ID, mPref.getInt(DynDNS.RUN_ID, -1));
			// A notification is still expected for nochg, but without the default sound.
			assertEquals(c[0], 0, notification().defaults & Notification.DEFAULT_SOUND);
		}

		// answer, the error text shown
		String[][] fatal = { { "badauth", "badauth" }, { "Err1=Domain name not found", "Domain name not found" },
				{ "<Err1>Passwords do not match</Err1>", "Passwords do not match" },
				{ "<ERROR CODE=\"707\" TEXT=\"Duplicate updates\" ZONE=\"example.org\"/>", "Duplicate updates" } };
		// Fatal answers set RUN_ID to -1 and show the fatal message. They also put the extracted
		// error text in a notification with sound, for example "Domain name not found" from
		// "Err1=Domain name not found".
		for (String[] c : fatal) {
			update(c[0]);
			assertEquals(c[0], c[1], mPref.getString(DynDNS.STATUS_LAST_RESPONSE_VALUE, null));
			assertEquals(c[0], -1, mPref.getInt(DynDNS.RUN_ID, 0));
			assertEquals(c[0], mService.getString(R.string.fatal_error), message());
			assertEquals(c[0], c[1], notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertTrue(c[0], (notification().defaults & Notification.DEFAULT_SOUND) != 0);
		}
	}

	@Test
	public void localhostAndProxiedAnswersSetTheirMessages() {
		update("good 127.0.0.1");
		assertEquals(mService.getString(R.string.good_127), message());

		// public IP: the checked address is sent, and differs from the detected one
		mPref.edit().putBoolean(DynDNS.PREFERENCE_PUBLIC_IP, true).commit();
		update("good 203.0.113.5");
		assertEquals("203.0.113.5", mPref.getString(DynDNS.STATUS_IP_PUBLIC_VALUE, null));
		assertEquals(mService.getString(R.string.proxy_text), message());
	}

	@Test
	public void retryableAnswersRetryLater() {
		// TOOSOON schedules a retry 900000 ms (15 minutes) later and dnserr 1800000 ms (30
		// minutes). The run id stays and a notification is posted.
		update("TOOSOON");
		assertEquals(mService.getString(R.string.fatal_15), message());
		assertEquals(15 * 60 * 1000, retryDelay());
		assertEquals(RUN_ID, mPref.getInt(DynDNS.RUN_ID, -1));
		assertNotNull(notification());

		update("dnserr");
		assertEquals(mService.getString(R.string.fatal_30), message());
		assertEquals(30 * 60 * 1000, retryDelay());
	}

	@Test
	public void failedConnectionRetriesWithDoubledDelay() throws Exception {
		// Binding and then closing a socket gives a local port nothing listens on, so the
		// connection through the proxy fails.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		proxy(closed.getLocalPort());
		closed.close();
		update("good");
		// Formatting error_sending_update with "" gives the message's fixed start, since the rest
		// varies.
		assertTrue(message(), message().startsWith(mService.getString(R.string.error_sending_update, "")));
		// 30000 ms is twice the 15000 passed to UpdaterThread.
		assertEquals(30000, retryDelay());
		assertEquals(RUN_ID, mPref.getInt(DynDNS.RUN_ID, -1));
	}

	@Test
	public void sameAddressAndWifiAreNotSent() {
		update("good");
		assertEquals(1, mUpdates.get());
		String local = mPref.getString(DynDNS.STATUS_LAST_SUCCESSFUL_IP, null);
		mPref.edit().putString(DynDNS.STATUS_LAST_SUCCESSFUL_IP, local).commit();
		// A direct run without update() keeps the last successful address. The unchanged address
		// is not sent, so the count stays 1.
		new UpdaterThread(mService, RUN_ID, 15000).run();
		assertEquals(1, mUpdates.get());

		mPref.edit().putBoolean(DynDNS.PREFERENCE_WIFI, false).commit();
		shadowOf((ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// update() cleared the last successful address, so a send would happen. Only the wifi rule
		// keeps this run from sending.
		update("good");
		assertEquals(1, mUpdates.get());
		assertEquals(mService.getString(R.string.no_wifi_text), message());
	}
}
