/*
 * Stand-in for the PayPal SDK's PayPalService (paypal-android-sdk), which no registry here serves:
 * a service that does nothing; the app starts it with its configuration and stops it afterwards.
 */
package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PayPalService extends Service {
	public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
