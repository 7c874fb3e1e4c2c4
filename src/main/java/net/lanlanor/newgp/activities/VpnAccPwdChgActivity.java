package net.lanlanor.newgp.activities;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;
import net.lanlanor.newgp.views.DialogUtils;

/**
 * Sets a new password for the stored account (AccountService.changePassword).
 */
public class VpnAccPwdChgActivity extends AccFormActivity {

    public VpnAccPwdChgActivity() {
        super(R.string.vpn_account_change_password, R.string.vpn_account_change_text, R.string.vpn_account_new_password);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    void submit(String pwd) {
        if (pwd.equals("")) {
            DialogUtils.showHint(this, R.string.vpn_account_hint, R.string.vpn_account_change_warning_pwd);
        } else {
            new AccountService(this).changePassword(
                    getSharedPreferences("account", Context.MODE_PRIVATE).getString("username", null), pwd);
        }
    }
}
