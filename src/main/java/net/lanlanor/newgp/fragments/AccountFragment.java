/*
 * Builds the account tab: it inflates maintab_account, sets up five CommonItem rows plus the
 * switch button, username text and renewal text, and sends all their clicks to one onClick that
 * dispatches by view id. Registration is read from the "account" shared preferences on each
 * create, resume and click. It decides which username is shown, whether order and buy taps go
 * ahead or show a register-first hint, and whether onResume subscribes to account status. onResume
 * also subscribes to VPN state changes and picks the renewal label from FeatureFlags and
 * AppConfig, and onDestroyView removes both listeners. VPN state callbacks become MSG_ codes
 * posted to handler, while account status callbacks fill the traffic and validity texts.
 */
package net.lanlanor.newgp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.FeatureFlags;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.activities.VpnAbout;
import net.lanlanor.newgp.activities.VpnAccActivity;
import net.lanlanor.newgp.activities.VpnAccRechargeRecordActivity;
import net.lanlanor.newgp.activities.VpnAccSecurityActivity;
import net.lanlanor.newgp.activities.VpnAccUserActivity;
import net.lanlanor.newgp.activities.VpnHelpActivity;
import net.lanlanor.newgp.activities.VpnSettingsAllowedAppsActivity;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.views.CommonItem;
import net.lanlanor.newgp.views.DialogUtils;

import org.json.JSONObject;

public class AccountFragment extends Fragment implements View.OnClickListener,
        ServerRequests.AccountStatusListener, VpnStatus.StateListener {
    /**
     * Rows set up in onCreateView; each one's clicks reach onClick, which tells them apart by view
     * id.
     */
    private CommonItem orderItem, securityItem, helpItem, aboutItem, allowedAppsItem;
    private ImageButton switchButton;
    /**
     * renewalText gets its label in onResume; trafficText and trafficDateText have no click
     * listener and are written only by onAccountStatus.
     */
    private TextView usernameText, renewalText, trafficText, trafficDateText;

    /**
     * These are the what codes passed from onStateChanged to handler, so they only need to differ
     * from one another.
     */
    private final int MSG_CONNECTED = 1, MSG_DISCONNECTED = 2, MSG_NO_NETWORK = 3,
            MSG_CONNECTING = 4;
    private LinearLayout layout = null;

    /**
     * Sorts the level into four groups, tested in order: connected; then not connected, paused or
     * unknown; then auth failed, either connecting level, or a state string of RECONNECTING; then
     * no network. A level that matches none of them leaves the obtained Message unsent. Because
     * the RECONNECTING check sits in the third group, it applies only when the level is outside
     * the first two. LEVEL_AUTH_FAILED is grouped with connecting, not with disconnected.
     */
    @Override
    public void onStateChanged(String state, String logmessage, int resid,
                            VpnStatus.ConnectionLevel level) {

        // Taken from the shared Message pool. sendMessage queues it for handler, whose no-argument
        // constructor bound it to the looper of the thread that built the fragment, so the
        // handling runs there and not on the callback's thread.
        Message msg = Message.obtain();
        if (level == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            msg.what = MSG_CONNECTED;
            handler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED
                || level == VpnStatus.ConnectionLevel.LEVEL_VPNPAUSED
                || level == VpnStatus.ConnectionLevel.UNKNOWN_LEVEL) {
            msg.what = MSG_DISCONNECTED;
            handler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED
                || level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED
                || "RECONNECTING".equals(state)) {
            msg.what = MSG_CONNECTING;
            handler.sendMessage(msg);
        } else if (level == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {
            msg.what = MSG_NO_NETWORK;
            handler.sendMessage(msg);
        }
    }

    /**
     * Receives the messages built in onStateChanged, keyed by the MSG_ constants above.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECTED:
                    break;
                case MSG_CONNECTING:
                    break;
                case MSG_DISCONNECTED:
                    break;
                case MSG_NO_NETWORK:
                    break;
            }
        }
    };

    /**
     * Callback for addAccountStatusListener, started in onResume. optString gives an empty string for a
     * missing key, so a missing stop time leaves only the validity label.
     */
    @Override
    public void onAccountStatus(JSONObject jo) {
        // Shown exactly as received, with no unit or formatting; a missing key leaves the text
        // empty.
        String remainedTraffic = jo.optString("remainedtraffic");
        // A stop time of any length other than 19 characters is shown unchanged, so a date-only
        // value passes through whole.
        String timePlanStopTime = jo.optString("timeplanstoptime");
        // keep only the date part of "yyyy-MM-dd HH:mm:ss"
        if (timePlanStopTime.length() == 19)
            timePlanStopTime = timePlanStopTime.substring(0, 10);
        String sDate = getActivity().getResources().getString(R.string.vpn_account_validity);
        trafficDateText.setText(sDate + "" + timePlanStopTime);

        trafficText.setText(remainedTraffic);
    }

    /**
     * Reads user_registered on every click, so a registration made on another screen takes effect
     * without recreating the view. Only the order row and the renewal text depend on it; the other
     * ids open their activity in every case.
     */
    @Override
    public void onClick(View view) {
        SharedPreferences prefs = getActivity().getSharedPreferences("account",
                Context.MODE_PRIVATE);
        boolean register = prefs.getBoolean("user_registered", false);
        switch (view.getId()) {
            case R.id.vpn_account_order:
                if (register)
                    startActivity(new Intent(getActivity(),
                            VpnAccRechargeRecordActivity.class));
                else
                    DialogUtils.showHint(getActivity(), R.string.vpn_hint,
                            R.string.vpn_register_first);
                break;
            case R.id.vpn_account_switch:
                startActivity(new Intent(getActivity(), VpnAccActivity.class));
                break;
            case R.id.vpn_account_username:
                startActivity(new Intent(getActivity(), VpnAccUserActivity.class));
                break;
            case R.id.vpn_account_security:
                startActivity(new Intent(getActivity(),
                        VpnAccSecurityActivity.class));
                break;
            case R.id.vpn_account_help:
                startActivity(new Intent(getActivity(), VpnHelpActivity.class));
                break;
            case R.id.vpn_account_about:
                startActivity(new Intent(getActivity(), VpnAbout.class));
                break;
            // The row with this id is the one titled with the allowed-apps string in onCreateView,
            // so it opens the allowed-apps settings.
            case R.id.vpn_account_invitingfriends:
                startActivity(new Intent(getActivity(),
                        VpnSettingsAllowedAppsActivity.class));
                break;
            case R.id.tv_account_renewal:

                // This is the same condition onResume uses to label this text "more", and in that
                // case the tap opens the security screen instead of a purchase page.
                if (AppConfig.purchaseHidden || !AppConfig.purchaseAvailable) {
                    startActivity(new Intent(getActivity(), VpnAccSecurityActivity.class));
                } else {

                    if (register) {
                        // The pager is looked up through the activity of
                        // ConnectFragment.currentFragment, not through this fragment's own
                        // getActivity().
                        Activity acti = ConnectFragment.currentFragment.getActivity();

                        MainViewPager mainViewPager = (MainViewPager) acti.findViewById(R.id.maintab_viewpager);

                        // The traffic page wins over the recharge page. If "buy" leads to neither,
                        // a registered user's tap does nothing.
                        if (FeatureFlags.buyShowsTraffic()) {
                            // The refresh is requested before the page switch. When no instance
                            // exists yet, the page is shown without a refresh.
                            if (TrafficRefresher.instance != null) {
                                TrafficRefresher.instance.refresh();
                            }
                            // Page 1 is the target for both traffic and recharge; false switches
                            // without the scroll animation.
                            mainViewPager.setCurrentItem(1, false);
                        } else if (FeatureFlags.buyShowsRecharge()) {
                            // setPending is static but is called only when an instance exists, so
                            // before the recharge page is created the pager switches with no
                            // pending flag set.
                            if (Maintab_recharge.instance != null)
                                Maintab_recharge.setPending(true);
                            mainViewPager.setCurrentItem(1, false);
                        }
                    } else
                        DialogUtils.showHint(getActivity(), R.string.vpn_hint,
                                R.string.vpn_register_first);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the layout root's layout_ attributes are not resolved
        // against container; the framework attaches the returned view itself.
        View v = inflater.inflate(R.layout.maintab_account, null);

        // All five rows share the same item type, black summary text and triangle arrow detail
        // image; only the id, title string and icon differ.
        orderItem = (CommonItem) v.findViewById(R.id.vpn_account_order);
        orderItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        orderItem.setSummaryText(R.string.vpn_account_my_order);
        orderItem.setSummaryTextColor(getResources().getColor(R.color.black));
        orderItem.setSummaryImg(R.drawable.vpn_account_order);
        orderItem.setDetailImg(R.drawable.icon_triangle_arrow);
        orderItem.setOnClickListener(this);

        securityItem = (CommonItem) v.findViewById(R.id.vpn_account_security);
        securityItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        securityItem.setSummaryText(R.string.vpn_acc_security);
        securityItem.setSummaryTextColor(getResources().getColor(R.color.black));
        securityItem.setSummaryImg(R.drawable.vpn_account_security);
        securityItem.setDetailImg(R.drawable.icon_triangle_arrow);
        securityItem.setOnClickListener(this);

        helpItem = (CommonItem) v.findViewById(R.id.vpn_account_help);
        helpItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        helpItem.setSummaryText(R.string.vpn_account_help_center);
        helpItem.setSummaryTextColor(getResources().getColor(R.color.black));
        helpItem.setSummaryImg(R.drawable.vpn_account_help);
        helpItem.setDetailImg(R.drawable.icon_triangle_arrow);
        helpItem.setOnClickListener(this);

        aboutItem = (CommonItem) v.findViewById(R.id.vpn_account_about);
        aboutItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        aboutItem.setSummaryText(R.string.vpn_account_about_us);
        aboutItem.setSummaryTextColor(getResources().getColor(R.color.black));
        aboutItem.setSummaryImg(R.drawable.vpn_account_about);
        aboutItem.setDetailImg(R.drawable.icon_triangle_arrow);
        aboutItem.setOnClickListener(this);

        allowedAppsItem = (CommonItem) v
                .findViewById(R.id.vpn_account_invitingfriends);
        allowedAppsItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
        allowedAppsItem.setSummaryText(R.string.vpn_setting_allowed_apps_title);
        allowedAppsItem.setSummaryTextColor(getResources().getColor(R.color.black));
        allowedAppsItem.setSummaryImg(R.drawable.vpn_account_filter);
        allowedAppsItem.setDetailImg(R.drawable.icon_triangle_arrow);
        allowedAppsItem.setOnClickListener(this);

        // These three views share onClick with the rows, which dispatches on their ids.
        switchButton = (ImageButton) v.findViewById(R.id.vpn_account_switch);
        switchButton.setOnClickListener(this);
        usernameText = (TextView) v.findViewById(R.id.vpn_account_username);
        usernameText.setOnClickListener(this);
        renewalText = (TextView) v.findViewById(R.id.tv_account_renewal);
        renewalText.setOnClickListener(this);

        trafficText = (TextView) v.findViewById(R.id.tv_account_traffic);
        trafficDateText = (TextView) v.findViewById(R.id.tv_account_traffic_date);

        SharedPreferences prefs = getActivity().getSharedPreferences("account",
                Context.MODE_PRIVATE);

        boolean register = prefs.getBoolean("user_registered", false);
        // Unregistered users get a single space here, while onResume sets an empty string;
        // onResume runs after this in the lifecycle and overwrites the text either way.
        if (register) {
            String accUserName = prefs.getString("username", "");
            usernameText.setText(accUserName);
        } else
            usernameText.setText(" ");

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed when the view is destroyed, not in onPause, so state and account updates keep
        // coming while the view exists but is not resumed.
        VpnStatus.removeStateListener(this);
        ServerRequests.removeAccountStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Added again on every resume, while this fragment removes it only in onDestroyView.
        VpnStatus.addStateListener(this);

        // The "buy" text appears only when "buy" leads to one of the pages and purchasing is
        // visible and available. In every other case the label reads "more".
        if (!(FeatureFlags.buyShowsRecharge() || FeatureFlags.buyShowsTraffic())) {
            renewalText.setText(R.string.vpn_account_more);
        } else {
            if (AppConfig.purchaseHidden || !AppConfig.purchaseAvailable)
                renewalText.setText(R.string.vpn_account_more);
            else
                renewalText.setText(R.string.vpn_account_buy);
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("account",
                Context.MODE_PRIVATE);
        boolean register = prefs.getBoolean("user_registered", false);
        if (register) {
            String accUserName = prefs.getString("username", "");
            usernameText.setText(accUserName);
            // Only registered users subscribe, so for an unregistered user this resume adds no
            // account status listener. A new ServerRequests is built on each resume just to
            // register this fragment.
            new ServerRequests(getActivity()).addAccountStatusListener(this);
        } else {
            usernameText.setText("");
        }
    }

}
