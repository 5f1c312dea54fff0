/*
 * Preference screen that inflates the XML preference resource whose id the subclass returns from
 * getPreferencesId, once on creation.
 */
package org.l6n.dyndns.library;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class MySettings extends PreferenceActivity {
	
	public abstract int getPreferencesId();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(getPreferencesId());
	}

}
