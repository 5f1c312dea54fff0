/*
 * Edit screen the Locale plug-in opens to configure a start or stop action. On first creation,
 * onCreate restores the radio choice from the forwarded bundle. finish always returns RESULT_OK
 * with a bundle holding "start" or "stop" under LOCALE_EXTRA_START_STOP, plus a blurb text.
 * DynDNSReceiver reads that bundle when the setting fires. Subclasses supply the app name used in
 * the title breadcrumb.
 */
package org.l6n.dyndns.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.twofortyfouram.locale.BreadCrumber;

public abstract class LocaleEditActivity extends Activity {

	private RadioButton mStartButton;
	
	public static final String LOCALE_EXTRA_START_STOP = "LOCALE_EXTRA_START_STOP";
	public static final String LOCALE_EXTRA_START = "start";
	public static final String LOCALE_EXTRA_STOP = "stop";

	public abstract String getAppName();
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getAppName()));
		setContentView(R.layout.locale_edit);
		mStartButton = (RadioButton) findViewById(R.id.locale_edit_start);		
		// Only on first creation; after a recreation the forwarded bundle is not applied again.
		if (savedInstanceState == null) {
			Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
	        if (forwardedBundle != null) {
	        	String startStop = forwardedBundle.getString(LOCALE_EXTRA_START_STOP);
	        	
	        	RadioGroup startStopGroup = (RadioGroup) findViewById(R.id.locale_edit_start_stop);
	        	// A missing or unknown value selects start, matching how the receiver treats it.
	        	if (LOCALE_EXTRA_STOP.equals(startStop)) {
	        		startStopGroup.check(R.id.locale_edit_stop);
	        	} else {
	        		startStopGroup.check(R.id.locale_edit_start);
	        	}
	        }			
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		Intent returnIntent = new Intent();
		
		Bundle storeAndForwardExtras = new Bundle();
		
		// This runs on every finish, including back, so stop is reported whenever start is not
		// checked.
		if (mStartButton.isChecked()) {
			storeAndForwardExtras.putString(LOCALE_EXTRA_START_STOP, LOCALE_EXTRA_START);
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.start));
		} else {
			storeAndForwardExtras.putString(LOCALE_EXTRA_START_STOP, LOCALE_EXTRA_STOP);
			returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", getString(R.string.stop));
		}
		
		returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
			
		setResult(RESULT_OK, returnIntent);
		
		super.finish();
	}
	
}
