/*
 * Starts a WeChat app payment for a plan order. startPay checks registration and network, picks
 * the amount to charge, and chooses one of two nearly identical flows by the app's distribution
 * channel. Each flow registers with the WeChat SDK under its own app id and rejects clients whose
 * supported API level is below a fixed minimum. It then posts the order and device info to
 * createWxPreOrder, and on a positive reply fills a PayReq from the returned fields and hands it
 * to the WeChat app with sendReq. The progressDialog field is created in onStart and dismissed and
 * cleared by the other callbacks. Errors reach the caller through PayResult.sendResult or are
 * shown as toasts.
 */
package net.lanlanor.newgp.payment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.nio.charset.UnsupportedCharsetException;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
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
 * WeChat pay channel, start wechat payment if installed properly
 */
public class WeChatPayChannel implements PayChannel {
    /**
     * Used for preferences, toasts, dialogs and creating the WeChat API object.
     */
    private Context context;
    /**
     * Set in each flow's onStart; it stays set and showing when AppConfig.shouldDismissLoading
     * returns false.
     */
    private Dialog progressDialog;

    public WeChatPayChannel(Context context) {
        this.context = context;
    }

    /**
     * The registration and network checks show a hint and return without any message to the
     * handler.
     */
    @Override
    public void startPay(PlanOrder order, Handler handler) {
        // 1. check whether the user is registered and network available
        if (!context.getSharedPreferences("account", Activity.MODE_PRIVATE).getBoolean("user_registered", false)) {
            DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_first);
            return;
        }

        if (!AppConfig.isNetworkAvailable(context)) {
            DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_check_network);
            return;
        }

        // 2. create trade order first
        String subject = order.name, body = order.name;
        String totalFee = order.price;
        // Only adjust == 1 selects the adjusted price; any other value keeps the list price. For
        // example, price "30", adjustedPrice "25" and adjust 1 send "25" as total_fee.
        if (order.adjust == 1) {
            totalFee = order.adjustedPrice;
        }

        // Comparing from the literal also covers a null channel, which goes to the domestic flow
        // like any other value.
        if ("googleplay".equals(AppConfig.getChannel(context))) {
            payWeChatGooglePlay(handler, subject, body, totalFee, order);
        } else {
            payWeChatDomestic(handler, subject, body, totalFee, order);
        }
    }

    /**
     * Empty; this channel is driven through startPay.
     */
    @Override
    public void pay(JSONObject order) {

    }

    /**
     * The Google Play flow. Compared with payWeChatDomestic, it differs in three ways: the app id,
     * a toast when a positive reply carries "retcode", and forwarding the server's error_message
     * to the handler.
     */
    private void payWeChatGooglePlay(final Handler handler, String subject, String body, String totalFee, final PlanOrder order) {
        final String url = AppConfig.baseUrl + "createWxPreOrder";

        final IWXAPI api = WXAPIFactory.createWXAPI(context, AppConfig.gpWeixinAppId);
        // The same api instance is registered here and used later by sendReq in the success
        // callback, so registration happens before any request is sent.
        api.registerApp(AppConfig.gpWeixinAppId);
        // check whether the version support
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();

        // use the proxy config when it is enabled
        AsyncHttpClient client;
        if (AppConfig.isProxyEnabled()) {
            client = new AsyncHttpClient(AppConfig.getClientConfig(context));
        } else {
            client = new AsyncHttpClient();
        }
        // A 30 s timeout, with up to three retries 10 s apart.
        client.setTimeout(30000);
        client.setMaxRetriesAndTimeout(3, 10000);

        StringEntity entity = null;
        try {
            JSONObject jObj = AppConfig.getDeviceInfo(context);
            // The body holds userdeviceinfo, subject, body and total_fee, plus a nested "order"
            // object with the same plan fields that ShoppingPayChannel sends.
            JSONObject requestEntity = new JSONObject();
            requestEntity.put("userdeviceinfo", jObj);
            requestEntity.put("subject", subject);
            requestEntity.put("body", body);
            requestEntity.put("total_fee", totalFee);
            // add order json
            JSONObject orderJson = new JSONObject();
            orderJson.put("plantype", order.planType);
            orderJson.put("id", order.planId);
            orderJson.put("name", order.name);
            orderJson.put("price", order.price);
            orderJson.put("adjustedprice", order.adjustedPrice);
            orderJson.put("adjust", order.adjust);
            requestEntity.put("order", orderJson);
            // message entity used for post
            entity = new StringEntity(requestEntity.toString(), "utf-8");
        } catch (UnsupportedCharsetException e) {
            // Either exception is reported with code 153, and the post below is sent anyway.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }


        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The dialog appears once the request starts, whatever the VPN state, unlike
                // ShoppingPayChannel.
                progressDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The dialog is dismissed only when shouldDismissLoading allows it; otherwise it
                // stays up and the field keeps its reference.
                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (statusCode == 200) {
                    try {
                        boolean result = false;
                        // A missing "result" counts as false; a value that cannot be read as a
                        // boolean throws, which the catch turns into a null result.
                        if (response.has("result")) {
                            result = response.getBoolean("result");
                        }
                        if (result) {
                            // A positive reply that also has "retcode" is treated as an error
                            // here: a toast shows the generic message and the handler gets
                            // nothing.
                            if (response == null || response.has("retcode")) {
                                Toast.makeText(context, AppConfig.unknownErrorMessage, Toast.LENGTH_SHORT).show();
                            } else {
                                // make request to submit pay request
                                PayReq request = new PayReq();
                                // Each getString throws on a missing key, so a reply lacking any
                                // signing field skips sendReq and sends a null result.
                                request.appId = response.getString("appid");
                                request.partnerId = response.getString("partnerid");
                                request.prepayId = response.getString("prepayid");
                                request.nonceStr = response.getString("noncestr");
                                request.timeStamp = response.getString("timestamp");
                                request.packageValue = response.getString("package");
                                request.sign = response.getString("sign");
                                // extData joins name and list price, e.g. "Monthly#30", even when
                                // total_fee used the adjusted price.
                                request.extData = order.name + "#" + order.price;
                                // The SDK hands the request to the WeChat app; this path sends
                                // nothing to the handler.
                                api.sendReq(request);
                            }
                        } else {
                            if (response.has("error_message")) {
                                String data = response.getString("error_message");
                                // In this flow the server's error text reaches the handler.
                                PayResult.sendResult(handler, data);
                            } else {
                                // A rejection without error_message shows a toast only, and the
                                // handler is not notified.
                                Toast.makeText(context, "创建订单失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        PayResult.sendResult(handler, null);
                    }
                } else {
                    // Any status other than 200 is reported as a null result.
                    PayResult.sendResult(handler, null);
                }

            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // Each failure overload dismisses the dialog when allowed and sends a null result.
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }
        });
    }


    /**
     * The domestic flow. It uses noGpWeixinAppId and repeats the Google Play steps, except that
     * the "retcode" and "error_message" cases both send a null result instead of a toast or the
     * server text.
     */
    private void payWeChatDomestic(final Handler handler, String subject, String body, String totalFee, final PlanOrder order) {
        final String url = AppConfig.baseUrl + "createWxPreOrder";

        final IWXAPI api = WXAPIFactory.createWXAPI(context, AppConfig.noGpWeixinAppId);
        // Registration with the domestic app id comes before the support check and before sendReq,
        // which reuses this api instance.
        api.registerApp(AppConfig.noGpWeixinAppId);

        // check whether the version support
        boolean isPaySupported = api.getWXAppSupportAPI() >= 570425345;
        if (!isPaySupported) {
            Toast.makeText(context, "微信版本不支持", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(context, "获取订单中...", Toast.LENGTH_SHORT).show();

        // use the proxy config when it is enabled
        AsyncHttpClient client;
        if (AppConfig.isProxyEnabled()) {
            client = new AsyncHttpClient(AppConfig.getClientConfig(context));
        } else {
            client = new AsyncHttpClient();
        }
        client.setTimeout(30000);
        // The same limits as the Google Play flow: a 30 s timeout and up to three retries 10 s
        // apart.
        client.setMaxRetriesAndTimeout(3, 10000);

        StringEntity entity = null;
        try {
            JSONObject jObj = AppConfig.getDeviceInfo(context);
            JSONObject requestEntity = new JSONObject();
            requestEntity.put("userdeviceinfo", jObj);
            requestEntity.put("subject", subject);
            requestEntity.put("body", body);
            requestEntity.put("total_fee", totalFee);
            JSONObject orderJson = new JSONObject();
            orderJson.put("plantype", order.planType);
            orderJson.put("id", order.planId);
            orderJson.put("name", order.name);
            orderJson.put("price", order.price);
            orderJson.put("adjustedprice", order.adjustedPrice);
            orderJson.put("adjust", order.adjust);
            requestEntity.put("order", orderJson);
            entity = new StringEntity(requestEntity.toString(), "utf-8");
        } catch (UnsupportedCharsetException e) {
            // Build failures are reported with code 153, and the request is still posted.
            ErrorReporter.reportError(context, 153);
        } catch (JSONException e) {
            ErrorReporter.reportError(context, 153);
        }

        client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();

                // The dialog is created when the request starts; later callbacks may leave it
                // showing, depending on shouldDismissLoading.
                progressDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (statusCode == 200) {
                    try {

                        boolean result = false;
                        if (response.has("result")) {
                            result = response.getBoolean("result");
                        }
                        if (result) {
                            // Unlike the Google Play flow, a "retcode" in a positive reply is
                            // passed to the handler as a null result, with no toast.
                            if (response == null || response.has("retcode")) {
                                PayResult.sendResult(handler, null);
                            } else {
                                // make request to submit pay request
                                PayReq request = new PayReq();
                                // A missing field throws JSONException, which ends in a null
                                // result and no sendReq.
                                request.appId = response.getString("appid");
                                request.partnerId = response.getString("partnerid");
                                request.prepayId = response.getString("prepayid");
                                request.nonceStr = response.getString("noncestr");
                                request.timeStamp = response.getString("timestamp");
                                request.packageValue = response.getString("package");
                                request.sign = response.getString("sign");
                                // Uses the list price, not total_fee, so "Monthly#30" is sent even
                                // when 25 was charged.
                                request.extData = order.name + "#" + order.price;
                                api.sendReq(request);
                            }
                        } else {
                            if (response.has("error_message")) {
                                // The server's error_message is present but is not forwarded; the
                                // handler receives null.
                                PayResult.sendResult(handler, null);
                            } else {
                                // Without error_message, only a toast appears and the handler gets
                                // no message.
                                Toast.makeText(context, "创建订单失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException e) {
                        PayResult.sendResult(handler, null);
                    }
                } else {
                    PayResult.sendResult(handler, null);
                }

            }

            @Override
            public void onUserException(Throwable error) {
                super.onUserException(error);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // As in the other failure callbacks, the dialog is dismissed only when allowed and
                // the handler gets a null result.
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // This is the last failure overload, and it follows the same pattern: conditional
                // dismissal, then a null result.
                if (progressDialog != null && AppConfig.shouldDismissLoading(context)) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                PayResult.sendResult(handler, null);
            }
        });
    }

}
