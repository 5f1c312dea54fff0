/*
 * Feeds a fixed list of ten provider domains to the AutoCompleteEditTextPreference parent as its
 * typing suggestions. The constructor only forwards to the parent, because Android uses the
 * (Context, AttributeSet) form when it inflates preferences from XML.
 */
package org.l6n.dyndns;

import android.content.Context;
import android.util.AttributeSet;

import org.l6n.dyndns.library.AutoCompleteEditTextPreference;

import java.util.Arrays;

/**
 * Domain preference that suggests the provider's own domains.
 */
public class DomainPreference extends AutoCompleteEditTextPreference {

	/**
	 * getItems returns this one list as it is. AppTest expects a search for "alias" to match three
	 * entries, in this order.
	 */
	private static final Iterable<String> DOMAINS = Arrays.asList("dyndns.org", "dyndns.info",
			"dyndns.biz", "dyndns-ip.com", "homeip.net", "dnsalias.com", "dnsalias.net",
			"dnsalias.org", "selfip.com", "selfip.net");

	public DomainPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Iterable<String> getItems() {
		return DOMAINS;
	}
}
