/*
 * Names the three classes the DynDNS parent screen starts: the updater service, the settings
 * screen and the about screen.
 */
package org.l6n.dyndns;

import org.l6n.dyndns.library.DynDNS;

/**
 * The app's main screen.
 */
public class Main extends DynDNS {

	@Override
	public Class<?> getServiceClass() {
		return UpdaterService.class;
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return Settings.class;
	}

	@Override
	public Class<?> getAboutActivityClass() {
		return About.class;
	}
}
