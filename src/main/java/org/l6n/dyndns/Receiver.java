package org.l6n.dyndns;

import org.l6n.dyndns.library.DynDNSReceiver;

/**
 * The app's receiver for network changes and the Locale plug-in host.
 */
public class Receiver extends DynDNSReceiver {

	@Override
	public Class<?> getServiceClass() {
		// The service is started on network changes only while the saved run id is not -1.
		return UpdaterService.class;
	}
}
