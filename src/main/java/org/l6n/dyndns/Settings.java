/*
 * Gives the MySettings parent the resource id of the preferences XML to show.
 */
package org.l6n.dyndns;

import org.l6n.dyndns.library.MySettings;
import org.l6n.dyndns.library.R;

/**
 * The app's settings screen.
 */
public class Settings extends MySettings {

	@Override
	public int getPreferencesId() {
		return R.xml.preferences;
	}
}
