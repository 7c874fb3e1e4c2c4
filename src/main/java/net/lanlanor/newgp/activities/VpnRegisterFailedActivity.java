package net.lanlanor.newgp.activities;

import android.os.Bundle;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Shown when registration fails with the server's "error_message"; the email given here goes to
 * AccountService.saveFailedRegisterMail.
 */
public class VpnRegisterFailedActivity extends AccFormActivity {

    public VpnRegisterFailedActivity() {
        super(R.string.vpn_register_failed_title, R.string.vpn_register_failed_text, R.string.vpn_account_email_hint);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text.setText(getIntent().getStringExtra("error_message") + "\n\n" + text.getText());
    }

    @Override
    void submit(String email) {
        new AccountService(this).saveFailedRegisterMail(email);
    }
}
