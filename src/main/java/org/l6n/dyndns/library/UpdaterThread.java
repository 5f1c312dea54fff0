/*
 * Runs one dynamic-DNS update attempt for a callback that holds all preferences and shared state.
 * run gathers the device's local IPv4 and IPv6 addresses. It can also fetch the public IPv4 from a
 * check page. It compares the chosen address with the last successful one and, only when it
 * changed, sends the update URL the callback builds. sendUpdate parses the reply line by line
 * against several provider formats, then reports success, stops on a fatal error, or asks the
 * callback to rerun with a delay. Each instance carries a run id, and when the callback's current
 * id differs the instance treats itself as superseded and exits at the next check.
 */
package org.l6n.dyndns.library;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance serves one scheduled attempt: mId identifies that attempt and mMyDelay is the
 * delay it was scheduled with, which seeds the next back-off.
 */
class UpdaterThread implements Runnable {
    private static final String TAG = UpdaterThread.class.getSimpleName();

    /**
     * Finds the first dotted-quad anywhere on a line; it does not check that each part is within
     * 0-255.
     */
    private static final Pattern PUBLIC_IP_PATTERN = Pattern
            .compile("(\\d+\\.\\d+\\.\\d+\\.\\d+)");
    private static final Pattern NAMECHEAP_IP_PATTERN = Pattern
            .compile("<IP>(\\d+\\.\\d+\\.\\d+\\.\\d+)</IP>");
    private static final Pattern NAMECHEAP_ERROR_PATTERN = Pattern
            .compile("<Err1>(.+)</Err1>");
    private static final Pattern ZONEEDIT_IP_PATTERN = Pattern
            .compile("<SUCCESS.+IP=\"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"/>");
    private static final Pattern ZONEEDIT_SUCCESS_PATTERN = Pattern
            .compile("<SUCCESS.+TEXT=\"([^\"]+)");
    private static final Pattern ZONEEDIT_ERROR_PATTERN = Pattern
            .compile("<ERROR.+TEXT=\"([^\"]+)");
    /**
     * The address group is optional, so a bare NOERROR still counts as success and leaves the
     * response address as it was.
     */
    private static final Pattern EASYDNS_SUCCESS_PATTERN = Pattern
            .compile("NOERROR(\\s)*(\\d+\\.\\d+\\.\\d+\\.\\d+)?");
    private static final String DNSMADEEASY_SUCCESS_TEXT = "success";

    private final IUpdaterCallback mCallback;
    private final int mId;
    private final int mMyDelay;

    /**
     * Upper bound for the doubling back-off in incrementSleepTime: five minutes in milliseconds.
     */
    private static final int MAX_SLEEP_TIME = 5 * 60 * 1000;

    public UpdaterThread(IUpdaterCallback pCallback, int pId, int pMyDelay) {
        mCallback = pCallback;
        mId = pId;
        mMyDelay = pMyDelay;
    }

    @Override
    public void run() {
        Log.d(TAG, mId + ": run");
        // A newer run has been scheduled (the run ids differ), so this one does nothing at all,
        // not even finished().
        if (isStopped()) {
            Log.v(TAG, mId + ": exit at start");
            return;
        }

        boolean updateWifi = mCallback.getUpdateWifiPreference();
        Log.d(TAG, mId + ": wifi=" + updateWifi);
        // isWifi is true only when Wi-Fi updates are turned off and the active network is Wi-Fi;
        // addresses are still gathered and reported, and the update itself is skipped further
        // down.
        boolean isWifi = !updateWifi && isConnectedToWifi();
        if (isWifi) {
            mCallback.setStatusMessage(R.string.no_wifi_text);
        } else {
            mCallback.setStatusMessage(0);
        }
        String[] localAddress = getLocalIpAddress();
        // Neither an IPv4 nor an IPv6 address was found, so finished() ends the attempt without
        // scheduling a rerun.
        if (localAddress[0] == null && localAddress[1] == null) {
            mCallback.finished();
            Log.v(TAG, mId + ": finished because we couldn't get local address");
            return;
        }
        mCallback.reportLocalIpAddress(localAddress);
        boolean usePublicIp = mCallback.getUsePublicIpPreference();
        String publicAddress = null;
        if (usePublicIp) {
            publicAddress = getPublicIp();
            // On failure this returns without calling finished() and without scheduling a rerun.
            if (publicAddress == null) {
                Log.v(TAG, mId + ": exit because couldn't get public ip");
                return;
            }
            mCallback.reportPublicIpAddress(publicAddress);
        }
        // Checked again because the address lookups, especially the HTTP fetch, can take seconds,
        // and a newer run may start meanwhile.
        if (isStopped()) {
            Log.v(TAG, mId + ": exit after getting addresses");
            return;
        }
        // The public address is compared when that preference is on, otherwise the local IPv4 at
        // index 0; the IPv6 slot plays no part in this check.
        boolean newIp = newIpAddress(usePublicIp ? publicAddress
                : localAddress[0]);
        if (!newIp) {
            Log.d(TAG, mId + ": don't resend same address");
            mCallback.finished();
            Log.v(TAG, mId + ": finished because address hasn't changed");
            return;
        }
        // Placed after the comparison so that addresses are still reported while on Wi-Fi, and
        // only the send is skipped.
        if (isWifi) {
            mCallback.finished();
            Log.v(TAG, mId
                    + ": finish because wifi and don't want to update wifi");
            return;
        }
        sendUpdate(localAddress, publicAddress, usePublicIp);
    }

    /**
     * The callback's run id changes when a newer run is scheduled, so any mismatch marks this
     * instance as stale.
     */
    private boolean isStopped() {
        int id = mCallback.getRunId();
        return mId != id;
    }

    /**
     * Doubles the previous delay and caps it at MAX_SLEEP_TIME: 60000 gives 120000, while 200000
     * would give 400000 and is cut to 300000.
     */
    private int incrementSleepTime(int pSleepTime) {
        return Math.min(pSleepTime << 1, MAX_SLEEP_TIME);
    }

    /**
     * Returns false when there is no active network, so the Wi-Fi skip does not apply while
     * offline.
     */
    private boolean isConnectedToWifi() {
        ConnectivityManager connectivityManager = mCallback
                .getConnectivityManager();
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        if (ni == null) {
            Log.d(TAG, mId + ": no active networks");
        } else {
            Log.d(TAG, mId + ": active network type=" + ni.getTypeName());
            if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.i(TAG, mId + ": don't send wifi updates");
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a two-slot array: index 0 holds the first non-loopback IPv4 address and index 1 the
     * first IPv6 address that is neither link-local nor loopback, with its scope suffix removed;
     * either slot may be null. Later addresses of the same family are logged and ignored, so the
     * result depends on interface enumeration order. Any exception ends the scan but keeps what
     * was found so far.
     */
    private String[] getLocalIpAddress() {
        Log.v(TAG, mId + ": getLocalIpAddress");

        String[] address = new String[2];

        try {
            Enumeration<NetworkInterface> nis = NetworkInterface
                    .getNetworkInterfaces();
            niloop: while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Log.d(TAG, mId + ": ni=" + ni);
                String name = ni.getName();
                Log.v(TAG, mId + ": name=" + name);
                if (name.startsWith("usb")) {
                    // Don't include a tethering interface
                    Log.i(TAG, mId + ": ignore tethering interface");
                    continue;
                }
                Enumeration<InetAddress> ii = ni.getInetAddresses();
                iiloop: while (ii.hasMoreElements()) {
                    InetAddress ia = ii.nextElement();
                    Log.v(TAG, mId + ": address=" + ia);
                    if (ia.isLoopbackAddress()) {
                        Log.i(TAG, mId + ": ignore loopback address: " + ia);
                        continue iiloop;
                    }
                    String hostAddress = ia.getHostAddress();
                    Log.d(TAG, mId + ": host address=" + hostAddress);
                    boolean isIpv6 = ia instanceof Inet6Address;
                    // The IPv6 branch always ends in continue, so the IPv4 code below only sees
                    // addresses that are not IPv6.
                    if (isIpv6) {
                        Log.i(TAG, mId + ": found IPv6 address: "
                                + hostAddress);
                        Inet6Address i6 = (Inet6Address) ia;
                        Log.v(TAG, "isAnyLocalAddress:" + i6.isAnyLocalAddress()
                                + " isIPv4CompatibleAddress:"
                                + i6.isIPv4CompatibleAddress()
                                + " isLinkLocalAddress:"
                                + i6.isLinkLocalAddress() + " isLoopbackAddress:"
                                + i6.isLoopbackAddress() + " isMCGlobal:"
                                + i6.isMCGlobal()
                                + " isMCLinkLocal:" + i6.isMCLinkLocal()
                                + " isMCNodeLocal:" + i6.isMCNodeLocal()
                                + " isMCOrgLocal:" + i6.isMCOrgLocal()
                                + " isMCSiteLocal:" + i6.isMCSiteLocal()
                                + " isMulticastAddress:"
                                + i6.isMulticastAddress());
                        if (i6.isLinkLocalAddress()) {
                            Log.i(TAG, mId
                                    + ": ignore link local address: " + i6);
                            continue iiloop;
                        }
                        if (i6.isLoopbackAddress()) {
                            Log.i(TAG, mId
                                    + ": ignore ipv6 loopback address: " + i6);
                            continue iiloop;
                        }
                        // TODO: check that address is global
                        if (address[1] == null) {
                            // strip the scope id suffix
                            int i1 = hostAddress.indexOf('%');
                            // For example 2001:db8::1%2 becomes 2001:db8::1, so the stored value
                            // is a plain address with no interface scope.
                            if (i1 != -1) {
                                hostAddress = hostAddress.substring(0, i1);
                            }
                            address[1] = hostAddress;
                        } else {
                            Log.w(TAG, mId + ": found another ipv6 address "
                                    + hostAddress + " unexpected, ignored");
                        }
                        continue iiloop;
                    }
                    boolean isIpv4 = ia instanceof Inet4Address;
                    // Skips any InetAddress that is neither Inet6Address nor Inet4Address.
                    if (!isIpv4) {
                        Log.i(TAG, mId + ": ignore non-IPv4 address: " + hostAddress);
                        continue iiloop;
                    }
                    Log.i(TAG, mId + ": found address " + hostAddress);
                    if (address[0] == null) {
                        address[0] = hostAddress;
                    } else {
                        Log.w(TAG, mId + ": found another address " + hostAddress
                                + " unexpected, ignored");
                    }
                    continue iiloop;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, mId + ": error getting network interfaces", ex);
        }
        if (address[0] == null) {
            Log.i(TAG, mId + ": couldn't get local ip address");
        }
        return address;
    }

    /**
     * Fetches the check page without credentials and returns the first dotted-quad on any line. It
     * returns null on an error or when no line matches, and closes the stream in every path.
     */
    private String getPublicIp() {
        InputStream in = null;
        try {
            // match: Current IP Address: xxx.xxx.xxx.xxx
            in = httpGet("http://checkip.dyndns.org/");
            BufferedReader br = new BufferedReader(new InputStreamReader(in),
                    8 * 50);
            String line;
            linesloop: while ((line = br.readLine()) != null) {
                Matcher m = PUBLIC_IP_PATTERN.matcher(line);
                if (m.find()) {
                    String address = m.group(1);
                    Log.i(TAG, mId + ": public ip: " + address);
                    return address;
                }
                continue linesloop;
            }
        } catch (Exception ex) {
            Log.e(TAG, mId + ": error getting public ip", ex);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        Log.i(TAG, mId + ": couldn't get public ip");
        return null;
    }

    /**
     * True when no update has succeeded yet (null) or when the address differs; equal strings
     * suppress the update. A null pAddress with a stored last IP also counts as new.
     */
    private boolean newIpAddress(String pAddress) {
        String lastSuccessfulIp = mCallback.getLastSuccessfulIp();
        Log.d(TAG, mId + ": lastSuccessfulIp=" + lastSuccessfulIp);
        return lastSuccessfulIp == null || !lastSuccessfulIp.equals(pAddress);
    }

    /**
     * Sends the URL the callback builds, with basic-auth credentials, then scans every line of the
     * reply; each recognised format may set responseText, responseAddress and goodResponse, and a
     * later matching line overwrites earlier values. Afterwards the outcomes are checked in order:
     * nochg finishes with no retry, goodResponse finishes successfully, TOOSOON reruns in 15
     * minutes, dnserr or 911 rerun in 30 minutes, and other non-empty text is fatal. An empty
     * reply or an exception reruns with a doubled delay.
     */
    private void sendUpdate(String[] pLocalAddress, String pPublicAddress,
            boolean pUsePublicIp) {
        String url = mCallback.createUrl(pLocalAddress, pPublicAddress,
                pUsePublicIp);
        String username = mCallback.getUsernamePreference();
        String password = mCallback.getPasswordPreference();
        String hostname = mCallback.getHostnamePreference();

        InputStream in = null;
        try {
            in = httpGet(url, username, password);
            BufferedReader br = new BufferedReader(new InputStreamReader(in),
                    100);
            String line;
            String responseText = null;
            // Starts empty rather than null, so the length and equality checks later need no null
            // test.
            String responseAddress = "";
            boolean goodResponse = false;
            boolean nochg = false;
            linesloop: while ((line = br.readLine()) != null) {
                // the first line is the default response text
                if (responseText == null) {
                    responseText = line.trim();
                }
                if (line.startsWith("IP=")) {
                    Log.d(TAG, mId + ": enom good: " + line);
                    // Needs at least two characters after IP=: the lines IP= and IP=1 leave
                    // goodResponse false, while IP=12 sets it.
                    goodResponse = line.length() > 4;
                    // something was found
                    responseText = line.trim();
                    responseAddress = line.substring("IP=".length());
                }
                if (line.startsWith("Err1=")) {
                    // may over-write good. hopefully not:
                    // IP= then later Err1=. It is possible
                    // for there to be Err1 then IP in which
                    // case IP will (correctly) replace Err1.
                    responseText = line.substring("Err1=".length()).trim();
                    Log.d(TAG, mId + ": enom error: " + responseText);
                }
                Matcher matcher = NAMECHEAP_IP_PATTERN.matcher(line);
                if (matcher.find()) {
                    goodResponse = true;
                    responseText = matcher.group();
                    responseAddress = matcher.group(1);
                    Log.d(TAG, mId + ": namecheap good: "
                            + responseAddress);
                }
                matcher = NAMECHEAP_ERROR_PATTERN.matcher(line);
                if (matcher.find()) {
                    responseText = matcher.group(1);
                    Log.d(TAG, mId + ": namecheap error: "
                            + responseText);
                }
                matcher = ZONEEDIT_IP_PATTERN.matcher(line);
                if (matcher.find()) {
                    goodResponse = true;
                    responseText = matcher.group();
                    responseAddress = matcher.group(1);
                    Log.d(TAG, mId + ": zoneedit good: "
                            + responseAddress);
                }
                // if matcher fails then don't reset goodResponse
                matcher = ZONEEDIT_SUCCESS_PATTERN.matcher(line);
                if (matcher.find()) {
                    goodResponse = true; // don't set false
                    responseText = matcher.group(1);
                    Log.d(TAG, mId + ": zoneedit success: "
                            + responseAddress);
                }
                matcher = ZONEEDIT_ERROR_PATTERN.matcher(line);
                if (matcher.find()) {
                    responseText = matcher.group(1);
                    Log.d(TAG, mId + ": zoneedit error: "
                            + responseText);
                }
                matcher = EASYDNS_SUCCESS_PATTERN.matcher(line);
                if (matcher.find()) {
                    goodResponse = true;
                    responseText = matcher.group();
                    Log.d(TAG, mId + ": easydns success: "
                            + responseText);
                    if (matcher.group(2) != null) {
                        responseAddress = matcher.group(2);
                    }
                }
                if (DNSMADEEASY_SUCCESS_TEXT.equals(line)) {
                    goodResponse = true;
                    responseText = line;
                    Log.d(TAG, mId + ": dnsmadeeasy success: "
                            + responseText);
                }
                // no-ip group
                if (line.equals(hostname + ":1") || line.equals(hostname + ":11")) {
                    goodResponse = true;
                    responseText = line;
                    if (pUsePublicIp) {
                        mCallback.setLastSuccessfulIp(pPublicAddress);
                    } else {
                        mCallback.setLastSuccessfulIp(pLocalAddress[0]);
                    }
                    Log.d(TAG, mId + ": no-ip group success: " + responseText);
                }
                if (line.equals(hostname + ":0") || line.equals(hostname + ":5") ||
                        line.equals(hostname + ":12")) {
                    nochg = true;
                    responseText = line;
                    Log.d(TAG, mId + ": no-ip group nochg: " + responseText);
                }
            }
            Log.d(TAG, mId + ": responseText=" + responseText);
            // An empty reply leaves responseText null; mapping it to empty lets the string checks
            // below run and sends it to the retry at the end.
            if (responseText == null) {
                responseText = "";
            }
            if (isStopped()) {
                // the response is still processed
                Log.d(TAG, mId
                        + ": got a response but this is an old thread");
            }
            if (responseText.startsWith("good")) {
                goodResponse = true;
                if (responseText.length() > 5) {
                    responseAddress = responseText.substring(5);
                } else {
                    responseAddress = "-";
                    if (!pUsePublicIp) {
                        mCallback.setLastSuccessfulIp(pLocalAddress[0]);
                    } else {
                        mCallback.setLastSuccessfulIp(pPublicAddress);
                    }
                }
            } else if (responseText.startsWith("nochg") && responseText.length() > 6) {
                // a few services send nochg xxx.xxx.xxx.xxx
                responseAddress = responseText.substring("nochg ".length());
            }
            mCallback.reportLastResponse(responseText, responseAddress);
            // Requiring a length above 1 excludes both the empty default and the - placeholder, so
            // only a real address overwrites the last successful IP here.
            if (responseAddress.length() > 1) {
                mCallback.setLastSuccessfulIp(responseAddress);
            }
            if ("good 127.0.0.1".equals(responseText)) {
                mCallback.setStatusMessage(R.string.good_127);
            } else if (nochg || responseText.startsWith("nochg")) {
                // nochg -> no need to retry -> cancel timer
                mCallback.setStatusMessage(R.string.nochg);
                Log.i(TAG, mId + ": finished nochg");
                mCallback.notifyError(responseText, false);
                mCallback.finished();
                return;
            } else {
                if (pUsePublicIp
                        && !TextUtils.isEmpty(responseAddress)
                        && !responseAddress.equals(pLocalAddress[0])) {
                    // Good, but there is a mismatch between IP
                    mCallback.setStatusMessage(R.string.proxy_text);
                }
            }
            if (goodResponse) {
                Log.i(TAG, mId
                        + ": finished successfully");
                mCallback.clearErrorNotification();
                mCallback.finished();
                return;
            }
            Log.i(TAG, mId + ": bad response");
            if ("TOOSOON".equals(responseText)) {
                Log.i(TAG,
                        mId
                                + ": retryable error - retry in 15 minutes");
                mCallback.setStatusMessage(R.string.fatal_15);
                // runThread gets this run's id and the delay in milliseconds: 15 * 60 * 1000 =
                // 900000.
                mCallback.runThread(mId, 15 * 60 * 1000);
                mCallback.notifyError(responseText, false);
                return;
            }
            if ("dnserr".equals(responseText)
                    || "911".equals(responseText)) {
                Log.i(TAG,
                        mId + ": retryable error - retry in 30 minutes");
                mCallback.setStatusMessage(R.string.fatal_30);
                mCallback.runThread(mId, 30 * 60 * 1000);
                mCallback.notifyError(responseText, false);
                return;
            }
            // an empty response falls through to a retry
            if (responseText.length() > 0) {
                Log.i(TAG, mId + ": fatal error");
                // Unlike the retry branches, this calls setStopped and never calls runThread.
                mCallback.setStopped();
                mCallback.notifyError(responseText, true);
                mCallback.finished();
                return;
            }
        } catch (Exception ex) {
            // e.g. connection to server not established, or response truncated
            Log.e(TAG, mId + ": error sending update", ex);
            mCallback.setStatusMessage(R.string.error_sending_update, ex);
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                }
            }
        }
        // Reached after an exception or an empty reply: a run scheduled with 30000 reruns after
        // 60000, and so on up to five minutes.
        int sleepTime = incrementSleepTime(mMyDelay);
        Log.i(TAG, mId + ": retry in " + sleepTime / 1000
                            + " seconds");
        mCallback.runThread(mId, sleepTime);
    }

    /**
     * This form passes null credentials, so Utilities.httpGet adds no Authorization header.
     */
    private InputStream httpGet(String pUrl) throws IOException {
        return httpGet(pUrl, null, null);
    }

    private InputStream httpGet(String pUrl, String pUsername, String pPassword)
            throws IOException {
        String ua = mCallback.getUserAgent();
        Log.d(TAG, mId + ": user agent=" + ua);
        return Utilities.httpGet(pUrl, pUsername, pPassword, ua);
    }
}
