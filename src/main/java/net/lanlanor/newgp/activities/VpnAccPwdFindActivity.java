package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AccountService;

/**
 * Asks for the password to be sent to the email bound to the account (AccountService.findPassword).
 */
public class VpnAccPwdFindActivity extends AccFormActivity {

    public VpnAccPwdFindActivity() {
        super(R.string.vpn_account_find_send, R.string.vpn_account_find_text, R.string.vpn_account_email_hint);
    }

    @Override
    void submit(String email) {
        new AccountService(this).findPassword(email);
    }
}
