package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;

/**
 * QQ Wallet: the order's page on the server.
 */
public class QQPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "qq";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_qq;
	}
}
