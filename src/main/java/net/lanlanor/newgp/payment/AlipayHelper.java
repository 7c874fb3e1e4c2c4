/*
 * As an OrderPayChannel subclass, pay runs only after the server accepted createPayOrder, and
 * startPay has already set the handler by then.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONObject;

/**
 * Alipay through its SDK: the server signs the order ("orderinfo"), PayTask pays it (off the main
 * thread) and "9000" means paid (message 2); any other status is a failed payment.
 */
public class AlipayHelper extends OrderPayChannel {

    public AlipayHelper(Activity activity) {
        super(activity, "alipay");
    }

    @Override
    public void pay(final JSONObject order) {
        // PayTask.payV2 blocks until the Alipay screen returns, so it runs on a new thread; the
        // handler still delivers its messages on its own looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> result = new PayTask(activity).payV2(order.optString("orderinfo"), true);
                if ("9000".equals(result.get("resultStatus"))) {
                    handler.sendEmptyMessage(2);
                } else {
                    PayResult.sendResult(handler, null);
                }
            }
        }).start();
    }
}
