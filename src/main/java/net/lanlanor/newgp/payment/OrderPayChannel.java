/*
 * Runs the shared server-order flow for pay channels. startPay checks registration and network,
 * posts the order to createPayOrder, and on an accepted answer hands the server's JSON to pay,
 * which subclasses may override. Subclasses supply a channel name and, optionally, their own pay.
 * They reach the caller through the protected handler, which every startPay sets first. A loading
 * dialog is shown while the request runs.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.payment.api.PayChannel;
import net.lanlanor.newgp.views.DialogUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A pay channel whose order is created on the server first (createPayOrder, with the channel's
 * name). The server's order goes to pay(), which by default opens its pay page ("payurl") in the
 * browser, where the payer's app takes over; a refusal or a failed request goes to the handler as
 * a PayResult (the server's error_message, or null).
 */
public abstract class OrderPayChannel implements PayChannel {
    protected Activity activity;
    /**
     * Replaced on every startPay, so a subclass's pay answers the handler of the latest call.
     */
    protected Handler handler;
    private String channel;
    private Dialog loadingDialog;

    protected OrderPayChannel(Activity activity, String channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void startPay(PlanOrder order, final Handler handler) {
        // Stored before the checks, so pay and the callbacks below always use the handler of this
        // call.
        this.handler = handler;
        // An unregistered user or a missing network only sees a hint; on these paths the handler
        // gets no message at all.
        if (!activity.getSharedPreferences("account", Activity.MODE_PRIVATE).getBoolean("user_registered", false)) {
            DialogUtils.showHint(activity, R.string.vpn_hint, R.string.vpn_register_first);
            return;
        }
        if (!AppConfig.isNetworkAvailable(activity)) {
            DialogUtils.showHint(activity, R.string.vpn_hint, R.string.vpn_check_network);
            return;
        }

        AsyncHttpClient client;
        if (AppConfig.isProxyEnabled()) {
            client = new AsyncHttpClient(AppConfig.getClientConfig(activity));
        } else {
            client = new AsyncHttpClient();
        }
        // Each request may take 20 s, with up to 2 retries and a 10 s wait between them.
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(2, 10000);

        StringEntity entity = null;
        try {
            JSONObject orderJson = new JSONObject();
            orderJson.put("plantype", order.planType);
            orderJson.put("id", order.planId);
            orderJson.put("name", order.name);
            orderJson.put("price", order.price);
            orderJson.put("adjust", order.adjust);
            orderJson.put("adjustedprice", order.adjustedPrice);
            JSONObject requestEntity = new JSONObject();
            requestEntity.put("userdeviceinfo", AppConfig.getDeviceInfo(activity));
            requestEntity.put("channel", channel);
            requestEntity.put("order", orderJson);
            // The total comes from amount(). For example, price "30", adjustedPrice "25" and
            // adjust 1 send total_fee "25", while the order object still carries both prices.
            requestEntity.put("total_fee", order.amount());
            entity = new StringEntity(requestEntity.toString(), "UTF-8");
        } catch (Exception e) {
            ErrorReporter.reportError(activity, 153);
        }

        client.post(activity, AppConfig.baseUrl + "createPayOrder", entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Shown when the request starts; every outcome below calls dismiss.
                loadingDialog = DialogUtils.showLoading(activity, R.string.vpn_loading);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                dismiss();
                // Only a true result goes on to pay. Otherwise the server's error_message becomes
                // the failure text, or null when that key is absent.
                if (response.optBoolean("result")) {
                    pay(response);
                } else {
                    PayResult.sendResult(handler, response.optString("error_message", null));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dismiss();
                PayResult.sendResult(handler, null);
            }

            // The three failure overloads cover error bodies as text, as a JSON array and as a
            // JSON object; all of them report the plain failure.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                dismiss();
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dismiss();
                PayResult.sendResult(handler, null);
            }
        });
    }

    @Override
    public void pay(JSONObject order) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(order.optString("payurl"))));
    }

    private void dismiss() {
        // The dialog stays open when AppConfig.shouldDismissLoading says no. Clearing the field
        // makes a second dismiss do nothing.
        if (loadingDialog != null && AppConfig.shouldDismissLoading(activity)) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
