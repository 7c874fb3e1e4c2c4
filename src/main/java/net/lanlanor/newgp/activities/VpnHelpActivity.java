/*
 * Help screen with a row that opens FeedbackActivity, a toolbar button for the feedback list that
 * carries an unread badge, and four FAQ rows. The FAQ subtitles and target links come from the
 * "account" preferences, with fixed defaults. Each FAQ row and the feedback-list button first
 * check AppConfig.isNetworkAvailable and show a check-network hint when it returns false; FAQ rows
 * pass their link to VpnQuestion as the "url" extra. onResume fills feedbackList with unread
 * feedback to drive the badge, while the toolbar button replaces it with all feedback, so the
 * field holds whichever list was loaded last.
 */
package net.lanlanor.newgp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.feedback.FeedbackActivity;
import net.lanlanor.newgp.activities.feedback.FeedbackListActivity;
import net.lanlanor.newgp.model.FeedbackItem;
import net.lanlanor.newgp.storage.FeedbackLoader;
import net.lanlanor.newgp.views.BadgeImageView;
import net.lanlanor.newgp.views.DialogUtils;

public class VpnHelpActivity extends ThemedActivity
        implements
        View.OnClickListener {

    private RelativeLayout writeLayout;
    private RelativeLayout connectLayout;
    private RelativeLayout orderLayout;
    private RelativeLayout useLayout;
    private RelativeLayout setMealLayout;

    private TextView connectSubtitle;
    private TextView orderSubtitle;
    private TextView useSubtitle;
    private TextView setMealSubtitle;

    private BadgeImageView feedbackButton;

    /**
     * Shared by onResume and the toolbar-button click. Each replaces it, and onResume clears the
     * previous list object first.
     */
    private ArrayList<FeedbackItem> feedbackList = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View src) {
        switch (src.getId()) {
            case R.id.rl_vpn_help_write:
                Intent intent = new Intent(VpnHelpActivity.this,
                        FeedbackActivity.class);
                startActivity(intent);

                break;
            case R.id.vpn_help_toolbar_right:
                // Loads every feedback entry just to test whether any exist. The list itself is
                // not passed to FeedbackListActivity; an empty result shows a no-feedback hint
                // instead of opening the list.
                if (AppConfig.isNetworkAvailable(context)) {
                    FeedbackLoader provider = new FeedbackLoader(
                            VpnHelpActivity.this);

                    feedbackList = provider.getAllFeedback();
                    if (feedbackList.size() > 0) {
                        Intent intent1 = new Intent(VpnHelpActivity.this,
                                FeedbackListActivity.class);
                        startActivity(intent1);
                    } else {
                        DialogUtils.showHint(VpnHelpActivity.this,
                                R.string.vpn_hint, R.string.vpn_no_feedback);
                    }
                } else {
                    DialogUtils.showHint(VpnHelpActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_check_network);
                }

                break;
            // The four FAQ cases differ only in which link field is sent as "url"; each needs the
            // network check to pass before VpnQuestion is opened.
            case R.id.rl_vpn_help_connect:
                if (AppConfig.isNetworkAvailable(context)) {
                    Intent intent2 = new Intent(VpnHelpActivity.this,
                            VpnQuestion.class);
                    intent2.putExtra("url", connectUrl);
                    startActivity(intent2);
                } else {
                    DialogUtils.showHint(VpnHelpActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_check_network);
                }

                break;
            case R.id.rl_vpn_help_order:
                if (AppConfig.isNetworkAvailable(context)) {
                    Intent intent3 = new Intent(VpnHelpActivity.this,
                            VpnQuestion.class);
                    intent3.putExtra("url", orderUrl);
                    startActivity(intent3);
                } else {
                    DialogUtils.showHint(VpnHelpActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_check_network);
                }

                break;
            case R.id.rl_vpn_help_use:
                if (AppConfig.isNetworkAvailable(context)) {
                    Intent intent4 = new Intent(VpnHelpActivity.this,
                            VpnQuestion.class);
                    intent4.putExtra("url", useUrl);
                    startActivity(intent4);
                } else {
                    DialogUtils.showHint(VpnHelpActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_check_network);
                }

                break;
            case R.id.rl_vpn_help_set_meat:
                if (AppConfig.isNetworkAvailable(context)) {
                    Intent intent5 = new Intent(VpnHelpActivity.this,
                            VpnQuestion.class);
                    intent5.putExtra("url", planUrl);
                    startActivity(intent5);
                } else {
                    DialogUtils.showHint(VpnHelpActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_check_network);
                }

                break;
            default:
                break;
        }
    }

    /**
     * FAQ links set in onCreate from preferences and read by onClick; they are not re-read on
     * resume, so changed preferences apply only to a new instance.
     */
    String connectUrl;
    String orderUrl;
    String useUrl;
    String planUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_vpn_help);
        setupWindow();

        feedbackButton = (BadgeImageView) findViewById(R.id.vpn_help_toolbar_right);
        feedbackButton.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.vpn_help_toolbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });

        writeLayout = (RelativeLayout) findViewById(R.id.rl_vpn_help_write);
        writeLayout.setOnClickListener(this);

        connectLayout = (RelativeLayout) findViewById(R.id.rl_vpn_help_connect);
        orderLayout = (RelativeLayout) findViewById(R.id.rl_vpn_help_order);
        useLayout = (RelativeLayout) findViewById(R.id.rl_vpn_help_use);
        setMealLayout = (RelativeLayout) findViewById(R.id.rl_vpn_help_set_meat);

        connectLayout.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        useLayout.setOnClickListener(this);
        setMealLayout.setOnClickListener(this);

        connectSubtitle = (TextView) findViewById(R.id.vpn_help_connect_subtitle);
        orderSubtitle = (TextView) findViewById(R.id.vpn_help_order_subtitle);
        useSubtitle = (TextView) findViewById(R.id.vpn_help_use_subtitle);
        setMealSubtitle = (TextView) findViewById(R.id.vpn_help_set_meal_subtitle);
        // FAQ titles and links are read from the saved account preferences
        SharedPreferences preference = this.getSharedPreferences(
                "account", Context.MODE_PRIVATE);

        // Each FAQ title falls back to a fixed built-in question when its preference key is
        // absent, and all four link keys share the same default value.
        String question_connect = preference.getString("connectfaq", "频繁掉线怎么办？");
        String question_order = preference.getString("orderfaq", "已支付成功，但帐户流量未到账？");
        String question_use = preference.getString("usefaq", "绑定邮箱时未收到验证邮件？");
        String question_plan = preference.getString("planfaq", "购买VIP套餐后，上网时还会扣我手机的4G流量吗？");
        connectUrl = preference.getString("connecturl", "www.baidu.com");
        orderUrl = preference.getString("orderurl", "www.baidu.com");
        useUrl = preference.getString("useurl", "www.baidu.com");
        planUrl = preference.getString("planurl", "www.baidu.com");

        connectSubtitle.setText(question_connect);
        orderSubtitle.setText(question_order);
        useSubtitle.setText(question_use);
        setMealSubtitle.setText(question_plan);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Clears the list loaded by the previous onResume or toolbar click before a fresh unread
        // list replaces it.
        if (feedbackList != null) {
            feedbackList.clear();
        }

        // The badge is hidden first and shown again only when the unread list is non-null and
        // non-empty, so reading all feedback elsewhere removes the badge on the next resume.
        feedbackButton.setBadgeVisible(false);

        FeedbackLoader provider = new FeedbackLoader(this);
        feedbackList = provider.getUnreadFeedback();

        if (feedbackList != null && feedbackList.size() > 0) {
            feedbackButton.setBadgeCount(0);
            feedbackButton.setBadgeVisible(true);
        }
    }
}
