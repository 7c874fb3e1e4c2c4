package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Binds an email address to the registered account (AccountService.bindEmail).
 */
public class VpnAccMailActivity extends AccFormActivity {

    public VpnAccMailActivity() {
        super(R.string.vpn_account_bindemail, R.string.vpn_account_bindemail_text, R.string.vpn_account_email_hint);
    }

    @Override
    void submit(String email) {
        new AccountService(this).bindEmail(email);
    }
}
