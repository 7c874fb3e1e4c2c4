/*
 * Two calls every pay channel answers: startPay gets the plan order and the handler that hears the
 * outcome, and pay gets the JSON order the server built for it.
 */
package net.lanlanor.newgp.payment.api;

import android.os.Handler;

import net.lanlanor.newgp.pay.model.PlanOrder;

import org.json.JSONObject;

/**
 * One way to pay for a plan. startPay begins the payment of the order; pay takes the order the
 * server created for it and hands it to the payer (SDK, page or app).
 */
public interface PayChannel {
	void startPay(PlanOrder order, Handler handler);

	void pay(JSONObject order);
}
