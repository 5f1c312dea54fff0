package org.l6n.dyndns;

import org.l6n.dyndns.library.LocaleEditActivity;
import org.l6n.dyndns.library.R;

/**
 * The app's Locale plug-in edit screen.
 */
public class LocaleEdit extends LocaleEditActivity {

	@Override
	public String getAppName() {
		// This is the last breadcrumb part, e.g. "Locale > Home > DynDNS".
		return getString(R.string.app_name);
	}
}
