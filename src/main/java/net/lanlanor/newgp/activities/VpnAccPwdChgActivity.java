package net.lanlanor.newgp.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;
import net.lanlanor.newgp.views.DialogUtils;

/**
 * Sets a new password for the stored account (AccountService.changePassword).
 */
public class VpnAccPwdChgActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccpwdchg);
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_account_change_password);

        final EditText edit = (EditText) findViewById(R.id.vpnaccpwdchg_edit);
        findViewById(R.id.vpnaccpwdchg_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd = edit.getText().toString();
                if (pwd.equals("")) {
                    DialogUtils.showHint(VpnAccPwdChgActivity.this,
                            R.string.vpn_account_hint,
                            R.string.vpn_account_change_warning_pwd);
                } else {
                    SharedPreferences preference = getSharedPreferences("account",
                            Context.MODE_PRIVATE);
                    new AccountService(VpnAccPwdChgActivity.this)
                            .changePassword(preference.getString("username", null), pwd);
                }
            }
        });
    }
}
