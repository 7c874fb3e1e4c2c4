/*
 * Stand-in for the PayPal SDK's PaymentActivity, which no registry here serves. It answers at once
 * as a payment the user did not make: RESULT_CANCELED. Only a test's own call may set otherwise
 * (result: then it answers RESULT_OK with that confirmation).
 */
package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentActivity extends Activity {
	public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
	public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
	/** The confirmation to answer with; null = unpaid. */
	public static PaymentConfirmation result = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT_CONFIRMATION, result));
		}
		finish();
	}
}
