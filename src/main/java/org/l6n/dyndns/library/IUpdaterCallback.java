package org.l6n.dyndns.library;

import android.net.ConnectivityManager;

/**
 * Contract between the update logic and its host service for preferences, status reporting,
 * notifications and run control.
 */
public interface IUpdaterCallback {

	void reportLocalIpAddress(String[] addresses);

	void reportPublicIpAddress(String address);

	String getUsernamePreference();

	String getPasswordPreference();

	String getHostnamePreference();

	boolean getUpdateWifiPreference();

	void reportLastResponse(String responseText, String responseAddress);

	void setLastSuccessfulIp(String ip);

	void notifyError(String message, boolean sound);

	void clearErrorNotification();

	String getUserAgent();

	/**
	 * Builds the update request URL for the local addresses or, with usePublicIp, the public address.
	 */
	String createUrl(String[] localAddresses, String publicAddress, boolean usePublicIp);

	void setStopped();

	ConnectivityManager getConnectivityManager();

	void finished();

	String getLastSuccessfulIp();

	/**
	 * Schedules an updater thread for the given run id after delay milliseconds.
	 */
	void runThread(int runId, int delay);

	int getRunId();

	boolean getUsePublicIpPreference();

	void setStatusMessage(int resId, Object... args);

}
