package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;

/**
 * Alipay through RoyalPay: the order's page on the server.
 */
public class RoyalAliPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "royalalipay";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_royal_alipay;
	}
}
