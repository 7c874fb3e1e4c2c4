package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Binds an email address to the registered account (AccountService.bindEmail).
 */
public class VpnAccMailActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccmail);
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_account_bindemail);

        final EditText edit = (EditText) findViewById(R.id.vpnaccmail_edit);
        findViewById(R.id.vpnaccmail_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AccountService(VpnAccMailActivity.this).bindEmail(edit.getText().toString().trim());
            }
        });
    }
}
