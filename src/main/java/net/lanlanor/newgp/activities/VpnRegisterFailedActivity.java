package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Shown when registration fails with the server's "error_message"; the email given here goes to
 * AccountService.saveFailedRegisterMail.
 */
public class VpnRegisterFailedActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnregisterfailed);
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_register_failed_title);
        ((TextView) findViewById(R.id.vpnregisterfailed_message))
                .setText(getIntent().getStringExtra("error_message"));

        final EditText edit = (EditText) findViewById(R.id.vpnregisterfailed_edit);
        findViewById(R.id.vpnregisterfailed_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AccountService(VpnRegisterFailedActivity.this)
                        .saveFailedRegisterMail(edit.getText().toString().trim());
            }
        });
    }
}
