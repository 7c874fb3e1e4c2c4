package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Asks for the password to be sent to the email bound to the account (AccountService.findPassword).
 */
public class VpnAccPwdFindActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccpwdfind);
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_account_find_send);

        final EditText edit = (EditText) findViewById(R.id.vpnaccpwdfind_edit);
        findViewById(R.id.vpnaccpwdfind_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AccountService(VpnAccPwdFindActivity.this).findPassword(edit.getText().toString().trim());
            }
        });
    }
}
