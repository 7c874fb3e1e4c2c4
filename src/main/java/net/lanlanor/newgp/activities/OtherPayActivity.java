/*
 * Differs from the base pay screen only in its page: the plan list's other-pay address with the
 * server order's orderid added as a query.
 */
package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;

import org.json.JSONObject;

/**
 * Other payment: the order is paid on the page the plan list names (otherpayurl).
 */
public class OtherPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "other";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_other;
	}

	@Override
	protected String pageUrl(JSONObject order) {
		// A missing orderid gives an empty query value.
		return AppConfig.otherPayUrl + "?orderid=" + order.optString("orderid");
	}
}
