/*
 * Supplies only the channel name and the title, and keeps the base class's default page, the
 * order's payurl.
 */
package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;

/**
 * JD Pay: the order's page on the server.
 */
public class JDPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "jd";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_jd;
	}
}
