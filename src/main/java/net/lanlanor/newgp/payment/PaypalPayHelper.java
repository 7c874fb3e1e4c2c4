/*
 * Starts a PayPal sale for a plan from a fragment and later has the server confirm the returned
 * proof. startPay builds the payment and opens PayPal's activity through the fragment. The
 * fragment's result code must then pass the proof and the handler to confirmPayment, which posts
 * them and answers the handler.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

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
 * PayPal through its SDK: PaymentActivity takes the payment and answers the fragment's
 * onActivityResult (request 1); a confirmed payment is then checked by the server
 * (confirmPaypalPayment), which answers message 2 (paid) or a PayResult.
 */
public class PaypalPayHelper implements PayChannel {
    private Fragment fragment;

    public PaypalPayHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void startPay(PlanOrder order, Handler handler) {
        // The fragment must be attached, because its activity is used for prefs, for the intents
        // and to start the service.
        Activity activity = fragment.getActivity();
        // An unregistered user only sees a hint, and the handler gets no message. Unlike
        // OrderPayChannel, no network check runs here.
        if (!activity.getSharedPreferences("account", Activity.MODE_PRIVATE).getBoolean("user_registered", false)) {
            DialogUtils.showHint(activity, R.string.vpn_hint, R.string.vpn_register_first);
            return;
        }
        PayPalPayment payment;
        try {
            // The amount string becomes the USD total; for example, "4.99" pays 4.99 USD. A string
            // that BigDecimal cannot parse throws, and that is reported as the plain failure.
            payment = new PayPalPayment(new BigDecimal(order.amount()), "USD", order.name,
                    PayPalPayment.PAYMENT_INTENT_SALE);
        } catch (Exception e) {
            PayResult.sendResult(handler, null);
            return;
        }
        // Uses the production environment with AppConfig's client id; the same configuration goes
        // to both the service and the payment activity.
        PayPalConfiguration config = new PayPalConfiguration()
                .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(AppConfig.paypalClientId);
        Intent service = new Intent(activity, PayPalService.class);
        service.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        // The PayPal service is started before its payment activity opens.
        activity.startService(service);

        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
        // Started from the fragment, so the result returns to that fragment's onActivityResult
        // with request code 1.
        fragment.startActivityForResult(intent, 1);
    }

    @Override
    public void pay(JSONObject order) {
    }

    /**
     * Sends the proof and bnCode as given, together with the device info. Unlike OrderPayChannel,
     * no loading dialog is shown.
     */
    public void confirmPayment(JSONObject proof, final Handler handler, String bnCode) {
        Activity activity = fragment.getActivity();
        AsyncHttpClient client;
        if (AppConfig.isProxyEnabled()) {
            client = new AsyncHttpClient(AppConfig.getClientConfig(activity));
        } else {
            client = new AsyncHttpClient();
        }
        // Same timeouts as order creation: 20 s per request, with up to 2 retries 10 s apart.
        client.setTimeout(20000);
        client.setMaxRetriesAndTimeout(2, 10000);
        StringEntity entity = null;
        try {
            JSONObject requestEntity = new JSONObject();
            requestEntity.put("userdeviceinfo", AppConfig.getDeviceInfo(activity));
            requestEntity.put("proof", proof);
            requestEntity.put("bn_code", bnCode);
            entity = new StringEntity(requestEntity.toString(), "UTF-8");
        } catch (Exception e) {
            ErrorReporter.reportError(activity, 153);
        }
        client.post(activity, AppConfig.baseUrl + "confirmPaypalPayment", entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A true result means paid and sends message 2. Otherwise the server's
                // error_message, or null, goes out as a PayResult.
                if (response.optBoolean("result")) {
                    handler.sendEmptyMessage(2);
                } else {
                    PayResult.sendResult(handler, response.optString("error_message", null));
                }
            }

            // Every shape of failure body ends as the plain failure text.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                PayResult.sendResult(handler, null);
            }
        });
    }
}
