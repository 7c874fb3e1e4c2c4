/*
 * Stand-in for the PayPal SDK's PayPalPayment, which no registry here serves: the amount and text
 * of one payment, and its JSON form.
 */
package com.paypal.android.sdk.payments;

import java.io.Serializable;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPayment implements Serializable {
	public static final String PAYMENT_INTENT_SALE = "sale";
	private final BigDecimal amount;
	private final String currency, shortDescription, intent;

	public PayPalPayment(BigDecimal amount, String currency, String shortDescription, String intent) {
		this.amount = amount;
		this.currency = currency;
		this.shortDescription = shortDescription;
		this.intent = intent;
	}

	public JSONObject toJSONObject() {
		JSONObject o = new JSONObject();
		try {
			o.put("amount", amount.toPlainString());
			o.put("currency_code", currency);
			o.put("short_description", shortDescription);
			o.put("intent", intent);
		} catch (JSONException e) {
		}
		return o;
	}
}
