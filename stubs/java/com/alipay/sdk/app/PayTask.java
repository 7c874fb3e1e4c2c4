/*
 * Stand-in for the Alipay SDK's PayTask (alipaySdk), which no registry here serves. It answers as
 * a payment that was not made: resultStatus "6001" (cancelled). Only a test's own call may set
 * otherwise (resultStatus).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;

public class PayTask {
	/** "9000" = paid; anything else = not paid. */
	public static String resultStatus = "6001";

	public PayTask(Activity activity) {
	}

	/** Blocks while paying in the real SDK: call off the main thread. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		return Collections.singletonMap("resultStatus", resultStatus);
	}
}
