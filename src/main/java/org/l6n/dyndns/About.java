/*
 * Shows a screen whose single view is a TextView holding the application name, a space, and the
 * version name that Utilities reports for this app.
 */
package org.l6n.dyndns;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.l6n.dyndns.library.R;
import org.l6n.dyndns.library.Utilities;

/**
 * Shows the app's name and version.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getString(R.string.app_name) + " " + Utilities.getApplicationVersionName(this));
		setContentView(text);
	}
}
