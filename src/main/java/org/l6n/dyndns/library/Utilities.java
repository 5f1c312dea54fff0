/*
 * Static helpers: an HTTP GET that returns the response body stream, with timeouts, a user agent
 * and optional basic authentication, plus lookups of this app's own package info that fall back to
 * empty values when the package is not found.
 */
package org.l6n.dyndns.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class Utilities {

    /**
     * Basic auth is sent only when both username and password are non-empty; they are joined by a
     * colon, UTF-8 encoded and Base64 encoded without line breaks. The five-second connect and
     * read timeouts make a stalled server raise an exception instead of blocking. The caller must
     * close the returned stream.
     */
    public static InputStream httpGet(String pUrl, String pUsername, String pPassword, String pUserAgent)
            throws IOException {
        URL url = new URL(pUrl);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestProperty("Host", url.getHost());
        connection.setRequestProperty("User-Agent", pUserAgent);
        if (!TextUtils.isEmpty(pUsername) && !TextUtils.isEmpty(pPassword)) {
            String auth = pUsername + ":" + pPassword;
            String encodedAuth = Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
            connection.setRequestProperty("Authorization", "Basic " + encodedAuth);
        }
        return connection.getInputStream();
    }

    /**
     * Returns null when the package manager does not know this package name.
     */
    public static PackageInfo getPackageInfo(Context pContext) {
        PackageInfo pi = null;
        try {
            pi = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return pi;
    }

    public static String getApplicationVersionName(Context pContext) {
        PackageInfo pi = getPackageInfo(pContext);
        return (pi != null) ? pi.versionName : "";
    }

    public static int getApplicationIcon(Context pContext) {
        PackageInfo pi = getPackageInfo(pContext);
        return (pi != null) ? pi.applicationInfo.icon : 0;
    }
}
