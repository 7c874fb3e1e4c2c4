package net.lanlanor.newgp.activities;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.pay.model.PlanOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shopping pay: the order ShoppingPayChannel created ("requestEntity") and its pay code page
 * ("codeurl").
 */
public class ShoppingPayActivity extends PayPageActivity {

	@Override
	protected String channel() {
		return "shopping";
	}

	@Override
	protected int title() {
		return R.string.vpn_pay_shopping;
	}

	@Override
	protected PlanOrder readOrder() {
		PlanOrder order = new PlanOrder();
		try {
			JSONObject o = new JSONObject(getIntent().getStringExtra("requestEntity"));
			order.planType = o.optInt("plantype");
			order.planId = o.optInt("id");
			order.name = o.optString("name");
			order.price = o.optString("price");
			order.adjust = o.optInt("adjust");
			order.adjustedPrice = o.optString("adjustedprice");
		} catch (JSONException e) {
		}
		return order;
	}

	@Override
	protected void startOrder(PlanOrder order) {
		webView.loadUrl(getIntent().getStringExtra("codeurl"));
	}
}
