/*
 * Stand-in for the PayPal SDK's PayPalConfiguration, which no registry here serves: holds the
 * client id the app sets.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;

public class PayPalConfiguration implements Serializable {
	public static final String ENVIRONMENT_PRODUCTION = "live";
	String clientId;
	String environment;

	public PayPalConfiguration environment(String environment) {
		this.environment = environment;
		return this;
	}

	public PayPalConfiguration clientId(String clientId) {
		this.clientId = clientId;
		return this;
	}
}
