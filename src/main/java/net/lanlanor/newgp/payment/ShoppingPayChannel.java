/*
 * Checks that the account is registered and the network is up, then posts the plan order, device
 * info and two pixel sizes to the createShoppingOrder endpoint. On a positive reply it opens
 * ShoppingPayActivity with the returned code URL and the order JSON. startPay runs the checks and
 * hands off to createShoppingOrder. The loadingDialog field is shared between that method, which
 * may create it, and the response callbacks, which dismiss and clear it. Server rejections, empty
 * code URLs and request failures go back through PayResult.sendResult on the caller's handler.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.activities.ShoppingPayActivity;
import net.lanlanor.newgp.payment.PayResult;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.payment.api.PayChannel;
import net.lanlanor.newgp.views.DialogUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay channel that creates a shopping order and opens its pay code in ShoppingPayActivity.
 */

public class ShoppingPayChannel implements PayChannel {
    /**
     * Used for preferences, resources, dialogs and starting the pay activity; createShoppingOrder
     * casts it to Activity, so it must be one.
     */
    private Context context;
    /**
     * Null whenever no loading dialog is showing.
     */
    private Dialog loadingDialog;

    public ShoppingPayChannel(Context context) {
        this.context = context;
    }

    /**
     * Empty; payments through this channel go through startPay instead.
     */
    @Override
    public void pay(JSONObject order) {
    }

    @Override
    public void startPay(final PlanOrder order, final Handler handler) {
        // 1. check whether the user is registered and network available
        if (!context.getSharedPreferences("account", Activity.MODE_PRIVATE).getBoolean("user_registered", false)) {
            DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_first);
            return;
        }

        // Both early returns show a hint only and never notify the handler.
        if (!AppConfig.isNetworkAvailable(context)) {
            DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_check_network);
            return;
        }

        // 2. create the shopping order and start pay
        createShoppingOrder(order, handler);
    }

    /**
     * The loading dialog is shown only while AppConfig.isVpnRunning() is false. The callbacks test
     * the field for null before dismissing, so nothing is dismissed when no dialog was shown, and
     * clearing the field stops a second callback from dismissing it again.
     */
    private void createShoppingOrder(PlanOrder order, final Handler handler) {
        // 1. show loading
        if (!AppConfig.isVpnRunning()) {
            loadingDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float scale = metrics.density;
        // getDimension returns pixels for the current display, so the sent width and height vary
        // with density; the cast drops fractions, e.g. 200.7 becomes 200.
        int width = (int) context.getResources().getDimension(R.dimen.wechat_scan_qrcode_width);
        int height = (int) context.getResources().getDimension(R.dimen.wechat_scan_qrcode_heigh);

        // 2. create order using internal access config
        final String url = AppConfig.baseUrl + "createShoppingOrder";
        AsyncHttpClient client;
        if (AppConfig.isProxyEnabled()) {
            client = new AsyncHttpClient(AppConfig.getClientConfig(context));
        } else {
            client = new AsyncHttpClient();
        }
        // Connect and response timeouts are both 20 s; setMaxRetriesAndTimeout allows up to two
        // retries, 10 s apart.
        client.setTimeout(20000);
        client.setConnectTimeout(20000);
        client.setResponseTimeout(20000);
        client.setMaxRetriesAndTimeout(2, 10000);

        // 3. device info and message entity
        final JSONObject jObj = AppConfig.getDeviceInfo(context);
        StringEntity entity = null;
        // Declared outside the try and final because the success callback passes this order
        // object, not the full request body, to ShoppingPayActivity as "requestEntity".
        final JSONObject orderJson = new JSONObject();
        try {
            JSONObject requestEntity = new JSONObject();
            orderJson.put("plantype", order.planType);
            orderJson.put("id", order.planId);
            orderJson.put("name", order.name);
            orderJson.put("price", order.price);
            orderJson.put("adjust", order.adjust);
            orderJson.put("adjustedprice", order.adjustedPrice);
            requestEntity.put("order", orderJson);
            requestEntity.put("userdeviceinfo", jObj);
            requestEntity.put("width", width);
            requestEntity.put("height", height);

            entity = new StringEntity(requestEntity.toString(), "UTF-8");
        } catch (Exception e) {
            // Any failure while building the body is reported with code 153; the post below still
            // runs.
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Clearing the field after dismiss keeps a later callback from dismissing the same
                // dialog twice.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // Only status 200 is acted on; any other success status leaves the handler without
                // a message.
                if (statusCode == 200) {
                    if (response.optBoolean("result")) {
                        String codeurl = response.optString("codeurl");
                        // optString yields "" for a missing key, so a missing or empty codeurl
                        // ends in a result with a null message and no activity.
                        if (codeurl == null || "".equals(codeurl) || codeurl.length() < 1) {
                            PayResult.sendResult(handler, null);
                        } else {
                            Intent intent = new Intent(context, ShoppingPayActivity.class);
                            intent.putExtra("requestEntity", orderJson.toString());
                            intent.putExtra("codeurl", codeurl);
                            context.startActivity(intent);
                        }
                    } else {
                        String errorMsg = null;
                        try {
                            // getString throws when "error_message" is absent; the catch leaves
                            // errorMsg null, so the handler then receives null.
                            errorMsg = response.getString("error_message");
                        } catch (JSONException e) {
                        }
                        PayResult.sendResult(handler, errorMsg);
                    }
                }
            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);

                // Every failure path dismisses the dialog if one is showing and sends a null
                // message, so the caller gets no server text.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                PayResult.sendResult(handler, null);
            }
        });
    }
}
