/*
 * Lets the user log in as a different account. onClick checks that both fields are non-empty.
 * switchAccount then posts the credentials, merged into AppConfig's device info, as JSON to the
 * "switchAccount" endpoint, and on an "ok" reply stores the username, password, registration flag
 * and sign-in day count in the "account" preferences. If the VPN was not last seen disconnected,
 * the success path shows a loading dialog and schedules msgStopService on messageHandler, which
 * stops OpenVPNService. The disconnected state that follows, delivered through onStateChanged,
 * then dismisses the dialog and shows the completion hint. The state listener is registered only
 * between onResume and onPause.
 */
package net.lanlanor.newgp.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.core.OpenVPNService;
import net.lanlanor.newgp.core.VpnSession;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.core.VpnStatus.ConnectionLevel;
import net.lanlanor.newgp.views.DialogUtils;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnAccSwitchActivity extends BaseActivity
        implements
        View.OnClickListener, VpnStatus.StateListener {

    /**
     * Sends STOP_SERVICE to OpenVPNService, then also ends the VPN session.
     */
    private void stopVpnService(Context context) {
        Intent vpnService = new Intent(context, OpenVPNService.class);
        vpnService.setAction("STOP_SERVICE");

        context.startService(vpnService);
        // startService only queues the stop intent and returns, so VpnSession.reset runs before
        // OpenVPNService has necessarily handled STOP_SERVICE.
        VpnSession.reset();
    }

    /**
     * Returns as soon as the request is queued; every outcome arrives later through the anonymous
     * JsonHttpResponseHandler. JSON and encoding errors while building the request are reported to
     * ErrorReporter with code 153, and nothing else is shown to the user.
     */
    private void switchAccount(final String name, final String pwd) {
        try {
            String url = AppConfig.baseUrl
                    + "switchAccount";

            com.loopj.android.http.AsyncHttpClient client;

            // With isProxyEnabled the client is built with AppConfig's scheme registry. Otherwise
            // it uses the no-argument constructor.
            if (AppConfig.isProxyEnabled()) {
                client = new com.loopj.android.http.AsyncHttpClient(AppConfig.getClientConfig(this));
            } else {
                client = new com.loopj.android.http.AsyncHttpClient();
            }

            client.setTimeout(5000);// 设置超时

            // In the loopj client the second argument is the pause in milliseconds between
            // retries, so a failing request can be retried up to 3 times, 5000 ms apart, before an
            // onFailure overload runs.
            client.setMaxRetriesAndTimeout(3, 5000);// 设置失败重试次数

            // The credentials are written into the device-info object returned by AppConfig, and
            // that whole object is nested under one key, giving a body shaped like
            // {"userdeviceinfo":{...device fields..., "username":..., "password":...}}.
            JSONObject userDevice = AppConfig.getDeviceInfo(this);
            userDevice.put("username", name);
            userDevice.put("password", pwd);

            JSONObject postParam = new JSONObject();
            postParam.put("userdeviceinfo", userDevice);

            // UTF-8, so names and passwords outside Latin-1 reach the server as typed. This form
            // may throw UnsupportedEncodingException, which is handled by the catch at the end of
            // this method.
            StringEntity entity = new StringEntity(postParam.toString(), "application/json", "utf-8");
            client.post(VpnAccSwitchActivity.this, url, entity, "application/json",
                    new JsonHttpResponseHandler() {

                        // All three onFailure overloads (plain-text, JSON-array and JSON-object
                        // bodies) only dismiss the loading dialog; no error hint reaches the user.
                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, String responseString,
                                Throwable throwable) {
                            super.onFailure(statusCode, headers,
                                    responseString, throwable);

                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, Throwable throwable,
                                JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }

                        @Override
                        public void onFailure(int statusCode,
                                Header[] headers, Throwable throwable,
                                JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode,
                                Header[] headers, JSONObject response) {
                            // The dialog is dismissed before any parsing, so a malformed reply
                            // that lands in the catch below still leaves no loading dialog on
                            // screen.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            try {
                                // Only status 200 is handled; a reply with any other value in
                                // "reply" is shown verbatim as the hint text, and nothing is
                                // saved.
                                if (statusCode == 200) {
                                    String result = response.getString("reply");
                                    if ("ok".equals(result)) {
                                        // The day count is read before the editor is opened, so a
                                        // missing or non-numeric "signcontinuousdays" throws into
                                        // the catch and no credentials are stored. A value of 7 is
                                        // saved as the string "7".
                                        String signedDaysCount = Integer
                                                .toString(response
                                                        .getInt("signcontinuousdays"));
                                        SharedPreferences accountPrefs = getSharedPreferences(
                                                        "account",
                                                        Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = accountPrefs.edit();
                                        edit.putBoolean("user_registered", true);
                                        edit.putString("username", name);
                                        edit.putString("password", pwd);
                                        edit.putString("sign_continous_days",
                                                signedDaysCount);
                                        // These are the keys other screens in this package read:
                                        // "user_registered" gates VpnAccSecurityActivity and
                                        // VpnAccUserActivity, and "username" is displayed and
                                        // copied by VpnAccUserActivity.
                                        edit.commit();

                                        // connectionState starts at 0, which matches no state
                                        // code, so before any VPN state has been received this
                                        // branch also treats the VPN as running and stops it.
                                        if (connectionState != msgDisconnected) {
                                            // VPN尚未断开时，先停止VPN服务
                                            Message msg = messageHandler
                                                    .obtainMessage();
                                            // The stop runs through the handler 500 ms later
                                            // instead of directly inside this callback. The
                                            // loading dialog shows again until the disconnect
                                            // state arrives and shows the completion hint.
                                            loadingDialog = DialogUtils.showLoading(
                                                    VpnAccSwitchActivity.this,
                                                    R.string.vpn_loading);
                                            msg.what = msgStopService;
                                            messageHandler.sendMessageDelayed(
                                                    msg, 500); // 断开连接
                                        } else {
                                            // The VPN is already disconnected, so the completion
                                            // hint is shown at once without the stop-and-wait
                                            // path.
                                            DialogUtils
                                                    .showHint(VpnAccSwitchActivity.this,
                                                            R.string.vpn_account_hint,
                                                            R.string.vpn_account_change_done);
                                        }
                                    } else {
                                        DialogUtils.showHintText(
                                                VpnAccSwitchActivity.this,
                                                R.string.vpn_account_hint,
                                                result);
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse failure, including a missing "reply" key, is reported
                                // with the same code 153 used for request-building errors.
                                ErrorReporter.reportError(
                                        VpnAccSwitchActivity.this,
                                        153);
                            }
                        }

                        @Override
                        public void onUserException(Throwable throwable) {
                            super.onUserException(throwable);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            // A new loading dialog is assigned each time a request starts;
                            // whichever callback finishes the request dismisses it and clears the
                            // field.
                            loadingDialog = DialogUtils.showLoading(
                                    VpnAccSwitchActivity.this,
                                    R.string.vpn_loading);
                        }
                    });

        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(this,
                    153);
        } catch (JSONException e) {
            ErrorReporter.reportError(this,
                    153);
        }
    }

    /**
     * Views bound once in onCreate and used by onClick to read input and toggle password
     * visibility.
     */
    EditText usernameEdit;
    EditText passwordEdit;
    ImageView passwordToggle;
    TextView findPasswordView;
    TextView confirmButton;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread.
     * onStateChanged posts through it so that dialog work runs on that thread, whatever thread
     * VpnStatus calls back from.
     */
    private Handler messageHandler;

    /**
     * msgConnected through msgConnecting double as values of connectionState; msgStopService is
     * only a handler command and is never stored there.
     */
    private final int msgConnected = 1;
    private final int msgDisconnected = 2;
    private final int msgNoNetwork = 3;
    private final int msgConnecting = 4;
    private final int msgStopService = 5;

    /**
     * Static, so the last known state is shared by every instance of this activity and survives
     * after an instance is destroyed.
     */
    private static int connectionState = 0;

    /**
     * Maps the ConnectionLevel to one of four codes, posts that code to messageHandler and records
     * it in connectionState. The branches are tested in order, so a "RECONNECTING" state whose
     * level is LEVEL_NOTCONNECTED counts as disconnected. A level that matches no branch posts
     * nothing and leaves connectionState unchanged.
     */
    @Override
    public void onStateChanged(String state, String logmessage,
            int localizedResId, ConnectionLevel level) {
        // update connect status
        Message msg = Message.obtain();

        if (level == ConnectionLevel.LEVEL_CONNECTED) {
            msg.what = msgConnected;
            messageHandler.sendMessage(msg);

            connectionState = msgConnected;
        } else if ((level == ConnectionLevel.LEVEL_NOTCONNECTED)
                || (level == ConnectionLevel.LEVEL_VPNPAUSED)
                || (level == ConnectionLevel.UNKNOWN_LEVEL)) {

            msg.what = msgDisconnected;
            messageHandler.sendMessage(msg);
            connectionState = msgDisconnected;

        } else if ((level == ConnectionLevel.LEVEL_AUTH_FAILED)
                || (level == ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET)
                || (level == ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED)
                || ("RECONNECTING".equals(state))) {

            msg.what = msgConnecting;
            messageHandler.sendMessage(msg);
            connectionState = msgConnecting;

        } else if (level == ConnectionLevel.LEVEL_NONETWORK) {

            msg.what = msgNoNetwork;
            messageHandler.sendMessage(msg);
            connectionState = msgNoNetwork;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back:
                onBackPressed();
                break;
            // passwordHidden is true when the next click will reveal the text. Each click flips
            // it and swaps the icon to match.
            case R.id.iv_accswitch_pwd:
                // 改变密码是否可见
                if (passwordHidden) {
                    passwordToggle.setBackgroundResource(R.drawable.password_display);
                    passwordEdit
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());

                    //将光标置为最后
                    passwordEdit.setSelection(passwordEdit.getText().toString()
                            .length());
                    passwordHidden = !passwordHidden;
                } else {
                    passwordToggle.setBackgroundResource(R.drawable.password_hiding);
                    passwordEdit
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                    //将光标置为最后
                    passwordEdit.setSelection(passwordEdit.getText().toString()
                            .length());
                    passwordHidden = !passwordHidden;
                }

                break;
            case R.id.vpnaccswitch_btn_ok:
                String name = usernameEdit.getText().toString();
                String pwd = passwordEdit.getText().toString();

                // The name is checked first, so when both fields are empty only the name warning
                // appears. Only the empty string is rejected; whitespace-only input is sent to the
                // server.
                if (!name.equals("") && !pwd.equals("")) {
                    switchAccount(name, pwd);
                } else if (name.equals("")) {
                    // 未输入名字
                    DialogUtils.showHint(this,
                            R.string.vpn_account_hint,
                            R.string.vpn_account_change_warning_name);
                } else {
                    // 未输入密码
                    DialogUtils.showHint(this,
                            R.string.vpn_account_hint,
                            R.string.vpn_account_change_warning_pwd);
                }

                break;

            case R.id.vpnaccswitch_find:

                // Opens the same password-recovery screen as the security menu, without any
                // registration check.
                Intent intent = new Intent(this, VpnAccPwdFindActivity.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    /**
     * loadingDialog is created in the request's start callback, and again while the VPN stops
     * after a switch, and reset to null by whichever callback dismisses it. resultDialog stops the
     * completion hint from being shown twice.
     */
    private Dialog loadingDialog = null;
    private Dialog resultDialog = null;
    private RelativeLayout toolbarLayout = null;
    boolean passwordHidden = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccswitch);
        setupWindow();



        // Only msgDisconnected and msgStopService do any work; msgConnected is an empty case, and
        // msgNoNetwork and msgConnecting fall through to default.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgConnected:

                        break;
                    case msgDisconnected:
                        // The dialog is dismissed only while one is showing and
                        // AppConfig.isAccountSwitched reports a switch, so disconnects that have
                        // nothing to do with a switch leave the screen unchanged. resultDialog is
                        // not reset anywhere in this class, so the completion hint appears at most
                        // once per activity instance.
                        if (loadingDialog != null
                                && AppConfig.isAccountSwitched(VpnAccSwitchActivity.this)) {
                            loadingDialog.dismiss();
                            loadingDialog = null;

                            if (resultDialog == null) {
                                resultDialog = DialogUtils
                                        .showHint(VpnAccSwitchActivity.this,
                                                R.string.vpn_account_hint,
                                                R.string.vpn_account_change_done);
                            }
                        }

                        break;
                    case msgStopService:
                        // Runs 500 ms after the successful reply, on the main thread, as scheduled
                        // by the success callback.
                        stopVpnService(VpnAccSwitchActivity.this);
                        break;
                    default:
                        break;
                }
            }

        };

        usernameEdit = (EditText) findViewById(R.id.vpnaccswitch_username);
        passwordEdit = (EditText) findViewById(R.id.vpnaccswitch_password);
        findPasswordView = (TextView) findViewById(R.id.vpnaccswitch_find);
        findPasswordView.setOnClickListener(this);
        passwordToggle = (ImageView) findViewById(R.id.iv_accswitch_pwd);
        passwordToggle.setOnClickListener(this);
        confirmButton = (TextView) findViewById(R.id.vpnaccswitch_btn_ok);
        confirmButton.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_account_change);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Once removed, state changes while the activity is paused neither post messages nor
        // update connectionState; onResume registers the listener again.
        VpnStatus.removeStateListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar_layout);

        // Paired with the removal in onPause, so this activity is registered as a state listener
        // only while it is in the foreground.
        VpnStatus.addStateListener(this);
    }
}
