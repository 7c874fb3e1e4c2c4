/*
 * Drives the main connect screen of a VPN client: it shows connection state, sends a preauth
 * request whose JSON reply becomes a VPN config, starts a local tunnel through a bound tunnel
 * service and then starts the LaunchVPN activity. A tap on the state icon leads through VPN
 * consent, startConnect and preauth to connect, which finishes on a worker thread by calling
 * launchVpn. State reports from the VPN service arrive in onStateChanged, onVpnStopped,
 * onVpnInterrupted and onNewLog, which post codes to uiHandler, where the views and the static
 * connectState are updated. Static fields such as connectState, suppressState, tunFailed and the
 * dialog and notice settings outlive any one view and are shared with the static setters. The
 * tunnel and ping services are bound in onCreateView and unbound in onDestroyView, so connect gets
 * past its first check only while a tunnel binding is live.
 */
package net.lanlanor.newgp.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanlanor.newgp.DispatchServer;
import net.lanlanor.newgp.LaunchVPN;
import net.lanlanor.newgp.R;
import net.lanlanor.newgp.VpnConfig;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.access.FeatureFlags;
import net.lanlanor.newgp.access.NoticeFetcher;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.activities.ConnectActivity;
import net.lanlanor.newgp.activities.VpnHelpActivity;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.activities.feedback.FeedbackApi;
import net.lanlanor.newgp.core.ConfigParser;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.core.OpenVPNService;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.core.VpnSession;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.model.DispatchRecord;
import net.lanlanor.newgp.model.FeedbackItem;
import net.lanlanor.newgp.ping.PingService;
import net.lanlanor.newgp.storage.FeedbackLoader;
import net.lanlanor.newgp.storage.ServerDao;
import net.lanlanor.newgp.tunnel.ITunnelService;
import net.lanlanor.newgp.tunnel.TunnelService;
import net.lanlanor.newgp.views.BadgeTextView;
import net.lanlanor.newgp.views.DialogUtils;
import net.lanlanor.newgp.views.MarqueeTextView;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each listener role is wired at a different point: the VpnStatus state listener is added in
 * onCreateView and removed in onDestroyView, the account status listener is added in onResume for
 * registered users and in msgReadyToPreauth, and the DeathRecipient is linked to the tunnel binder
 * when that service connects.
 */
public class ConnectFragment extends Fragment implements IBinder.DeathRecipient, View.OnClickListener, ServerRequests.AccountStatusListener, VpnStatus.StateListener, VpnServerFragment.ServerSelectListener, RemainderNotifier.RemainderListener, TrafficNotifier.TrafficListener {
    /**
     * Static because the static showNotice and its close listener hide it; like the other static
     * notice views it holds the view from the most recent onCreateView, so showNotice must not run
     * before the first onCreateView has assigned them.
     */
    private static TextView titleText;
    /**
     * Message codes for uiHandler. msgConnected and code2 share the value 1. connectState reuses
     * the same numbers: 1 connected, 2 disconnected, 3 connecting, 7 waiting for network.
     */
    private final int msgConnected = 1;
    private TextView stateText = null;
    private final int code2 = 1;
    private final int msgDisconnected = 2;
    private final int msgConnecting = 3;
    private final int msgVpnInterrupted = 4;
    private final int msgVpnStopped = 5;
    private final int msgTunOpenFailed = 6;
    private final int msgWaitingNetwork = 7;
    private final int msgReadyToPreauth = 8;
    private final int msgReplyStatus = 9;
    private final int msgClickState = 10;
    private final int msgDefaultGroups = 11;
    private final int msgConnectSaved = 12;
    private final int msgHasRecharge = 13;
    private final int msgRechargeCheckFailed = 14;
    private final int msgClickServer = 15;
    private final int msgPreauth = 16;
    private View stateBackground = null;
    private ProgressBar loadingBar = null;
    private ProgressWheel progressWheel = null;
    private ImageView stateIcon = null;
    private TextView actionText = null;
    private ImageView remainderIcon = null;
    private TextView remainderLabel = null;
    private TextView remainderValue = null;
    private MarqueeTextView helpMarquee = null;
    /**
     * Request code for the system VPN consent screen started from onClick; onActivityResult tells
     * it apart from request code 1, which is used for the server page.
     */
    private final int vpnConsentRequest = 96;
    /**
     * Set by onNewLog when the tun-open error appears, and cleared by whichever of msgDisconnected
     * or msgWaitingNetwork is handled next.
     */
    private static boolean tunFailed = false;
    /**
     * Holds the last handled state code and is static, so it survives view recreation. It starts
     * at 0, which matches no branch in onClick, so tapping the state icon does nothing until a
     * first state message has been handled; launchVpn also sets it to 3 from a worker thread.
     */
    private static int connectState = 0;
    /**
     * Dialog settings from setDialogConfig: time 0 with type 0 shows the dialog at once, while
     * time 1 with type 0 waits for the next connected message and is then set to -1, so it appears
     * only once per setDialogConfig call.
     */
    private static int dialogShowTime = 0;
    private static int dialogShowType = 0;
    /**
     * The same scheme for the notice bar through setNoticeConfig and showNotice: time 0 shows the
     * panel at once, time 1 with type 1 waits for the next connected message, after which the time
     * becomes -1.
     */
    private static int noticeShowTime = 0;
    private static int noticeShowType = 0;
    private static ImageView noticeClose;
    private static MarqueeTextView noticeText;
    static JSONObject dialogConfig = null;
    static JSONObject noticeConfig = null;
    /**
     * The backupconfig object from the last preauth reply; connect consults it only when no bridge
     * was found, either to switch to that config or to show its over-limit dialog and abort.
     */
    private JSONObject backupConfig = null;
    private static RelativeLayout noticePanel;
    /**
     * Read only by buildConfig, where a non-null value is added as an extra /32 excluded route in
     * debuggable builds.
     */
    private static String vpnGateway = null;
    /**
     * Update details from the last preauth reply. needUpdate "1" with updateAction "5" defers the
     * update dialog to the connected message; any other action shows it right after preauth and
     * aborts the connect.
     */
    private static String needUpdate = null;
    private static String updateUrl = null;
    private static String updateDescription = null;
    private static String updateTitle = null;
    private static String updateAction = "0";
    /**
     * Non-empty after a preauth reply whose vpnconfigdispatch carries switchgrouphint; connect
     * then makes switchGroup the selected dispatch group and toasts this text. A missing key reads
     * as the empty string through optString.
     */
    private String switchGroupHint = "";
    private DispatchServer switchGroup = new DispatchServer();
    /**
     * Starts true; only when a reply sets it false does a chosen bridge replace the tunnel address
     * and port and clear the tunnel method.
     */
    private boolean bridgeUseObfs = true;
    /**
     * The multigroup object from the last preauth reply, which serves as the candidate list handed
     * to pickBridge.
     */
    private JSONObject multiGroup = null;
    /**
     * Unread feedback from FeedbackLoader; a non-empty list makes the help badge visible, both in
     * onCreateView and again on each onResume.
     */
    List<FeedbackItem> helpItems = null;
    /**
     * Set once pingConnection binds and left set after unbinding, since neither
     * onServiceDisconnected nor unbindPingService clears it.
     */
    private PingService pingService = null;
    /**
     * On bind the ping service gets a null handler, so finishing a run triggers no preauth. A run
     * starts only when the service is idle and VpnService.prepare returns null, meaning consent
     * was already given.
     */
    private ServiceConnection pingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            PingService.PingBinder binder = (PingService.PingBinder) service;
            ConnectFragment.this.pingService = binder.getService();
            ConnectFragment.this.pingService.setHandler(null);
            if (!ConnectFragment.this.pingService.isRunning() && VpnService.prepare(ConnectFragment.this.getActivity())==null) {
                ConnectFragment.this.pingService.start();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

        }
    };
    private static ObjectAnimator stateAnimator = null;
    private LinearLayout shareLayout;
    private LinearLayout helpLayout;
    private BadgeTextView helpBadge;
    private LinearLayout layoutOne;
    private LinearLayout layoutTwo;
    LinearLayout serverLayout;
    /**
     * Set in onCreateView and read in onResume, which uses it instead of getActivity for the
     * account preferences.
     */
    public static Activity hostActivity;

    /**
     * Points at the fragment whose view was created last; the static dialog and notice helpers and
     * msgReadyToPreauth reach the activity through it.
     */
    public static Fragment currentFragment = null;

    /**
     * A Handler built with no Looper argument binds to the looper of the thread that creates the
     * fragment. Worker threads, the HTTP callbacks and the VPN status callbacks all post codes
     * here, and the switch below updates the views and connectState on that looper's thread.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case msgConnected: //connect success.
                    if(isAdded()) {
                        VpnConfig config = VpnManager.getInstance(getActivity()).getConfig();

                        hideProgress();

                        stateText.setText(config.configName);
                        actionText.setVisibility(View.GONE);
                        stateIcon.setImageResource(R.drawable.icon_connect_state_bg1);
                        stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_connected));
                        // The post-connect notice is fetched on every connected message, and the
                        // notice bar gets its connected background.
                        new NoticeFetcher(getActivity()).fetchPostNotice();
                        noticePanel.setBackgroundResource(R.drawable.notice_shape_after);
                    }
                    actionText.setClickable(true);

                    // Every connected message also sends postauth, whose reply is never read.
                    postAuth();

                    connectState = 1;

                    // Deferred update dialog: only action "5" reaches this point, because preauth
                    // has already shown the other actions. Resetting needUpdate to "0" keeps the
                    // dialog from showing again until the next preauth reply.
                    if ("1".equals(needUpdate) && "5".equals(updateAction) && isAdded()) {
                        new DialogUtils().showUpdateDialog(getActivity(), updateTitle, updateDescription, updateAction, updateUrl, uiHandler, null);
                        needUpdate = "0";
                    }

                    // A dialog set with show time 1 and type 0 appears on the first connect after
                    // setDialogConfig; the value -1 keeps later connects from showing it again.
                    if (dialogShowTime == 1 && isAdded()) {
                        if (dialogShowType == 0) {
                            new DialogUtils().showDialog(currentFragment.getActivity(), dialogConfig, null, 0);
                            dialogShowTime = -1;
                        }
                    }

                    // A notice bar set with show time 1 and type 1 is revealed here, hiding the
                    // title in its place, once per setNoticeConfig.
                    if (noticeShowTime == 1 && isAdded()) {
                        if (noticeShowType == 1) {
                            noticePanel.setVisibility(View.VISIBLE);
                            titleText.setVisibility(View.GONE);
                            noticeShowTime = -1;
                        }
                    }
                    break;
                // While suppressState is true this whole branch is skipped, so neither the views
                // nor connectState change. Otherwise registered users get the connect prompt and
                // unregistered users get the register prompt.
                case msgDisconnected: //connect failed
                    if (!suppressState) {
                        if (isAdded()) {
                            SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                            boolean registered = prefs.getBoolean("user_registered", false);
                            if (registered) {
                                actionText.setText(R.string.vpn_action_click_connect);
                                actionText.setVisibility(View.VISIBLE);
                                stateIcon.setImageResource(R.drawable.icon_connect_state_bg);
                                stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
                                noticePanel.setBackgroundResource(R.drawable.notice_shape_before);
                            } else {
                                actionText.setText(R.string.vpn_action_click_register);
                            }
                        }

                        // After a tun-open failure, msgTunOpenFailed has already written the
                        // failure text into stateText. The flag skips the "disconnected" text once
                        // so that message stays visible.
                        if (tunFailed) {
                            tunFailed = false;
                        } else {
                            if (isAdded()) {
                                stateText.setText(R.string.vpn_state_disconnected);
                            }
                        }

                        actionText.setClickable(true);
                        hideProgress();

                        // connectState 2 lets the next tap on the state icon start a new connect.
                        connectState = 2;
                    }
                    break;
                // Shows the spinner and the connecting text with the current config name, keeps
                // the action text visible and records state 3, during which tapping the state icon
                // does nothing.
                case msgConnecting:  //connecting
                    if(isAdded()) {

                        VpnManager manager = VpnManager.getInstance(getActivity());
                        VpnManager.refresh(getActivity());

                        VpnConfig config = manager.getConfig();

                        actionText.setVisibility(View.VISIBLE);
                        stateIcon.setImageResource(R.drawable.icon_connect_state_bg);
                        stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
                        noticePanel.setBackgroundResource(R.drawable.notice_shape_before);

                        showProgress();

                        actionText.setText(R.string.state_connecting);
                        stateText.setText(config.configName);
                    }

                    connectState = 3;
                    break;
                // msgVpnInterrupted comes from onVpnInterrupted and msgVpnStopped from
                // onVpnStopped. Both tear down the local tunnel, the VPN service and the session.
                case msgVpnInterrupted:
                case msgVpnStopped:
                    if (isAdded()) {
                        actionText.setClickable(true);

                        SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                        boolean registered = prefs.getBoolean("user_registered", false);
                        if (registered) {
                            actionText.setText(R.string.vpn_action_click_connect);
                            actionText.setVisibility(View.VISIBLE);
                            stateIcon.setImageResource(R.drawable.icon_connect_state_bg);
                            stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
                            noticePanel.setBackgroundResource(R.drawable.notice_shape_before);
                            stateText.setText(R.string.vpn_state_disconnected);
                            hideProgress();
                        } else {
                            actionText.setText(R.string.vpn_action_click_register);
                        }
                    }

                    // These steps run even when the fragment is detached. abortConnect sends
                    // STOP_SERVICE again, resets the session, stops the tunnel, clears
                    // suppressState and posts msgDisconnected, which then redraws the disconnected
                    // state that onVpnStopped or onVpnInterrupted had suppressed.
                    stopTunnel();
                    abortConnect(getActivity());
                    VpnSession.reset();

                    connectState = 2;
                    break;

                // Only the text changes here; the next msgDisconnected or msgWaitingNetwork sees
                // tunFailed and leaves this text in place.
                case msgTunOpenFailed:
                    stateText.setText(R.string.vpn_tun_open_failed);
                    break;

                // Mirrors msgDisconnected but prompts the user to wait for the network and records
                // state 7; in that state a tap on the state icon only shows a hint, and only while
                // the network is still down.
                case msgWaitingNetwork:
                    if(!suppressState) {
                        if(isAdded()) {
                            SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                            boolean registered = prefs.getBoolean("user_registered", false);
                            if (registered) {
                                actionText.setText(R.string.vpn_action_wait_network);
                                stateIcon.setImageResource(R.drawable.icon_connect_state_bg);
                                stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
                                noticePanel.setBackgroundResource(R.drawable.notice_shape_before);
                            } else {
                                actionText.setText(R.string.vpn_action_click_register);
                            }
                        }

                        if(tunFailed) {
                            tunFailed = false;
                        }else{
                            if(isAdded()) {
                                stateText.setText(R.string.vpn_state_disconnected);
                            }
                        }

                        actionText.setClickable(true);
                        hideProgress();

                        connectState = 7;
                    }
                    break;

                // If a ping run is still going, the handler is handed to the ping service instead
                // of calling preauth now. Registering currentFragment for account status and
                // fetching feedback happen even when getActivity returns null.
                case msgReadyToPreauth:
                    if (getActivity() != null) {
                        if (!pingService.isRunning()) {
                            preauth(getActivity());
                        } else {
                            pingService.setHandler(uiHandler);
                        }
                    }
                    final ServerRequests asyncCallWS = new ServerRequests(getActivity());
                    asyncCallWS.addAccountStatusListener((ServerRequests.AccountStatusListener) currentFragment);

                    FeedbackApi feedback = new FeedbackApi(getActivity());
                    feedback.fetchFeedback();
                    break;

                // msg.obj carries a status string. "ok" connects with currentConfig when it exists
                // and the fragment is added; any other text is shown as the hint body and the
                // connect is aborted.
                case msgReplyStatus:
                    if(getActivity()!=null) {
                        String vpnWebStatus = (String) msg.obj;
                        if ("ok".equals(vpnWebStatus)) {
                            if(isAdded() && currentConfig!=null) {
                                connect(getActivity(), currentConfig);
                            }
                        } else {
                            DialogUtils.showHintText(getActivity(), R.string.vpn_hint, vpnWebStatus);
                            abortConnect(getActivity());
                        }
                    }
                    break;

                // Lets other code trigger a tap on the state icon, which runs the onClick logic
                // for the current connectState.
                case msgClickState:
                    stateIcon.performClick();
                    break;

                // msg.obj is a JSONArray of groups, and each entry with defaultserver 1 becomes
                // the selected dispatch group, is saved and starts preauth. For entries with
                // defaultserver 0 and then defaultserver 1 with id 5, only group 5 is saved and
                // one preauth runs; two default entries would run preauth twice, and the last one
                // saved wins. A malformed entry is reported and the loop goes on.
                case msgDefaultGroups:
                    JSONArray groupArray = (JSONArray) msg.obj;
                    for (int i = 0; i < groupArray.length(); i++) {
                        try {
                            JSONObject jso = groupArray.getJSONObject(i);
                            int defaultServer = jso.getInt("defaultserver");
                            if (defaultServer == 1) {
                                dispatchGroup = new DispatchServer();
                                dispatchGroup.id = jso.getInt("id");
                                dispatchGroup.name = jso.getString("name");
                                dispatchGroup.type = jso.getInt("type");
                                VpnManager manager = VpnManager.getInstance(getActivity());
                                VpnManager.setSelectedDispatch(dispatchGroup);
                                VpnManager.saveSelectedDispatch(ConnectFragment.this.getActivity(), dispatchGroup);
                                if (getActivity() != null) {
                                    preauth(getActivity());
                                }
                            }
                        } catch (JSONException e) {
                            ErrorReporter.reportError(ConnectFragment.this.getActivity(), 153);
                        }
                    }
                    break;

                // Connects straight away with the config VpnManager holds, without a new preauth;
                // nothing happens when no config is stored.
                case msgConnectSaved:
                    VpnConfig config = VpnManager.getInstance(getActivity()).getConfig();
                    if(config!=null) {
                        connect(getActivity(), config);
                    }
                    break;

                // Lets other code open the server page through the same onClick path as a tap.
                case msgClickServer:
                    serverLayout.performClick();
                    break;
                // Runs preauth only while the fragment is attached.
                case msgPreauth:
                    if (isAdded()) {
                        preauth(getActivity());
                    }
                    break;
            }
        }
    };

    /**
     * Holds the binding to TunnelService. Linking to death makes binderDied run if the tunnel's
     * process dies; linkToDeath throws RemoteException when the binder is already dead, and that
     * case is ignored here.
     */
    private class TunnelConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            tunnelBinder = service;
            tunnelService = ITunnelService.Stub.asInterface(tunnelBinder);
            try {
                service.linkToDeath(ConnectFragment.this, 0);
            } catch (RemoteException e) {

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            tunnelBinder = null;
            tunnelService = null;
        }
    }

    /**
     * The config that connect uses. It is set only by applyDispatchConfig when a preauth reply or
     * a backup config builds successfully, and it is null until then, which the callers of connect
     * check.
     */
    private VpnConfig currentConfig;
    /**
     * Posts device info, the selected dispatch group and stored ping results to preauth3. When
     * offline, no request is sent and the user only sees a hint. When online, the reply sets the
     * config, update state and identifiers, then ends in connect, a dialog or abortConnect.
     */
    private void preauth(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean("user_registered", false);
        dispatchGroup = VpnManager.getInstance(context).getSelectedDispatch();
        if (!AppConfig.isNetworkAvailable(context)) {
            if (registered) {
                actionText.setText(R.string.vpn_action_click_connect);
            } else {
                actionText.setClickable(true);
                actionText.setText(R.string.vpn_action_click_register);
            }

            stateText.setText(R.string.vpn_state_disconnected);
            DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_check_network);
        } else {
            actionText.setText(R.string.vpn_action_click_login);
            // The action button stays disabled for the whole request. msgDisconnected from
            // abortConnect or the connected message enables it again.
            actionText.setClickable(false);

            stateText.setText(R.string.vpn_state_disconnected);
            final Context activity = getActivity();
            final String url = AppConfig.baseUrl + "preauth3";
            com.loopj.android.http.AsyncHttpClient client = AppConfig.isProxyEnabled() ? new com.loopj.android.http.AsyncHttpClient(AppConfig.getClientConfig(activity)) : new com.loopj.android.http.AsyncHttpClient();
            // A proxy-aware client is built when AppConfig reports a proxy. The connect and socket
            // timeout is 15 s, and failed requests are retried up to 3 times with 5 s between
            // attempts.
            client.setTimeout(15 * 1000);
            client.setMaxRetriesAndTimeout(3, 5 * 1000);
            JSONObject preauthParams = AppConfig.getDeviceInfo(activity);
            StringEntity entity = null;
            try
            {
                // The openvpninfo block is sent only when a dispatch group is selected; without
                // one the server gets device info and ping results alone.
                if (dispatchGroup != null) {
                    JSONObject info = new JSONObject();
                    info.put("dispatch_id", dispatchGroup.id);
                    info.put("dispatch_name", dispatchGroup.name);
                    info.put("dispatch_type", dispatchGroup.type);
                    info.put("dispatch_defaultserver", dispatchGroup.defaultServer);
                    preauthParams.put("openvpninfo", info);
                }
                // Each stored ping record becomes one array element; see buildPingArray.
                preauthParams.put("pingarray", buildPingArray());
                entity = new StringEntity(preauthParams.toString(), "utf-8");
            } catch (JSONException e) {
                ErrorReporter.reportError(activity, 153);
            }

            client.post(activity, url, entity, "application/json",
                    new com.loopj.android.http.JsonHttpResponseHandler()  {
                        String pendingValue = null;

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                                       JSONObject response) {
                            // The user has left: nothing of this fragment is there to update.
                            if (getActivity() == null)
                                return;
                            // Only status 200 is handled; other success codes change nothing here.
                            if (statusCode == 200) {
                                // ssserver_port defaults to 443 when it is absent. connect later
                                // uses it as the remote proxy port in bridge mode and after
                                // switching to the backup config.
                                AppConfig.ssServerPort = response.optInt("ssserver_port", 443);
                                JSONObject vpnConfigDispatch = response.optJSONObject("vpnconfigdispatch");
                                // applyDispatchConfig checks for null itself and does nothing when
                                // the key is missing, whereas the reads below need their own null
                                // check.
                                applyDispatchConfig(vpnConfigDispatch);
                                if (vpnConfigDispatch != null) {
                                    backupConfig = vpnConfigDispatch.optJSONObject("backupconfig");
                                    switchGroupHint = vpnConfigDispatch.optString("switchgrouphint");
                                    bridgeUseObfs = vpnConfigDispatch.optBoolean("bridge_use_obfs");
                                    multiGroup = vpnConfigDispatch.optJSONObject("multigroup");
                                    // The group fields are filled only when a hint is present;
                                    // with an empty hint switchGroup keeps its old values, and
                                    // connect ignores them.
                                    if(!"".equals(switchGroupHint)) {
                                        switchGroup.id = vpnConfigDispatch.optInt("groupid");
                                        switchGroup.name = vpnConfigDispatch.optString("cfg_name");
                                        switchGroup.type = vpnConfigDispatch.optInt("type");
                                    }
                                }
                                // Both values are encrypted with AppConfig.secretKey before being
                                // compared with the stored strings, so the preferences are written
                                // only when an identifier has changed. A missing key or an
                                // encryption error is reported, and reply handling continues.
                                try {
                                    String userId = response.getString("nginx0");
                                    String deviceId = response.getString("nginx0_2");
                                    String storedUserId = prefs.getString("user_id", "");
                                    String storedDeviceId = prefs.getString("device_id", "");

                                    String encryptedUserId = CryptoUtil.encrypt(AppConfig.secretKey, userId);
                                    String encryptedDeviceId = CryptoUtil.encrypt(AppConfig.secretKey, deviceId);

                                    if (userId != null && !encryptedUserId.equals(storedUserId)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("user_id", encryptedUserId);
                                        editor.commit();
                                    }
                                    if (deviceId != null && !encryptedDeviceId.equals(storedDeviceId)) {
                                        SharedPreferences.Editor editor2 = prefs.edit();
                                        editor2.putString("device_id", encryptedDeviceId);
                                        editor2.commit();
                                    }
                                } catch (JSONException e) {
                                    ErrorReporter.reportError(context, 153);
                                } catch (Exception e) {
                                    ErrorReporter.reportError(context, 153);
                                }

                                // getString throws on the first missing key, and needUpdate then
                                // becomes "0", although any keys read before that one have already
                                // replaced their old values.
                                try {
                                    needUpdate = response.getString("needupdate");
                                    updateUrl = response.getString("updateurl");
                                    updateDescription = response.getString("description");
                                    updateTitle = response.getString("updatetitle");
                                    updateAction = response.getString("updateaction");
                                } catch (JSONException e) {
                                    needUpdate = "0";
                                }

                                // The username saved here is what launchVpn copies into the VPN
                                // config; a missing key leaves the stored value unchanged.
                                try {
                                    String userName = response.getString("username");
                                    SharedPreferences userPrefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = userPrefs.edit();
                                    editor.putString("username", userName);
                                    editor.commit();
                                } catch (JSONException e) {
                                }
                                // All four message keys are required; if one is missing, the outer
                                // catch aborts the connect.
                                try {
                                    String replyMessage = response.getString("reply_message");
                                    final String messageCode = response.getString("message_code");
                                    final String messageTitle = response.getString("message_title");
                                    final String messageDescription = response.getString("message_content");
                                    final DialogUtils dialog = new DialogUtils();

                                    // An update whose action is not "5" blocks connecting: the
                                    // dialog receives replyMessage and the connect is aborted.
                                    // Action "5" falls through, and its dialog waits for the
                                    // connected message.
                                    if ("1".equals(needUpdate) && !"5".equals(updateAction)) {
                                        dialog.showUpdateDialog(context, updateTitle,
                                                updateDescription, updateAction, updateUrl,
                                                uiHandler, replyMessage);
                                        abortConnect(context);
                                        return;
                                    }

                                    // Any reply other than "ok" aborts the connect. The code
                                    // ERROR_INVALIDE shows the server-supplied invalidate_dialog;
                                    // other codes show an alert built from message_title and
                                    // message_content.
                                    if (!"ok".equals(replyMessage)) {
                                        if ("ERROR_INVALIDE".equals(messageCode)) {
                                            final JSONObject dialogConfig = response.getJSONObject("invalidate_dialog");
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new DialogUtils().showDialog(getActivity(), dialogConfig, null, 0);
                                                }
                                            });
                                        } else {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogUtils.showAlertDialog(activity, messageTitle, messageDescription, null, 0);
                                                }
                                            });
                                        }

                                        abortConnect(context);
                                        return;
                                    }

                                    // Past this point the code touches views and starts
                                    // connecting, so a detached fragment stops here.
                                    if (!isAdded())
                                        return;

                                    // When excede_online_dialog is present, the dialog is shown
                                    // and the connect goes ahead only if connectafterclick exists,
                                    // is true and currentConfig is set; a false or a missing
                                    // connectafterclick aborts. Without the dialog, currentConfig
                                    // alone decides. A JSON error in this block is swallowed.
                                    try {
                                        if (response.has("excede_online_dialog")) {
                                            JSONObject excedeDialog = response.getJSONObject("excede_online_dialog");
                                            new DialogUtils().showDialog(getActivity(), excedeDialog, null, 0);
                                            if (!response.has("connectafterclick")) {
                                                abortConnect(context);
                                            } else if (!response.getBoolean("connectafterclick")) {
                                                abortConnect(context);
                                            } else {
                                                if (currentConfig != null) {
                                                    connect(activity, currentConfig);
                                                } else {
                                                    abortConnect(context);
                                                }
                                            }
                                        } else {
                                            if (currentConfig != null) {
                                                connect(activity, currentConfig);
                                            } else {
                                                abortConnect(context);
                                            }
                                        }
                                    } catch (JSONException e) {

                                    }
                                } catch (JSONException e) {
                                    abortConnect(context);
                                    return;
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                       String responseString, Throwable throwable) {
                            // Every failure callback ends in abortConnect, which posts
                            // msgDisconnected and so re-enables the action button.
                            super.onFailure(statusCode, headers, responseString,
                                    throwable);
                            // handleRequestFailure runs only while an activity exists, but
                            // abortConnect runs in either case.
                            if (getActivity() != null) {
                                AppConfig.handleRequestFailure(getActivity());
                            }
                            abortConnect(context);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                       Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            if (getActivity() != null) {
                                AppConfig.handleRequestFailure(getActivity());
                            }
                            abortConnect(context);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                                       Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable,
                                    errorResponse);
                            if (getActivity() != null) {
                                AppConfig.handleRequestFailure(getActivity());
                            }
                            abortConnect(context);
                        }

                        @Override
                        public void onUserException(Throwable error) {
                            super.onUserException(error);
                            if (getActivity() != null) {
                                AppConfig.handleRequestFailure(getActivity());
                            }
                            abortConnect(context);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                        }
                    });
        }
    }

    /**
     * Stores the dialog settings and config statically. Type 0 with time 0 shows the dialog
     * immediately through currentFragment, so onCreateView must already have run; time 1 defers
     * the dialog to the connected message.
     */
    public static void setDialogConfig(JSONObject config) {
        dialogShowTime = config.optInt("dialog_show_time");
        dialogShowType = config.optInt("dialog_show_type");
        dialogConfig = config;
        if (dialogShowType == 0 && dialogShowTime == 0) {
            new DialogUtils().showDialog(currentFragment.getActivity(), config, null, 0);
        }
    }

    /**
     * Disables the action button until the next state message. It stops the OpenVPN service, then
     * the VPN session, then the local tunnel.
     */
    private void disconnect(final Context context) {
        actionText.setClickable(false);
        // AppConfig.vpnStopping is set here and cleared again at the start of connect.
        AppConfig.vpnStopping = true;
        // The running OpenVPNService is asked to stop through startService with the STOP_SERVICE
        // action, not through a binding.
        Intent stopIntent = new Intent(context, OpenVPNService.class);
        stopIntent.setAction("STOP_SERVICE");
        context.startService(stopIntent);
        VpnSession.reset();
        stopTunnel();
    }

    /**
     * suppressState is cleared before posting msgDisconnected so the handler redraws the
     * disconnected state instead of skipping it.
     */
    private void abortConnect(Context context) {
        disconnect(context);
        final Message msg = Message.obtain();
        if(isAdded()) {

        }

        suppressState = false;
        msg.what = msgDisconnected;
        // Posting instead of drawing directly lets abortConnect be called from connect's worker
        // thread and from the HTTP callbacks; the handler then redraws on its own thread.
        uiHandler.sendMessage(msg);
    }

    /**
     * Only type 1 shows the notice bar here; any other type just stores the config. showNotice
     * reads the show time again.
     */
    public static void setNoticeConfig(JSONObject config) {
        noticeShowTime = config.optInt("dialog_show_time");
        noticeShowType = config.optInt("dialog_show_type");
        noticeConfig = config;
        if (noticeShowType == 1) {
            showNotice(config);
        }
    }

    /**
     * Wires the close button to hide the panel and the title, and the notice text to open the full
     * dialog. The panel becomes visible immediately only for show time 0; for time 1 the connected
     * message reveals it.
     */
    public static void showNotice(final JSONObject config) {
        String content = config.optString("dialog_content");
        noticeShowTime = config.optInt("dialog_show_time");
        noticeText.setText(content);
        noticeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticePanel.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
            }
        });
        noticeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               new DialogUtils().showDialog(currentFragment.getActivity(), config, null, 0);
            }
        });
        if (noticeShowTime == 0) {
            noticePanel.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a config from a vpnconfigdispatch or backupconfig object. On success the config
     * becomes currentConfig and is stored in VpnManager; a null build keeps the previous
     * currentConfig. When isselectopenvpn is true, the group from groupid and grouptype is stored
     * as the selected dispatch; a missing isselectopenvpn key is reported after the config has
     * already been saved.
     */
    private void applyDispatchConfig(JSONObject vpnConfigDispatch) {
        if (vpnConfigDispatch != null) {
            VpnConfig config = null;
            dispatchGroup = VpnManager.getInstance(getActivity()).getSelectedDispatch();
            config = buildConfig(vpnConfigDispatch,vpnConfigDispatch.optBoolean("isdirect"));

            if (config != null) {
                currentConfig = config;
                VpnManager.resetSelection(getActivity());
                VpnManager.setVpnConfig(currentConfig);
                VpnManager.saveVpnConfig(getActivity(), currentConfig);
            }

            try {
                if (vpnConfigDispatch != null) {
                    if (vpnConfigDispatch.getBoolean("isselectopenvpn")) {
                        DispatchServer group = new DispatchServer();
                        group.id = vpnConfigDispatch.getInt("groupid");
                        group.type = vpnConfigDispatch.getInt("grouptype");
                        // groupname is read only for ids other than 0 and -1; for those two the
                        // group is saved without a name.
                        if (group.id != -1 && group.id != 0) {
                            group.name = vpnConfigDispatch.getString("groupname");
                        }
                        VpnManager.setSelectedDispatch(group);
                        VpnManager.saveSelectedDispatch(getActivity(), group);
                    }
                }
            } catch (JSONException e) {
                ErrorReporter.reportError(getActivity(),153);
            }

        }
    }

    /**
     * Turns the server JSON into config text, filters it through ServerRequests.buildConfigText
     * and parses the result with ConfigParser. A missing required key, a parse error or an IO
     * error returns null. As side effects it stores obfs_method_md5 in AppConfig and writes the
     * encrypted excluderoute preference.
     */
    private VpnConfig buildConfig(JSONObject json, boolean direct) {
        VpnConfig config = null;
        try {
            String bypassRoutes = "";
            try
            {
                // A missing mustbypassrouts key sets bypassRoutes to null, and nothing extra is
                // appended to the excluded routes.
                bypassRoutes = json.getString("mustbypassrouts");
            }
            catch (JSONException ex){
                bypassRoutes = null;
            }

            AppConfig.obfsMethodMd5 = json.optString("obfs_method_md5");

            String configName = json.getString("cfg_name");
            String socksServerAddress = json.getString("proxy_socks_server_address");
            String socksServerPort = json.getString("proxy_socks_server_port");
            String vpnServerAddress = json.getString("vpn_server_address");
            String vpnServerPort = json.getString("vpn_server_port");
            String caFile = json.getString("ca_file");
            String certFile = json.getString("cert_file");
            String keyFile = json.getString("key_file");
            String routes = json.getString("routes");
            String bypass = json.getString("bypass");
            String serverType = json.getString("servertype");
            String disallowedApps = json.getString("disallowedapp");
            String obfs = json.optString("obfs");
            String method = json.getString("method");
            String customJsonStr = json.optString("customJsonStr");
            String vpnConfig_new = "" + "bypass" + " " + bypass;
            vpnConfig_new = vpnConfig_new + "\n" + "servertype" + " " + serverType;
            vpnConfig_new = vpnConfig_new + "\n" + "socks-proxy " + "127.0.0.1" + " " + socksServerPort;
            vpnConfig_new = vpnConfig_new + "\n" + "outerip " + socksServerAddress;
            vpnConfig_new = vpnConfig_new + "\n" + "obfs " + obfs;
            vpnConfig_new = vpnConfig_new + "\n" + "method " + method;
            vpnConfig_new = vpnConfig_new + "\n" + "customJsonStr " + customJsonStr;
            vpnConfig_new = vpnConfig_new + "\n" + "remote " + vpnServerAddress + " " + vpnServerPort;
            // The CA, certificate, key and routes strings are joined with no separator on this
            // final line.
            vpnConfig_new = vpnConfig_new + "\n" + caFile + certFile + keyFile + routes;

            ServerRequests callWS = new ServerRequests(getActivity());
            String filterConfig = callWS.buildConfigText(vpnConfig_new);

            ConfigParser cp = new ConfigParser();
            StringReader reader = new StringReader(filterConfig);
            cp.parse(reader);
            config = cp.getConfig();
            try {
                String dnsResolveRoutes = "";
                // Debuggable builds also exclude vpnGateway as a /32 route, once it is known.
                if (vpnGateway != null && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    dnsResolveRoutes = dnsResolveRoutes + vpnGateway + "/32" + " ";
                }
                dnsResolveRoutes = dnsResolveRoutes + socksServerAddress + "/32" + " ";
                final SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                String sessionIdEl = prefs.getString("session_id", "");
                if (!"".equals(sessionIdEl)) {
                    sessionIdEl = CryptoUtil.decrypt(AppConfig.secretKey, sessionIdEl);
                    int start = sessionIdEl.lastIndexOf("//") + 2;
                    int end = sessionIdEl.lastIndexOf(":");
                    dnsResolveRoutes = dnsResolveRoutes + sessionIdEl.substring(start, end) + "/32" + " ";
                }
                if (bypassRoutes != null) {
                    dnsResolveRoutes += bypassRoutes;
                }
                editor.putString("excluderoute", CryptoUtil.encrypt(AppConfig.secretKey, dnsResolveRoutes));
                editor.commit();
            } catch (Exception e) {
                ErrorReporter.reportError(getActivity(), 153);
            }

            String[] disallowedAppsArray = null;
            // The comma-separated package names are added as they are, without trimming; a blank
            // string adds none.
            if (disallowedApps.trim().length() > 0) {
                disallowedAppsArray = disallowedApps.split(",");
                for (String disallowedApp : disallowedAppsArray) {
                    config.disallowedApps.add(disallowedApp);
                }
            }
            SharedPreferences allows = getActivity().getSharedPreferences("AllowedApps", Context.MODE_PRIVATE);
            Set<String> allowedApps = allows.getStringSet("apps", new HashSet<String>());
            if(allowedApps.size() > 0) {
                for (String allowedApp : allowedApps) {
                    config.disallowedApps.add(allowedApp);
                }
            }
            config.configName = configName;
        } catch (JSONException e) {
            config = null;
        } catch (ConfigParser.ParseException e) {
            config = null;
        } catch (IOException e) {
            config = null;
        }
        return config;
    }

    /**
     * Probes every multigroup entry at once, one pool thread per entry, and blocks until the latch
     * reaches zero. Of the reachable entries it keeps the one with the lowest s_priority. With
     * reachable priorities 3 and 1, the result points at the priority-1 entry. On equal priority
     * the entry whose probe finished first wins, because the comparison is strict. As a side
     * effect, remotes[0].ip is overwritten with the chosen entry's o_ip. A null multiGroup, or one
     * without entries, yields an empty object, which reads as usebridge false.
     */
    private JSONObject pickBridge(final VpnConfig vpnConfig, final JSONObject multiGroup) {
        final JSONObject ret = new JSONObject();
        if (multiGroup == null) {
            return ret;
        }
        // filled from several pool threads at once
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());
        JSONArray multiGroupArray = multiGroup.optJSONArray("multigroup");
        if (multiGroupArray == null || multiGroupArray.length() == 0) {
            return ret;
        }
        int taskSize = multiGroupArray.length();
        final CountDownLatch latch = new CountDownLatch(taskSize);
        // The pool has one thread per entry, so all probes run at the same time and the wait below
        // lasts as long as the slowest probe.
        ExecutorService exec = Executors.newFixedThreadPool(taskSize);
        for (int i = 0; i < taskSize; i++) {
            JSONObject multiServer = multiGroupArray.optJSONObject(i);
            final String ip = multiServer.optString("s_ip");
            final String port = multiServer.optString("o_port");
            final String addr = multiServer.optString("o_ip");
            final int priority = multiServer.optInt("s_priority");
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        boolean isReachable = AppConfig.checkServerReachable(ip, port);
                        if (isReachable) {
                            results.add(ip + '&' + port + '&' + addr + '&' + priority);
                        }
                    } catch (Exception e) {
                    } finally {
                        // counted down whatever the probe did, so the await below always ends
                        latch.countDown();
                    }
                }
            });
        }
        try {
            // If the wait is interrupted, the code continues with whatever results were gathered
            // so far.
            latch.await();
        } catch (InterruptedException e) {

        }
        // Shuts down the pool so its threads end once their probes finish.
        exec.shutdown();
        int min = Integer.MAX_VALUE;
        for (String ele : results) {
            String[] arr = ele.split("&");
            String ip = arr[0];
            String port = arr[1];
            String addr = arr[2];
            int prio = Integer.valueOf(arr[3]);
            if (prio < min) {
                try {
                    ret.put("usebridge", true);
                    ret.put("remoteip", ip);
                    ret.put("remoteport", port);
                    vpnConfig.remotes[0].ip = addr;
                } catch (Exception e) {

                }
                min = prio;
            }
        }
        return ret;
    }

    /**
     * Runs on connect's worker thread. It copies the stored username and password into the config,
     * records the bypass choice, shows the connecting state through runOnUiThread, sets
     * connectState to 3 and starts LaunchVPN with the config as JSON in EXTRA_CONFIG.
     */
    private void launchVpn(final VpnConfig vpnConfig, final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
        vpnConfig.username =  preferences.getString("username", null);
        vpnConfig.password =  preferences.getString("password", null);
        SharedPreferences.Editor editor = preferences.edit();
        // bypassEnabled 1 stores vpnbypass as true; any other value stores false.
        if(vpnConfig.bypassEnabled == 1){
            editor.putBoolean("vpnbypass", true);
        }else {
            editor.putBoolean("vpnbypass", false);
        }
        editor.commit();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    actionText.setText(R.string.state_connecting);
                    stateText.setText(vpnConfig.configName);
                    showProgress();
                }
            }
        });

        connectState = 3;

        Intent intent = new Intent(context, LaunchVPN.class);
        String config = vpnConfig.toJson().toString();
        intent.putExtra(LaunchVPN.EXTRA_CONFIG, config);
        intent.setAction(Intent.ACTION_MAIN);
        context.startActivity(intent);
    }

    /**
     * Needs a bound tunnel service, and without one the connect is aborted at once. With one, a
     * worker thread picks a free local socks port, chooses the tunnel's remote end, starts the
     * tunnel, then calls launchVpn and saves the config it used. The action button stays disabled
     * until a state message enables it again.
     */
    private void connect(final Context context, final VpnConfig vpnConfig) {
        AppConfig.vpnStopping = false;
        // The recharge check runs alongside the connect and reports to uiHandler.
        checkRecharge();
        actionText.setClickable(false);
        if(tunnelService != null) {
            final String remoteIp = vpnConfig.remotes[0].ip;
            String socksServerPort = null;
            for (String str: vpnConfig.configText.split("\\r?\\n")) {
                if(str.startsWith("socks-proxy")) {
                    String[] configItems = str.split("\\s+");
                    String socksServerAddress = configItems[1];
                    socksServerPort = configItems[2];
                    break;
                }
            }
            final String serverAddress = vpnConfig.serverAddress;
            final String method = vpnConfig.cipherName;
            final String pwd = vpnConfig.authToken;
            final String proxyPort = socksServerPort;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    VpnConfig config = vpnConfig;
                    boolean usebridge = false;
                    // Scans upward from 8099 for a local port that nothing listens on: a completed
                    // connect means the port is busy, and an IOException means it is free. If 8099
                    // accepts and 8100 refuses, port becomes 8100 and the socks-proxy line is
                    // rewritten to use it. Because config is the same object as vpnConfig, the
                    // rewrite also changes the caller's config.
                    int port = 8099;
                    if("8099".equals(proxyPort)) {
                        usebridge = true;
                    }
                    // first local port that nothing listens on becomes the socks port
                    for (int i = 8099; i < 65536; i++) {
                        boolean connectable = false;
                        try {
                            InetAddress theAddress = InetAddress.getByName("127.0.0.1");
                            Socket theSocket = new Socket(theAddress,i);
                            theSocket.close();
                            connectable = true;
                        } catch (UnknownHostException e) {
                            // If localhost cannot be resolved, the scan stops, port keeps its last
                            // value and the config text is left unchanged.
                            break;
                        } catch (IOException e) {

                        }
                        port = i;
                        if (!connectable) {
                            // Rebuilding the text line by line leaves a trailing newline after the
                            // last line.
                            String[] result = config.configText.split("\\n");
                            config.configText = "";
                            StringBuffer buffer = new StringBuffer();
                            for (String str:result) {
                                if(str.contains("socks-proxy")) {
                                    str = "socks-proxy 127.0.0.1"+" "+ Integer.toString(port);
                                }
                                buffer.append(str).append("\n");
                            }
                            config.configText = buffer.toString();
                            break;
                        }
                    }

                    try {
                        String tunnelMethod = method;
                        String tunnelAddress = serverAddress;
                        String remoteProxyPort = null;
                        // In bridge mode the remote proxy port comes from the last preauth's
                        // ssserver_port; otherwise it is the socks port found in the config.
                        if (usebridge) {
                            remoteProxyPort = String.valueOf(AppConfig.ssServerPort);
                        } else {
                            remoteProxyPort = proxyPort;
                        }
                        // Only when not already in bridge mode is the multigroup list probed. If a
                        // reachable bridge is found and bridgeUseObfs is false, the tunnel goes to
                        // that bridge with an empty method. If no bridge is found, backupConfig
                        // decides: either the connection switches to the backup config, or the
                        // over-limit dialog is shown and the connect is aborted. Without a
                        // backupConfig the tunnel goes to the config's own server.
                        if (!usebridge) {
                            JSONObject multiGroupObj = pickBridge(config, multiGroup);
                            usebridge = multiGroupObj.optBoolean("usebridge");
                            if (usebridge) {
                                if (!bridgeUseObfs) {
                                    final String remoteIp = multiGroupObj.optString("remoteip");
                                    final String remotePort = multiGroupObj.optString("remoteport");
                                    tunnelMethod = "";
                                    tunnelAddress = remoteIp;
                                    remoteProxyPort = remotePort;
                                    // Debuggable builds show a toast with the chosen bridge
                                    // address and port.
                                    if ((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), "local:" + remoteIp + ",remoteport:" + remotePort, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            } else if (backupConfig != null) {
                                if (backupConfig.optBoolean("isselectopenvpn")) {
                                    // The backup config replaces currentConfig and becomes the
                                    // config that is launched and saved; its server address is the
                                    // tunnel's remote end and ssServerPort is its port.
                                    applyDispatchConfig(backupConfig);
                                    remoteProxyPort = String.valueOf(AppConfig.ssServerPort);
                                    tunnelAddress = currentConfig.serverAddress;
                                    if (backupConfig.has("switchgrouphint")) {
                                        switchGroupHint = backupConfig.optString("switchgrouphint");
                                        switchGroup.id = backupConfig.optInt("groupid");
                                        switchGroup.name = backupConfig.optString("cfg_name");
                                        switchGroup.type = backupConfig.optInt("type");
                                    }
                                    config = currentConfig;
                                } else {
                                    final JSONObject excessDialog = backupConfig.optJSONObject("excede_online_dialog");
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new DialogUtils().showDialog(getActivity(), excessDialog, null, 0);
                                        }
                                    });
                                    abortConnect(getActivity());
                                    return;
                                }
                            }
                        }

                        // A non-empty hint makes switchGroup the selected dispatch group, saves it
                        // and toasts the hint. The hint stays in the field for later connects
                        // until a preauth reply replaces it.
                        if (!"".equals(switchGroupHint)) {
                            VpnManager manager = VpnManager.getInstance(getActivity());
                            dispatchGroup = switchGroup;
                            VpnManager.setSelectedDispatch(dispatchGroup);
                            VpnManager.saveSelectedDispatch(getActivity(), dispatchGroup);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(),switchGroupHint,Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        // The arguments are the remote address, the local socks port found above,
                        // the remote proxy port, the auth token and the tunnel method, which is
                        // empty for a direct bridge.
                        tunnelService.startTunnel(tunnelAddress,Integer.toString(port),remoteProxyPort,pwd,tunnelMethod);
                    } catch (Exception e) {
                        // no local tunnel: the VPN is not launched
                        e.printStackTrace();
                        abortConnect(context);
                        return;
                    }

                    // The VPN starts only after the tunnel call has returned; the config saved is
                    // the one launched, which may be the backup config.
                    launchVpn(config, context);

                    VpnManager.setVpnConfig(config);
                    VpnManager.saveVpnConfig(context, config);
                }
            }).start();
        } else {
            abortConnect(context);
        }
    }

    /**
     * The selected dispatch group. preauth reloads it from VpnManager before building its request,
     * and both the default-group path and the switch-group path replace and save it.
     */
    private DispatchServer dispatchGroup;

    /**
     * An unregistered user gets an account created first, with uiHandler passed along. A running
     * ping gets uiHandler so that its msgReadyToPreauth leads to preauth. Otherwise preauth starts
     * right away.
     */
    private void startConnect() {
        SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean("user_registered", false);
        if (!registered) {
            actionText.setText(R.string.vpn_action_init);
            actionText.setClickable(false);
            AppConfig.initAccount(getActivity(), false, uiHandler);
        } else {
            if (pingService != null && pingService.isRunning()) {
                actionText.setText(R.string.vpn_action_speeding);
                actionText.setClickable(false);
                pingService.setHandler(uiHandler);
            } else {
                preauth(getActivity());
            }
        }
    }

    /**
     * Starting the service before binding keeps it running after unbindService, because a started
     * service outlives its bindings until it is stopped.
     */
    private void bindPingService() {
        Intent pingIntent = new Intent(getActivity(), PingService.class);
        getActivity().startService(pingIntent);
        getActivity().bindService(pingIntent, pingConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindPingService() {
        if (pingConnection != null) {
            try {
                getActivity().unbindService(pingConnection);
            } catch (IllegalArgumentException e) {
                // service was never bound, or already unbound
            }
            // Kept, not nulled: a view created again binds with the same connection.
        }
    }

    /**
     * The spinner and the state icon take turns: while one is visible, the other is gone.
     */
    private void showProgress() {
        progressWheel.setVisibility(View.VISIBLE);
        progressWheel.spin();
        stateIcon.setVisibility(View.GONE);
    }

    private void hideProgress() {
        progressWheel.setVisibility(View.GONE);
        progressWheel.stopSpinning();
        stateIcon.setVisibility(View.VISIBLE);
    }

    private void checkRecharge() {
        final ServerRequests asyncCallWS = new ServerRequests(getActivity());
        asyncCallWS.fetchHasRecharge(uiHandler);
    }

    /**
     * Public and static. It is set by onVpnStopped and onVpnInterrupted, and cleared by a
     * TCP_CONNECT state, by abortConnect and in onDestroyView. While it is set, msgDisconnected
     * and msgWaitingNetwork are ignored, onStateChanged posts no disconnect, and a tap on a
     * connected state icon does nothing.
     */
    public static boolean suppressState = false;

    /**
     * The 500 ms delay lets the service's own trailing state changes arrive first. suppressState
     * keeps those from drawing a failure before msgVpnStopped resets the UI.
     */
    @Override
    public void onVpnStopped() {
        suppressState = true;
        hideProgress();
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.currentThread().sleep(500);
                    Message msg = Message.obtain();
                    msg.what = msgVpnStopped;
                    uiHandler.sendMessage(msg);
                } catch (InterruptedException e) {

                }
            }
        }.start();
    }

    @Override
    public void onVpnInterrupted() {
        suppressState = true;
        hideProgress();
        // In the waiting-for-network state no interrupt message is posted, so that state stays on
        // screen; suppressState is still set and the spinner is still hidden.
        if (connectState != msgWaitingNetwork) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().sleep(500);
                        Message msg = Message.obtain();
                        msg.what = msgVpnInterrupted;
                        uiHandler.sendMessage(msg);
                    } catch (InterruptedException e) {
                    }
                }
            }.start();
        }
    }

    /**
     * Maps service levels to handler codes: connected to msgConnected, stopped, paused, unknown or
     * auth-failed to msgDisconnected unless suppressed, connecting or RECONNECTING to
     * msgConnecting, and no network to msgWaitingNetwork. Any other level posts nothing.
     * TCP_CONNECT marks a new attempt, so failures after it are shown again.
     */
    @Override
    public void onStateChanged(String state, String logmessage, int localizedId, VpnStatus.ConnectionLevel level) {
        Message msg = Message.obtain();
        // TCP_CONNECT is checked first, so a failure level arriving in the same call is already
        // shown.
        if ("TCP_CONNECT".equals(state)) {
            suppressState = false;
        }
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            msg.what = msgConnected;
            uiHandler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED ||
                level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED ||
                level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL ||
                level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED) {
            if(!suppressState) {
                msg.what = msgDisconnected;
                uiHandler.sendMessage(msg);
            }
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED ||
                "RECONNECTING".equals(state)) {
            msg.what = msgConnecting;
            uiHandler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {
            msg.what = msgWaitingNetwork;
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Runs when the tunnel process dies. It drops the dead binding, kills any leftover tunnel
     * process through a shell command, then binds a fresh TunnelService.
     */
    @Override
    public void binderDied() {
        unbindTunnelService();
        killTunnel();
        bindTunnelService();
    }

    /**
     * Matches the localized tun-open error text and flags it so the next msgDisconnected or
     * msgWaitingNetwork keeps the failure message on screen.
     */
    @Override
    public void onNewLog(VpnStatus.LogItem logItem) {
        if(isAdded()) {
            String msg = logItem.getMessage(getActivity());
            String tunOpenErrorMsg = getString(R.string.tun_open_error);
            // This is an exact string match against the localized resource, so any other wording
            // of the error is not caught.
            if (msg.equals(tunOpenErrorMsg)) {
                Message message = Message.obtain();
                message.what = msgTunOpenFailed;
                uiHandler.sendMessage(message);
                tunFailed = true;
            }
        }
    }

    /**
     * remainedtraffic is compared with a fixed literal. On a match the icon switches to the time
     * icon and the remaining days from daydifference are shown; otherwise the traffic text itself
     * is shown.
     */
    @Override
    public void onAccountStatus(JSONObject object) {
        String remainedTraffic = object.optString("remainedtraffic");
        if("不限流量".equals(remainedTraffic)) {
            remainderIcon.setBackgroundResource(R.drawable.icon_connect_time);
            remainderLabel.setText(R.string.vpn_account_remained_date);
            remainderValue.setText(object.optString("daydifference"));
        }else {
            remainderIcon.setBackgroundResource(R.drawable.icon_connect_flow);
            remainderLabel.setText(R.string.vpn_account_remained_traffic);
            remainderValue.setText(remainedTraffic);
        }
    }

    /**
     * A new server or group was picked: it applies from the next connect, so a running VPN stops.
     */
    @Override
    public void onServerSelected() {
        // Only a connected VPN is stopped; an attempt already in progress continues with the old
        // choice.
        if (connectState == msgConnected) {
            disconnect(getActivity());
        }
    }

    /**
     * Does nothing while the tunnel service is unbound; a RemoteException from the call is
     * ignored.
     */
    private void stopTunnel() {
        try {
            if(tunnelService != null) {
                tunnelService.stopTunnel();
            }
        } catch (RemoteException e) {

        }
    }

    /**
     * Builds one object per stored DispatchRecord, holding group id, ip, type, min, avg, max,
     * loss, port and dialup. A record whose object fails to build is skipped, and an empty table
     * gives an empty array.
     */
    private JSONArray buildPingArray() {
        JSONArray pingArray = new JSONArray();
        ServerDao serverDao = new ServerDao(getActivity());
        List<DispatchRecord> dispatchRecords = serverDao.queryAll();
        for (DispatchRecord ele : dispatchRecords) {
            try {
                JSONObject pingElement = new JSONObject();
                pingElement.put("groupid", ele.getGroupId());
                pingElement.put("ip", ele.getIp());
                pingElement.put("type", ele.getType());
                pingElement.put("min", ele.getMin());
                pingElement.put("avg", ele.getAvg());
                pingElement.put("max", ele.getMax());
                pingElement.put("loss", ele.getLoss());
                pingElement.put("port", ele.getPort());
                pingElement.put("dialup", ele.isDialup());
                pingArray.put(pingElement);
            } catch (JSONException e) {

            }
        }
        return pingArray;
    }

    /**
     * Reports the device info to postauth after each connect. The response handler is empty, so
     * neither a reply nor a failure changes anything. The timeout is 5 s, with up to 3 retries 5 s
     * apart.
     */
    private void postAuth() {
        FragmentActivity activity = getActivity();
        String url = AppConfig.baseUrl + "postauth";
        com.loopj.android.http.AsyncHttpClient client = AppConfig.isProxyEnabled() ? new com.loopj.android.http.AsyncHttpClient(AppConfig.getClientConfig(activity)) : new com.loopj.android.http.AsyncHttpClient();
        client.setTimeout(5 * 1000);
        client.setMaxRetriesAndTimeout(3, 5 * 1000);
        JSONObject postauthParams = AppConfig.getDeviceInfo(activity);
        StringEntity entity = null;
        try {
            entity = new StringEntity(postauthParams.toString(), "application/json", "utf-8");
        } catch (UnsupportedEncodingException e) {
            ErrorReporter.reportError(activity, 153);
        }
        client.post(activity, url, entity, "application/json", new com.loopj.android.http.JsonHttpResponseHandler() {});
    }

    /**
     * Request 1 is the server page opened from onClick: result 1 switches the pager to tab 1,
     * after either refreshing traffic or marking a recharge as pending, depending on the feature
     * flags. The consent request starts pinging with auto-connect and then calls startConnect.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == 1) {
                MainViewPager mVPager = (MainViewPager) currentFragment.getActivity()
                        .findViewById(R.id.maintab_viewpager);
                if (FeatureFlags.buyShowsTraffic()) {
                    if(TrafficRefresher.instance != null) {
                        TrafficRefresher.instance.refresh();
                    }
                    mVPager.setCurrentItem(1,false);
                } else if (FeatureFlags.buyShowsRecharge()) {
                    if(Maintab_recharge.instance != null) {
                        Maintab_recharge.setPending(true);
                    }
                    mVPager.setCurrentItem(1,false);
                }
            }
        } else if (requestCode == vpnConsentRequest) {
            if (resultCode == Activity.RESULT_OK) {
                // user agree vpn connection.
                if (pingService != null) {
                    pingService.start();
                    pingService.setAutoConnect(true);
                    startConnect();
                } else {
                    // The ping service may not be bound yet right after consent. This thread waits
                    // 1 s, starts the service if it has bound by then, and calls startConnect on
                    // the UI thread in either case.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {

                            }
                            if (pingService != null) {
                                pingService.start();
                                pingService.setAutoConnect(true);

                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startConnect();
                                }
                            });
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * The state icon acts according to connectState: 1 disconnects unless suppressed, 7 only shows
     * a hint when offline, 2 checks the network and asks for VPN consent, and any other value,
     * including connecting, does nothing.
     */
    @Override
    public void onClick(View view) {
        final Intent intent = new Intent(getActivity(), ConnectActivity.class);
        switch (view.getId()) {
            case R.id.connect_state_success:
                if (connectState == msgConnected && !suppressState) {
                    stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
                    actionText.setVisibility(View.VISIBLE);
                    actionText.setText(R.string.vpn_state_disconnecting);
                    noticePanel.setBackgroundResource(R.drawable.notice_shape_before);
                    stateIcon.setImageResource(R.drawable.icon_connect_state_bg);
                    disconnect(getActivity());
                } else if (connectState == msgWaitingNetwork) {
                    boolean networkAvailable = AppConfig.isNetworkAvailable(getActivity());
                    if(!networkAvailable) {
                        DialogUtils.showHint(getActivity(), R.string.vpn_hint, R.string.vpn_waitnetwork_reconnect);
                    }
                } else if (connectState == msgDisconnected) {
                    boolean networkAvailable = AppConfig.isNetworkAvailable(getActivity());
                    if (!networkAvailable) {
                        DialogUtils.showHint(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
                    } else {
                        if (isAdded()) {
                            actionText.setClickable(false);
                            showProgress();
                        }
                        // VpnService.prepare runs on a new thread. A non-null intent means consent
                        // is needed, and its result arrives in onActivityResult; otherwise
                        // startConnect runs on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = VpnService.prepare(getActivity());
                                if (intent != null) {
                                    startActivityForResult(intent, vpnConsentRequest);
                                } else {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            startConnect();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
                break;
            // Opens the server page of ConnectActivity with request code 1. When consent is
            // already granted and the ping service is bound but idle, a ping run starts first with
            // no handler, so it triggers no preauth.
            case R.id.connect_server:
                boolean networkAvailable = AppConfig.isNetworkAvailable(getActivity());
                if (networkAvailable) {
                    if (VpnService.prepare(getActivity()) == null && !(pingService == null)) {
                        if (!pingService.isRunning()) {
                            pingService.setHandler(null);
                            pingService.start();
                        }
                    }
                    intent.putExtra("page", 1);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivityForResult(intent,1);
                } else {
                    DialogUtils.showHint(getActivity(), R.string.vpn_hint, R.string.vpn_check_network);
                }
                break;
            case R.id.ll_connect_help:
                Intent intent2 = new Intent(getActivity(), VpnHelpActivity.class);
                getActivity().startActivity(intent2);
                break;
            case R.id.ll_connect_share:
                // 采用系统的分享功能
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                // Shares AppConfig.shareUrl as plain text through the system chooser, with the
                // new-task flag set on the share intent.
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "分享到...");
                sharingIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,AppConfig.shareUrl);
                sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(Intent.createChooser(sharingIntent, "分享到..."));
                break;
        }
    }

    /**
     * Finds and wires the views, resizes them in portrait, draws the current VpnStatus level,
     * registers for state changes, publishes this fragment in the static fields and binds the
     * tunnel and ping services.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent drops any layout parameters set on the layout's root.
        final View view = inflater.inflate(R.layout.maintab_connect, null);
        VpnManager manager = VpnManager.getInstance(getActivity());
        VpnManager.refresh(getActivity());
        final VpnConfig config = manager.getConfig();

        stateText = (TextView) view.findViewById(R.id.connect_state_textview);

        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_view);
        progressWheel.setVisibility(View.VISIBLE);

        stateIcon = (ImageView) view.findViewById(R.id.connect_state_success);
        stateIcon.setOnClickListener(this);

        stateBackground = view.findViewById(R.id.connect_background_imageview);

        actionText = (TextView) view.findViewById(R.id.connect_action_textview);

        helpLayout = (LinearLayout) view.findViewById(R.id.ll_connect_help);
        shareLayout = (LinearLayout) view.findViewById(R.id.ll_connect_share);
        helpLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);

        layoutOne = (LinearLayout) view.findViewById(R.id.ll_connect_one);
        layoutTwo = (LinearLayout) view.findViewById(R.id.ll_connect_two);

        remainderIcon = (ImageView) view.findViewById(R.id.tv_connect_remainder_img);
        remainderLabel = (TextView) view.findViewById(R.id.tv_connect_remainder_text);
        remainderValue = (TextView) view.findViewById(R.id.tv_connect_remainder);

        helpMarquee = (MarqueeTextView) view.findViewById(R.id.tv_connect_help_text);
        helpBadge = (BadgeTextView) view.findViewById(R.id.btv_help);
        helpBadge.setBadgeVisible(false);
        FeedbackLoader fl = new FeedbackLoader(getActivity());
        helpItems = fl.getUnreadFeedback();
        if (helpItems != null && helpItems.size() > 0) {
            helpBadge.setBadgeCount(0);
            helpBadge.setBadgeVisible(true);
        }

        titleText = (TextView) view.findViewById(R.id.tv_connect_title);
        noticePanel = (RelativeLayout) view.findViewById(R.id.rl_notice);
        noticeText = (MarqueeTextView) view.findViewById(R.id.tv_notice_info);
        noticeClose = (ImageView) view.findViewById(R.id.iv_notice_close);


        SharedPreferences prefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
        // The marquee text comes from the scrolltext preference, with a fixed default.
        String scrollText = prefs.getString("scrolltext", "频繁掉线怎么办？");
        helpMarquee.setText(scrollText);

        // Sizes are derived from the screen height with integer division. For a 1080 x 1920
        // screen: background 1080 x 853, both rows 480 high with the first row 768 from the top,
        // state icon 460 square and progress wheel 480 square.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;

            ViewGroup.LayoutParams backgroundLayoutParams = stateBackground.getLayoutParams();
            backgroundLayoutParams.width = width;
            backgroundLayoutParams.height = height * 4 / 9;
            stateBackground.setLayoutParams(backgroundLayoutParams);

            RelativeLayout.LayoutParams layoutParamsOne = new RelativeLayout.LayoutParams(layoutOne.getLayoutParams());
            layoutParamsOne.height = height * 1 / 4;
            layoutParamsOne.setMargins(0,height * 2 / 5,0,0);          //left, top, right, bottom
            layoutOne.setLayoutParams(layoutParamsOne);

            ViewGroup.LayoutParams layoutParamsTwo = layoutTwo.getLayoutParams();
            layoutParamsTwo.height = height * 1 / 4;
            layoutTwo.setLayoutParams(layoutParamsTwo);

            ViewGroup.LayoutParams iconLayoutParams = stateIcon.getLayoutParams();
            iconLayoutParams.height = height * 6 / 25;
            iconLayoutParams.width = iconLayoutParams.height;
            stateIcon.setLayoutParams(iconLayoutParams);

            ViewGroup.LayoutParams progressParams = progressWheel.getLayoutParams();
            progressParams.height = height * 1 / 4;
            progressParams.width = progressParams.height;
            progressWheel.setLayoutParams(progressParams);
        }

        // Draws the current level without setting connectState, which keeps its static value from
        // earlier messages. Unlike onStateChanged, this code draws an auth failure as connecting.
        VpnStatus.ConnectionLevel level = VpnStatus.getConnectionLevel();
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            stateText.setText(config == null ? "" : config.configName);
            actionText.setVisibility(View.GONE);
            stateIcon.setImageResource(R.drawable.icon_connect_state_bg1);
            stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_connected));
            NoticeFetcher noticeFetcher = new NoticeFetcher(getActivity());
            noticeFetcher.fetchPostNotice();

            noticePanel.setBackgroundResource(R.drawable.notice_shape_after);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED ||
                level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED ||
                level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL) {
            SharedPreferences accountPrefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
            boolean registered = accountPrefs.getBoolean("user_registered", false);
            if (registered) {
                actionText.setText(R.string.vpn_action_click_connect);
            } else {
                actionText.setText(R.string.vpn_action_click_register);
            }
            stateText.setText(R.string.vpn_state_disconnected);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED ||
                level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET ||
                level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED) {
            showProgress();
            actionText.setText(R.string.state_connecting);
            stateText.setText(config == null ? "" : config.configName);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {
            stateBackground.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_connect_state_disconnected));
            noticePanel.setBackgroundResource(R.drawable.notice_shape_before);
            boolean networkAvailable = AppConfig.isNetworkAvailable(getActivity());
            if (networkAvailable) {
                showProgress();
                actionText.setText(R.string.state_connecting);
                stateText.setText(config == null ? "" : config.configName);
            } else {
                SharedPreferences accountPrefs = getActivity().getSharedPreferences("account", Context.MODE_PRIVATE);
                boolean registered = accountPrefs.getBoolean("user_registered", false);
                if (registered) {
                    actionText.setText(R.string.vpn_action_wait_network);
                } else {
                    actionText.setText(R.string.vpn_action_click_register);
                }
                stateText.setText(R.string.vpn_state_disconnected);
            }
        }

        // Registered on every view creation and removed in onDestroyView, so state changes reach
        // the fragment only while its view exists.
        VpnStatus.addStateListener(this);

        serverLayout = (LinearLayout) view.findViewById(R.id.connect_server);
        serverLayout.setOnClickListener(this);

        // msgReadyToPreauth, setDialogConfig and showNotice go through currentFragment, and
        // onResume reads hostActivity.
        currentFragment = this;
        hostActivity = getActivity();
        // Both services are bound per view, and onDestroyView undoes both bindings.
        bindTunnelService();
        bindPingService();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued handler messages; messages posted later, such as the delayed stop or
        // interrupt messages, can still arrive.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        // Clears suppressState, unregisters both listeners and unbinds the tunnel and ping
        // services; the ping service keeps running because it was also started.
        super.onDestroyView();
        suppressState = false;
        hideProgress();
        VpnStatus.removeStateListener(this);
        ServerRequests.removeAccountStatusListener(this);
        unbindTunnelService();
        unbindPingService();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Uses hostActivity from onCreateView for the preferences. Registered users are added as
        // account status listeners on every resume, and the help badge is rebuilt from the unread
        // feedback.
        super.onResume();
        SharedPreferences prefs = hostActivity.getSharedPreferences("account", Context.MODE_PRIVATE);
        boolean registered = prefs.getBoolean("user_registered", false);
        if (registered) {
            final ServerRequests asyncCallWS = new ServerRequests(getActivity());
            asyncCallWS.addAccountStatusListener(this);
        }

        if (helpItems !=null) {
            helpItems.clear();
        }
        helpBadge.setBadgeVisible(false);
        FeedbackLoader fl = new FeedbackLoader(getActivity());
        helpItems = fl.getUnreadFeedback();
        if (helpItems != null && helpItems.size() > 0) {
            helpBadge.setBadgeCount(0);
            helpBadge.setBadgeVisible(true);
        }
    }

    /**
     * Set by TunnelConnection and cleared when the service disconnects or is unbound; connect
     * checks tunnelService before using the tunnel.
     */
    private IBinder tunnelBinder = null;
    private ITunnelService tunnelService = null;
    private ConnectFragment.TunnelConnection tunnelConnection = null;

    /**
     * Runs "killall tunnel" through a shell helper, ending any tunnel process left running after
     * its binder died.
     */
    private void killTunnel() {
        String cmd = "killall tunnel";
        shell.command.exec.ShellExecutor.CommandRunner.run(cmd);
    }

    /**
     * Each bind creates a new TunnelConnection, and startService keeps the service running after
     * unbinding.
     */
    private void bindTunnelService() {
        Intent intent = new Intent(getActivity(), TunnelService.class);
        tunnelConnection = new ConnectFragment.TunnelConnection();
        getActivity().startService(intent);
        getActivity().bindService(intent, tunnelConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlinking keeps binderDied from firing for a binding this fragment has released. All three
     * fields end up null, so connect aborts until the next bind.
     */
    private void unbindTunnelService() {
        if (tunnelConnection != null) {
            try {
                getActivity().unbindService(tunnelConnection);
            } catch (IllegalArgumentException e) {
                // service was never bound
            }
            tunnelConnection = null;
        }
        if (tunnelBinder != null) {
            tunnelBinder.unlinkToDeath(this, 0);
            tunnelBinder = null;
        }
        tunnelService = null;
    }
}
