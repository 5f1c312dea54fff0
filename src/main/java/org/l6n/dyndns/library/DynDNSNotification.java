/*
 * Builds an auto-cancelling notification with the app icon, a ticker and title from string
 * resources, and the given message text. Tapping it opens restartActivity and clears any
 * activities above it in the task. Sound plays only when requested.
 */
package org.l6n.dyndns.library;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

class DynDNSNotification extends Notification {

	public DynDNSNotification(Context context, String messageText, Class<?> restartActivity, boolean sound) {
		super(Utilities.getApplicationIcon(context),
				context.getString(R.string.notification_ticker_text),
				System.currentTimeMillis());
		flags = FLAG_AUTO_CANCEL;
		if (sound) {
			defaults = DEFAULT_SOUND;
		}

		CharSequence contentTitle = context.getString(R.string.notification_content_title);
		Intent contentIntent = new Intent(context, restartActivity);
		contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// With request code 0 and no flags, an equal intent for the same activity gets back the
		// existing PendingIntent.
		PendingIntent restartPendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);

		setLatestEventInfo(context, contentTitle, messageText,
				restartPendingIntent);
	}
}
