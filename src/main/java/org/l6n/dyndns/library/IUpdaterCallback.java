package org.l6n.dyndns.library;

import android.net.ConnectivityManager;

/**
 * Contract between the update logic and its host service for preferences, status reporting,
 * notifications and run control.
 */
public interface IUpdaterCallback {

	void reportLocalIpAddress(String[] s);

	void reportPublicIpAddress(String s);

	String getUsernamePreference();

	String getPasswordPreference();

	String getHostnamePreference();

	boolean getUpdateWifiPreference();

	void reportLastResponse(String s, String string);

	void setLastSuccessfulIp(String ip);

	void notifyError(String message, boolean accessible);

	void clearErrorNotification();

	String getUserAgent();

	/**
	 * Builds the update request URL for hostnames h and the given IP.
	 */
	String createUrl(String[] h, String ip, boolean providePublicIp);

	void setStopped();

	ConnectivityManager getConnectivityManager();

	void finished();

	String getLastSuccessfulIp();

	/**
	 * Schedules work identified by what, such as MSG_RUN_THREAD, for the given run id.
	 */
	void runThread(int what, int runId);

	int getRunId();

	boolean getUsePublicIpPreference();

	void setStatusMessage(int resId, Object... args);

}
