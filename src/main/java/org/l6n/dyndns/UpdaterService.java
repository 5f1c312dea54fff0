/*
 * Gives the NetworkMonitorService parent the screen its notification opens and the user agent it
 * sends. It also builds each dyndns2 update URL from the saved hostname and domain and the chosen
 * address.
 */
package org.l6n.dyndns;

import android.net.Uri;
import android.text.TextUtils;

import org.l6n.dyndns.library.DynDNS;
import org.l6n.dyndns.library.NetworkMonitorService;
import org.l6n.dyndns.library.R;
import org.l6n.dyndns.library.Utilities;

/**
 * The app's updater service: sends dyndns2 update requests.
 */
public class UpdaterService extends NetworkMonitorService
{
    @Override
    public Class<?> getMainActivityClass()
    {
        return Main.class;
    }

    @Override
    public String getUserAgent()
    {
        return getString(R.string.app_company) + " - " + getString(R.string.app_name) + " - "
                + Utilities.getApplicationVersionName(this);
    }

    @Override
    public String createUrl(final String[] pAddresses,
                            final String pPublicAddress,
                            final boolean pUsePublicIp)
    {
        String hostname = getHostnamePreference();
        final String domain = mPref.getString(DynDNS.PREFERENCE_DOMAIN, "").trim();
        // A blank domain is dropped. Hostname "myhost" with domain " dyndns.org " becomes
        // "myhost.dyndns.org", while an empty domain leaves "myhost".
        if (!TextUtils.isEmpty(domain))
        {
            hostname = hostname + "." + domain;
        }
        // pAddresses needs at least one entry unless pUsePublicIp is set. A null address leaves
        // the myip parameter out of the URL.
        final String address = pUsePublicIp ? pPublicAddress : pAddresses[0];
        return "http://members.dyndns.org/nic/update?hostname=" + Uri.encode(hostname)
                + (address != null ? "&myip=" + address : "");
    }
}
