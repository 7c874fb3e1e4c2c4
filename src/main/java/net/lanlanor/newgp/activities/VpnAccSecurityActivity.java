/*
 * Shows the account-security menu: four CommonItem rows, each styled in onCreate, that lead to
 * email binding, password change, password recovery and account switching screens. onClick reads
 * the "user_registered" flag from the private "account" preferences on each tap. Email binding and
 * password change open only when that flag is true at the moment of the tap; recovery and
 * switching open either way. onResume hands the email row's detail view to AccountService on every
 * resume, including returns from the screens this menu opens. The back control and system back
 * both pop fragment back-stack entries before the activity may finish.
 */
package net.lanlanor.newgp.activities;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;
import net.lanlanor.newgp.views.CommonItem;
import net.lanlanor.newgp.views.CommonItem.ItemType;
import net.lanlanor.newgp.views.DialogUtils;

public class VpnAccSecurityActivity extends BaseActivity
        implements View.OnClickListener {

    /**
     * Each press pops one fragment back-stack entry while any exist, and the activity only
     * finishes once the stack is empty; the action-bar back button goes through this same path.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The flag is read fresh on each click rather than cached in onCreate, so registering in
        // another screen takes effect here without recreating the activity; a missing key counts
        // as unregistered.
        SharedPreferences preference = this.getSharedPreferences("account",
                Context.MODE_PRIVATE);
        boolean isRegistered = preference.getBoolean("user_registered", false);

        switch (v.getId()) {
            case R.id.actionbar_back:
                onBackPressed();
                break;

            case R.id.vpn_acc_security_bind_email:
                // An unregistered user gets a register-first hint dialog instead of the email
                // screen; the change-password case below applies the same rule.
                if (isRegistered) {
                    Intent emailIntent = new Intent(VpnAccSecurityActivity.this,
                            VpnAccMailActivity.class);

                    startActivity(emailIntent);
                } else {
                    DialogUtils.showHint(VpnAccSecurityActivity.this,
                            R.string.vpn_hint, R.string.vpn_register_first);
                }

                break;

            case R.id.vpn_acc_security_change_pwd:
                if (isRegistered) {
                    Intent changePwdIntent = new Intent(
                            VpnAccSecurityActivity.this,
                            VpnAccPwdChgActivity.class);

                    startActivity(changePwdIntent);
                } else {
                    DialogUtils.showHint(VpnAccSecurityActivity.this,
                            R.string.vpn_hint, R.string.vpn_register_first);
                }

                break;

            // Unlike the two rows above, password recovery and account switching have no
            // registration check and open for any user.
            case R.id.vpn_acc_security_find_pwd:
                Intent findPasswordIntent = new Intent(
                        VpnAccSecurityActivity.this, VpnAccPwdFindActivity.class);

                startActivity(findPasswordIntent);
                break;

            case R.id.vpn_acc_security_switch_acc:
                Intent switchAccIntent = new Intent(VpnAccSecurityActivity.this,
                        VpnAccSwitchActivity.class);
                startActivity(switchAccIntent);
                break;

            default:
                break;
        }
    }

    /**
     * The four menu rows, bound in onCreate; emailItem must stay a field because onResume needs
     * its detail view after onCreate has finished.
     */
    private CommonItem emailItem;
    private CommonItem passwordItem;
    private CommonItem switchAccountItem;
    private CommonItem findPasswordItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vpn_acc_security);
        setupWindow();

        emailItem = (CommonItem) findViewById(R.id.vpn_acc_security_bind_email);
        // The email row uses ItemType.All, while the other three rows use
        // SummaryImgSummaryTxt_DetailImg. Its detail text view starts hidden here, and that same
        // view is the one onResume passes to AccountService.loadEmailStatus.
        emailItem.setType(ItemType.All);
        emailItem.setSummaryImg(R.drawable.vpn_account_email);
        emailItem.setSummaryText(R.string.vpn_account_bindemail);
        emailItem.setDetailTextSize(14.0F);
        emailItem.setSummaryTextColor(this.getResources().getColor(R.color.black));
        emailItem.getDetailTextView().setVisibility(View.GONE);
        emailItem.setDetailImg(R.drawable.icon_triangle_arrow);
        emailItem.setOnClickListener(this);

        passwordItem = (CommonItem) findViewById(R.id.vpn_acc_security_change_pwd);
        passwordItem
                .setType(ItemType.SummaryImgSummaryTxt_DetailImg);
        passwordItem.setSummaryImg(R.drawable.vpn_account_switchpassword);
        passwordItem.setSummaryText(R.string.vpn_account_change_password);
        passwordItem
                .setSummaryTextColor(this.getResources().getColor(R.color.black));
        passwordItem.setDetailImg(R.drawable.icon_triangle_arrow);
        passwordItem.setOnClickListener(this);

        switchAccountItem = (CommonItem) findViewById(R.id.vpn_acc_security_switch_acc);
        switchAccountItem
                .setType(ItemType.SummaryImgSummaryTxt_DetailImg);
        switchAccountItem.setSummaryImg(R.drawable.acc_security_switch);
        switchAccountItem.setSummaryText(R.string.vpn_account_change);
        switchAccountItem
                .setSummaryTextColor(this.getResources().getColor(R.color.black));
        switchAccountItem.setDetailImg(R.drawable.icon_triangle_arrow);
        switchAccountItem.setOnClickListener(this);

        findPasswordItem = (CommonItem) findViewById(R.id.vpn_acc_security_find_pwd);
        findPasswordItem
                .setType(ItemType.SummaryImgSummaryTxt_DetailImg);
        findPasswordItem.setSummaryImg(R.drawable.acc_security_find);
        findPasswordItem.setSummaryText(R.string.vpn_account_find_send);
        findPasswordItem
                .setSummaryTextColor(this.getResources().getColor(R.color.black));
        findPasswordItem.setDetailImg(R.drawable.icon_triangle_arrow);
        findPasswordItem.setOnClickListener(this);

        ((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_acc_security);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new AccountService is built on every resume and loads the email status into the email
        // row's detail view, so the row is refreshed each time the user comes back from another
        // screen.
        AccountService accountService = new AccountService(
                VpnAccSecurityActivity.this);
        accountService.loadEmailStatus(VpnAccSecurityActivity.this,
                emailItem.getDetailTextView());
    }
}
