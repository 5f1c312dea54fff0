package com.twofortyfouram.locale;

import android.content.Context;
import android.content.Intent;

import org.l6n.dyndns.library.R;

/**
 * Replacement for the breadcrumb helper of the Locale plug-in SDK, which is not served here:
 * builds a screen title from the host's breadcrumb and the plug-in's own name.
 */
public final class BreadCrumber {

	private BreadCrumber() {
	}

	public static CharSequence generateBreadcrumb(Context context, Intent intent, String currentCrumb) {
		String breadcrumb = intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
		if (breadcrumb == null) {
			return currentCrumb;
		}
		return context.getString(R.string.twofortyfouram_locale_breadcrumb_format, breadcrumb,
				context.getString(R.string.twofortyfouram_locale_breadcrumb_separator), currentCrumb);
	}
}
