/*
 * Checks an order's googleSku against the two SKU lists given to setSkus, and always answers with
 * a PayResult, never with message 2. Until setSkus is called both lists are empty, so every order
 * gets the not-offered text.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.payment.api.PayChannel;

import org.json.JSONObject;

/**
 * Google Play purchases of the plans' SKUs (plan type 1 and plan type 0 lists from the plan list).
 * A plan whose SKU is not among them gets the "not offered" text. Play's billing library is not
 * part of this build, so an offered SKU still ends as an unpaid purchase (PayResult null).
 */
public class GooglePayHelper implements PayChannel {
    private Activity activity;
    private List<String> typeOneSkus = new ArrayList<String>();
    private List<String> typeZeroSkus = new ArrayList<String>();

    public GooglePayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the list objects that were passed in, so later changes the caller makes to them are
     * seen here.
     */
    public void setSkus(List<String> typeOneSkus, List<String> typeZeroSkus) {
        this.typeOneSkus = typeOneSkus;
        this.typeZeroSkus = typeZeroSkus;
    }

    @Override
    public void startPay(PlanOrder order, Handler handler) {
        // A SKU found in either list passes. For example, a null googleSku passes only if one of
        // the lists contains null.
        if (!typeOneSkus.contains(order.googleSku) && !typeZeroSkus.contains(order.googleSku)) {
            PayResult.sendResult(handler, activity.getString(R.string.vpn_recharge_no_support_googlepay));
            return;
        }
        PayResult.sendResult(handler, null);
    }

    @Override
    public void pay(JSONObject order) {
    }
}
