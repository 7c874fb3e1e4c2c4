package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;

/**
 * Yohntl Pay: the order's page on the server.
 */
public class YohntlPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "yohntl";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_yohntl;
	}
}
