/*
 * A started Android service that schedules dynamic DNS update runs and serves as the callback for
 * the updater code it starts, keeping run state, status and user settings in the default shared
 * preferences. Each start raises a stored run ID and posts a delayed handler message. When that
 * message fires, the handler starts an UpdaterThread on a new thread with that ID and delay. The
 * updater calls back to read settings, record detected and public addresses and server responses,
 * show or clear an error notification, and either finish the service or mark it stopped. A stored
 * run ID of -1 means stopped, and starts are then ignored.
 */
package org.l6n.dyndns.library;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Implements the Network Monitoring service.
 */

public abstract class  NetworkMonitorService extends Service implements IUpdaterCallback
{
    /**
     * Tag for logging.
     */
    private static final String TAG = "NetworkMonitorService";

    /**
     * Message that starts an updater thread for a run ID.
     */
    private static final int UPDATE_RUN_ID = 1;

    /**
     * Preference access to the service.
     */
    protected SharedPreferences mPref;

    /**
     * Format for saved times. SimpleDateFormat is not thread-safe, so the report methods that use
     * it are synchronized.
     */
    protected final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every preference accessor below uses mPref, so it must be set here: onCreate runs before
        // onStart and before any updater is scheduled.
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public void onStart(final Intent pIntent, final int pStartId)
    {
        Log.v(TAG, "onStart (" + pIntent + " , " + pStartId + ")");
        super.onStart(pIntent, pStartId);
        // Locking on the service makes the read, increment and write of the run ID a single step.
        // The synchronized report methods share this same monitor.
        synchronized (NetworkMonitorService.this)
        {
            int id = getRunId();
            Log.d(TAG, "id=" + id);
            // Check that the service is not stopped (id == -1)
            if (id >= 0)
            {
                // The saved ID wraps at 1000, and the thread gets the saved value. For example, a
                // stored 999 saves and schedules ID 0.
                id = (id + 1) % 1000;
                setRunId(id);
                // Dropping any start that is still pending means several starts within the delay
                // window lead to one updater, carrying the newest ID.
                mHandler.removeMessages(UPDATE_RUN_ID);
                // The updater starts after 15000 ms. The same value is also passed on to the
                // updater as its delay argument.
                runThread(id, 15000);
                Log.v(TAG, "finished onStart (" + pIntent + " , " + pStartId + ")");
            }
        }
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // Only pending starts are cancelled here. An updater thread that has already started keeps
        // running after the service is destroyed.
        mHandler.removeMessages(UPDATE_RUN_ID);
    }

    @Override
    public IBinder onBind(Intent pIntent)
    {
        Log.v(TAG, "onBind");
        return null;
    }

    @Override
    public void finished()
    {
        Log.i(TAG, "finished");
        mHandler.removeMessages(UPDATE_RUN_ID);
        // The pending start is cancelled before stopSelf, so a queued message cannot start a new
        // updater once the run has ended.
        stopSelf();
    }

    @Override
    public void notifyError(final String pResponseText, final boolean pSound)
    {
        Log.i(TAG, "notifyError(" + pResponseText + "," + pSound + ")");
        final Notification note = new DynDNSNotification(getApplicationContext(),
                                                         pResponseText,
                                                         getMainActivityClass(),
                                                         pSound);

        final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The error notification ID is shared with clearErrorNotification, so a new error
        // replaces the previous one.
        mgr.notify(DynDNS.NOTIFICATION_ERROR, note);
    }

    @Override
    public void clearErrorNotification()
    {
        Log.i(TAG, "clearErrorNotification()");
        final NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mgr.cancel(DynDNS.NOTIFICATION_ERROR);
    }

    @Override
    public ConnectivityManager getConnectivityManager()
    {
        return (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    }

    @Override
    public void runThread(final int pId, final int pDelay)
    {
        // The ID travels in arg1 and the delay in arg2, and the handler reads them back in that
        // order.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_RUN_ID, pId, pDelay),
                                    pDelay);
    }

    /**
     * @return the run ID
     */
    @Override
    public int getRunId()
    {
        // A missing key reads as -1, so a fresh install counts as stopped. onStart schedules
        // nothing until some other code stores a non-negative ID.
        return mPref.getInt(DynDNS.RUN_ID, -1);
    }

    /**
     * Sets the run ID
     * 
     * @param pId
     *            the run ID. A value of {@code -1} indicates that the service is stopped.
     */
    private void setRunId(final int pId)
    {
        final SharedPreferences.Editor editor = mPref.edit();
        editor.putInt(DynDNS.RUN_ID, pId);
        editor.commit();
    }

    @Override
    public void setStopped()
    {
        final SharedPreferences.Editor editor = mPref.edit();
        // Writing -1 makes every later onStart skip scheduling. The status message is replaced
        // with the fatal error text in the same commit.
        editor.putInt(DynDNS.RUN_ID, -1);
        editor.putString(DynDNS.STATUS_MESSAGE, getString(R.string.fatal_error));
        editor.commit();
    }

    @Override
    public String getLastSuccessfulIp()
    {
        return mPref.getString(DynDNS.STATUS_LAST_SUCCESSFUL_IP, null);
    }

    @Override
    public void setLastSuccessfulIp(final String pAddress)
    {
        mPref.edit().putString(DynDNS.STATUS_LAST_SUCCESSFUL_IP, pAddress).commit();
    }

    @Override
    public boolean getUpdateWifiPreference()
    {
        return mPref.getBoolean(DynDNS.PREFERENCE_WIFI,
                                getResources().getBoolean(R.bool.wifi_default));
    }

    @Override
    public boolean getUsePublicIpPreference()
    {
        return mPref.getBoolean(DynDNS.PREFERENCE_PUBLIC_IP,
                                getResources().getBoolean(R.bool.public_ip_default));
    }

    @Override
    public String getUsernamePreference()
    {
        // A missing preference yields an empty string, and surrounding whitespace is removed. The
        // two accessors that follow work the same way.
        return mPref.getString(DynDNS.PREFERENCE_USERNAME, "").trim();
    }

    @Override
    public String getPasswordPreference()
    {
        return mPref.getString(DynDNS.PREFERENCE_PASSWORD, "").trim();
    }

    @Override
    public String getHostnamePreference()
    {
        return mPref.getString(DynDNS.PREFERENCE_HOSTNAME, "").trim();
    }

    @Override
    public void setStatusMessage(final int pResourceId, final Object... pFormatArgs)
    {
        final SharedPreferences.Editor editor = mPref.edit();
        // A resource ID of zero or less clears the stored message to an empty string instead of
        // looking up a string resource.
        if (pResourceId <= 0)
        {
            Log.v(TAG, "clearing message");
            editor.putString(DynDNS.STATUS_MESSAGE, "");
        }
        else
        {
            final String message = getString(pResourceId, pFormatArgs);
            Log.v(TAG, "set message: " + message);
            editor.putString(DynDNS.STATUS_MESSAGE, message);
        }
        editor.commit();
    }

    @Override
    public synchronized void reportLocalIpAddress(final String[] pAddress)
    {
        final SharedPreferences.Editor editor = mPref.edit();
        final String date = DATE_FORMAT.format(System.currentTimeMillis());

        // Slot 0 holds the IPv4 address and slot 1 the IPv6 address, so the array needs at least
        // two elements. A null slot leaves that family's earlier value and date in place, and
        // filled slots share one timestamp.
        if (pAddress[0] != null)
        {
            editor.putString(DynDNS.STATUS_IP_DETECTED_DATE, date);
            editor.putString(DynDNS.STATUS_IP_DETECTED_VALUE, pAddress[0]);
        }
        if (pAddress[1] != null)
        {
            editor.putString(DynDNS.STATUS_IPV6_DETECTED_DATE, date);
            editor.putString(DynDNS.STATUS_IPV6_DETECTED_VALUE, pAddress[1]);
        }

        editor.commit();
    }

    @Override
    public synchronized void reportPublicIpAddress(final String pAddress)
    {
        final SharedPreferences.Editor editor = mPref.edit();
        final String date = DATE_FORMAT.format(System.currentTimeMillis());
        editor.putString(DynDNS.STATUS_IP_PUBLIC_DATE, date);
        editor.putString(DynDNS.STATUS_IP_PUBLIC_VALUE, pAddress);
        editor.commit();
    }

    @Override
    public synchronized void reportLastResponse(final String pResponseText,
                                                final String pResponseAddress)
    {
        final SharedPreferences.Editor editor = mPref.edit();
        final String date = DATE_FORMAT.format(System.currentTimeMillis());
        editor.putString(DynDNS.STATUS_LAST_RESPONSE_DATE, date);
        editor.putString(DynDNS.STATUS_LAST_RESPONSE_VALUE, pResponseText);
        // pResponseAddress must not be null. An empty string records the response but keeps the
        // previously reported address and its date.
        if (pResponseAddress.length() > 0)
        {
            editor.putString(DynDNS.STATUS_IP_REPORTED_DATE, date);
            editor.putString(DynDNS.STATUS_IP_REPORTED_VALUE, pResponseAddress);
        }
        editor.commit();
    }

    /**
     * Used as the target class of the error notification built in notifyError.
     */
    public abstract Class<?> getMainActivityClass();

    @Override
    public abstract String getUserAgent();

    @Override
    public abstract String createUrl(final String[] pAddresses,
                                     final String pPublicAddress,
                                     final boolean pPublicIp);

    /**
     * This Handler is built without a Looper, so it binds to the looper of the thread that creates
     * the service, normally the main thread. Only thread creation happens there, and the update
     * work runs on the new thread.
     */
    private final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message pMsg)
        {
            switch (pMsg.what)
            {
                case UPDATE_RUN_ID:
                    // The thread is named after its run ID; for example, run 7 runs as
                    // "updater-7".
                    final Thread thread = new Thread(new UpdaterThread(NetworkMonitorService.this,
                                                                       pMsg.arg1,
                                                                       pMsg.arg2),
                                                     "updater-" + pMsg.arg1);
                    thread.start();
                    break;
                default:
                    // Messages with any other code get the default Handler handling.
                    super.handleMessage(pMsg);
                    break;
            }
        }
    };
}
