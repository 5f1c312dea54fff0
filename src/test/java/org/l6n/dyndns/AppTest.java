/*
 * Robolectric tests that open Main, Settings, About and LocaleEdit and check them against the
 * default shared preferences. Each test seeds preference keys, opens a screen through openMain or
 * Robolectric.buildActivity, and clicks views. It then reads back saved values, the next started
 * service or activity, a dialog, or an activity result. The main looper is idled after steps whose
 * effects are posted rather than run at once.
 */
package org.l6n.dyndns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.l6n.dyndns.library.DynDNS;
import org.l6n.dyndns.library.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's screens, opened through its own classes as the manifest registers them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

	private Application mApp;
	private SharedPreferences mPref;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		// These are the preferences the screens read and write, so values seeded here appear on
		// screen and values the screens save can be checked here.
		mPref = PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	private Main openMain() {
		Main main = Robolectric.setupActivity(Main.class);
		// Runs tasks Main queued on the main looper while it was set up, so views it fills in
		// later hold their values before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private String text(Activity activity, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is missing from the layout.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsSavedStatus() {
		// The run id of 3 should make the start toggle checked. The next test shows that with no
		// run id saved, the toggle is unchecked.
		mPref.edit().putString("ip_detected_value", "192.0.2.7").putString("ip_detected_date", "2026-01-02 03:04:05")
				.putString("ipv6_detected_value", "2001:db8::7").putString("ip_reported_value", "198.51.100.1")
				.putString("last_response_value", "good 198.51.100.1").putString("message", "hello")
				.putInt(DynDNS.RUN_ID, 3).putBoolean("preference_wifi", false).commit();
		Main main = openMain();

		assertEquals("192.0.2.7", text(main, R.id.ip_detected_value));
		assertEquals("2026-01-02 03:04:05", text(main, R.id.ip_detected_date));
		assertEquals("2001:db8::7", text(main, R.id.ipv6_detected_value));
		// The IPv6 row is expected to be visible when an IPv6 value is saved.
		assertEquals(View.VISIBLE, main.findViewById(R.id.ipv6_detected_row).getVisibility());
		assertEquals("198.51.100.1", text(main, R.id.ip_reported_value));
		assertEquals("good 198.51.100.1", text(main, R.id.last_response_value));
		assertEquals("hello", text(main, R.id.message));
		assertTrue(((ToggleButton) main.findViewById(R.id.start_toggle)).isChecked());
		// preference_wifi was saved as false, so the wifi toggle should show it off.
		assertFalse(((ToggleButton) main.findViewById(R.id.wifi_toggle)).isChecked());
		// public IP is off by default: its row is hidden
		assertFalse(((ToggleButton) main.findViewById(R.id.public_ip_toggle)).isChecked());
		assertEquals(View.GONE, main.findViewById(R.id.ip_public_row).getVisibility());
	}

	@Test
	public void startToggleStartsServiceAndStopSavesStopped() {
		mPref.edit().putString("last_successful_ip", "192.0.2.7").commit();
		Main main = openMain();
		ToggleButton start = (ToggleButton) main.findViewById(R.id.start_toggle);
		// No run id is saved yet, so the service counts as stopped.
		assertFalse(start.isChecked());

		// Starting is expected to save run id 0 and clear last_successful_ip, so an unchanged
		// address is sent again. It should also start UpdaterService.
		start.performClick();
		assertEquals(0, mPref.getInt(DynDNS.RUN_ID, -1));
		assertNull(mPref.getString("last_successful_ip", null));
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		// Stopping saves run id -1 and starts nothing. getNextStartedService gives null because
		// the earlier start was already taken off its queue.
		start.performClick();
		assertEquals(-1, mPref.getInt(DynDNS.RUN_ID, 0));
		assertNull(shadowOf(mApp).getNextStartedService());
	}

	@Test
	public void publicIpAndWifiTogglesSaveAndStartService() {
		Main main = openMain();
		main.findViewById(R.id.public_ip_toggle).performClick();
		// Lets the screen show the public IP row before its visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mPref.getBoolean("preference_public_ip", false));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ip_public_row).getVisibility());
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());

		// With preference_wifi unset, the toggle starts on, so the click should save false and
		// start the service again.
		main.findViewById(R.id.wifi_toggle).performClick();
		assertFalse(mPref.getBoolean("preference_wifi", true));
		assertEquals(UpdaterService.class.getName(),
				shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void settingsButtonOpensSettingsWithEveryPreference() {
		Main main = openMain();
		main.findViewById(R.id.settings_button).performClick();
		// The intent Main started is reused to build the Settings screen, so it opens exactly as
		// the button would open it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());

		Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
		// Each key must be found in the inflated preferences. The key is the assertion message, so
		// a failure names the missing one.
		for (String key : new String[] { DynDNS.PREFERENCE_HOSTNAME, DynDNS.PREFERENCE_USERNAME,
				DynDNS.PREFERENCE_PASSWORD, DynDNS.PREFERENCE_DOMAIN, "preference_public_ip", "preference_wifi" }) {
			assertTrue(key, settings.findPreference(key) != null);
		}
	}

	@Test
	public void domainDialogSuggestsDomainsAndSavesText() {
		Settings settings = Robolectric.setupActivity(Settings.class);
		DomainPreference domain = (DomainPreference) settings.findPreference(DynDNS.PREFERENCE_DOMAIN);
		// The row position is taken to equal the preference's order, which holds while the screen
		// lists its preferences flat in XML order.
		settings.getListView().performItemClick(null, domain.getOrder(), domain.getOrder());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) domain.getDialog();
		assertTrue(dialog.isShowing());

		// The dialog's own layout is unknown here, so its view tree is searched for the first
		// AutoCompleteTextView.
		AutoCompleteTextView view = find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class);
		CursorAdapter adapter = (CursorAdapter) view.getAdapter();
		// typed case doesn't matter; the match is anywhere in the domain
		Cursor matches = adapter.runQueryOnBackgroundThread("ALIAS");
		// Three of the ten domains contain "alias": dnsalias.com, dnsalias.net and dnsalias.org.
		assertEquals(3, matches.getCount());
		matches.moveToFirst();
		assertEquals("dnsalias.com", adapter.convertToString(matches).toString());

		// Typed text, not a picked suggestion, is what the OK button is expected to save.
		view.setText("dnsalias.net");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dnsalias.net", mPref.getString(DynDNS.PREFERENCE_DOMAIN, null));
	}

	/**
	 * Depth-first search. It returns the view itself if it has the type, otherwise the first match
	 * among its children in child order, or null if nothing in the tree matches.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Only a ViewGroup has children to search. Any other view that is not a match ends this
		// branch.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aboutButtonOpensAbout() {
		Main main = openMain();
		main.findViewById(R.id.about_button).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(About.class.getName(), next.getComponent().getClassName());

		About about = Robolectric.buildActivity(About.class, next).setup().get();
		// About joins the app name and version name with a space, so this expects "DynDNS" and
		// "1.0".
		assertEquals("DynDNS 1.0", find(about.getWindow().getDecorView(), TextView.class).getText().toString());
	}

	@Test
	public void localeEditTitlesItselfAndReturnsChoice() {
		Bundle stored = new Bundle();
		stored.putString("LOCALE_EXTRA_START_STOP", "stop");
		// Imitates the Locale host: the breadcrumb extra should shape the title, and the stored
		// bundle should preselect the stop button.
		Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
				.setClass(mApp, LocaleEdit.class)
				.putExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB", "Locale > Home")
				.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", stored);
		LocaleEdit edit = Robolectric.buildActivity(LocaleEdit.class, intent).setup().get();
		// The title is the host's breadcrumb, a separator, then getAppName's value.
		assertEquals("Locale > Home > DynDNS", edit.getTitle().toString());
		assertTrue(((RadioButton) edit.findViewById(R.id.locale_edit_stop)).isChecked());

		// The result is read after finish(). It is expected to be RESULT_OK with blurb "Start" and
		// a bundle holding "start".
		edit.findViewById(R.id.locale_edit_start).performClick();
		edit.finish();
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Start", result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));
		assertEquals("start", result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")
				.getString("LOCALE_EXTRA_START_STOP"));
	}
}
