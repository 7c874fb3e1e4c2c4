/*
 * Adds no logic of its own: each startPay call goes straight to the channel, so one task can serve
 * several orders on the same channel.
 */
package net.lanlanor.newgp.pay;

import android.os.Handler;

import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.payment.api.PayChannel;

/**
 * Runs one payment of a plan through the pay channel it was made with. The channel answers the
 * handler through PayResult (1) or with 2 on success.
 */
public class PaymentTask {
	private PayChannel channel;

	public PaymentTask(PayChannel channel) {
		this.channel = channel;
	}

	public void startPay(PlanOrder order, Handler handler) {
		channel.startPay(order, handler);
	}
}
