package backend;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Routes of the backend stand-in (see Backend): the plans and the pay settings (getBitPlanList),
 * orders of every channel, the pay pages (HTML) of the web channels, the account's orders. No money
 * moves here: an order stays unpaid unless PayPal's confirmation says approved.
 */
public class PayRoutes {

	/** The pay settings getBitPlanList sends ("0" = channel off); a test may change them. */
	public static JSONObject config;
	/** Discounted plans (planarraydiscount) and the other plans (planarray). */
	public static JSONArray discountPlans, plans;
	/** Every order made, oldest first. */
	public static final List<JSONObject> orders = Collections.synchronizedList(new ArrayList<JSONObject>());

	public static void install(Backend b) {
		try {
			routes(b);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void routes(Backend b) throws JSONException {
		orders.clear();
		config = new JSONObject();
		String[] channels = { "supportalipay", "supportweixinpay", "supportpaypal", "supportunionpay",
				"supportyohntlpay", "supportshoppingpay", "supportjdpay", "supportqqpay", "supportotherpay",
				"supportroyalpayalipay", "supportroyalpaywechat", "supportroyalpayalisdkpay", "supportgooglepay" };
		for (String c : channels)
			config.put(c, "1");
		config.put("paysuccesstext", "Payment received. Thank you!");
		config.put("payfailedtext", "The payment was not completed.");
		config.put("unionpayurl", b.url + "unionpay");
		config.put("unionpaytitle", "Bank transfer,0.95");
		config.put("paypalclientid", "stand-in-paypal-client");
		config.put("nogpweixinappid", "wx-stand-in-domestic");
		config.put("gpweixinappid", "wx-stand-in-googleplay");
		config.put("nopaymethodalert", "No payment method is available at the moment.");
		config.put("otherpayurl", b.url + "paypage");
		discountPlans = new JSONArray().put(plan(1, 1, "Month", "VIP month", "30 days, all servers", "30", null, 0, 30, 0,
				"VIP plans", "vip_month"));
		plans = new JSONArray()
				.put(plan(2, 1, "Year", "VIP year", "365 days, all servers", "300", "240", 1, 365, 0, "VIP plans", "vip_year"))
				.put(plan(3, 0, "Traffic", "10 GB", "10 GB of traffic", "20", "20", 0, 0, 10240, "Traffic packs", ""));

		b.route("getBitPlanList", (body, ex) -> {
			JSONObject r = new JSONObject(config.toString());
			r.put("planarraydiscount", discountPlans);
			r.put("planarray", plans);
			// The recharge hint "id,flag": the newest discounted plan, shown while there is one.
			int newest = 0;
			for (int i = 0; i < discountPlans.length(); i++)
				newest = Math.max(newest, discountPlans.getJSONObject(i).getInt("id"));
			r.put("rechargehint", newest + "," + (newest > 0 ? 1 : 0));
			return r;
		});

		// {order:{plantype,id,name,price,adjust,adjustedprice}, userdeviceinfo, width, height}
		b.route("createShoppingOrder", (body, ex) -> {
			JSONObject r = new JSONObject();
			JSONObject order = newOrder(b, body, "shopping", r);
			if (order != null)
				r.put("codeurl", b.url + "paycode/" + order.getString("orderid"));
			return r;
		});

		// {userdeviceinfo, subject, body, total_fee, order}: the signed fields WeChat pays with.
		b.route("createWxPreOrder", (body, ex) -> {
			JSONObject r = new JSONObject();
			JSONObject order = newOrder(b, body, "wechat", r);
			if (order != null) {
				JSONObject info = body.optJSONObject("userdeviceinfo");
				boolean gp = info != null && "googleplay".equals(info.optString("channel"));
				r.put("appid", config.getString(gp ? "gpweixinappid" : "nogpweixinappid"));
				r.put("partnerid", "1900000109");
				r.put("prepayid", "wx" + order.getString("orderid"));
				r.put("noncestr", Long.toHexString(Double.doubleToLongBits(Math.random())));
				r.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
				r.put("package", "Sign=WXPay");
				r.put("sign", Integer.toHexString((r.getString("appid") + r.getString("prepayid")
						+ r.getString("noncestr") + r.getString("timestamp")).hashCode()).toUpperCase());
			}
			return r;
		});

		// The web and SDK channels: {userdeviceinfo, channel, order, total_fee} -> the order and its page.
		b.route("createPayOrder", (body, ex) -> {
			JSONObject r = new JSONObject();
			JSONObject order = newOrder(b, body, body.optString("channel", "web"), r);
			if (order != null) {
				String id = order.getString("orderid");
				r.put("orderid", id);
				r.put("payurl", b.url + "paypage/" + id);
				r.put("orderinfo", "out_trade_no=" + id + "&total_amount=" + order.getString("amount") + "&subject="
						+ order.getString("name"));
			}
			return r;
		});

		// {userdeviceinfo, proof, bn_code}: a PayPal payment is recorded as paid when it was approved.
		b.route("confirmPaypalPayment", (body, ex) -> {
			Backend.Account a = account(b, body);
			JSONObject response = body.optJSONObject("proof") == null ? null
					: body.getJSONObject("proof").optJSONObject("response");
			JSONObject r = new JSONObject();
			boolean approved = a != null && response != null && "approved".equals(response.optString("state"));
			if (approved) {
				addOrder(a, response.optString("id"), "paypal", "PayPal " + response.optString("id"), "", "paid");
			} else {
				r.put("error_message", a == null ? "Unknown account." : "The PayPal payment was not approved.");
			}
			r.put("result", approved);
			return r;
		});

		b.route("getUserRechargeRecord", (body, ex) -> {
			Backend.Account a = account(b, body);
			JSONArray r = new JSONArray();
			synchronized (orders) {
				for (JSONObject o : orders)
					if (a != null && a.username.equals(o.getString("username")))
						r.put(o);
			}
			return r;
		});

		b.route("paypage", (body, ex) -> page(ex));
		b.route("paycode", (body, ex) -> page(ex));

		// The bank transfer page: each plan's amount with the transfer discount of unionpaytitle.
		b.route("unionpay", (body, ex) -> {
			String title = config.getString("unionpaytitle");
			double discount = Double.parseDouble(title.substring(title.indexOf(",") + 1));
			StringBuilder s = new StringBuilder("<html><body><h3>" + title.substring(0, Math.max(0, title.indexOf(",")))
					+ "</h3><p>Transfer the amount of your plan and mail the receipt with your user name.</p><ul>");
			for (JSONArray list : new JSONArray[] { discountPlans, plans })
				for (int i = 0; i < list.length(); i++) {
					JSONObject p = list.getJSONObject(i);
					s.append("<li>").append(p.getString("payshowname")).append(": ")
							.append(String.format("%.2f", Double.parseDouble(amount(p)) * discount)).append("</li>");
				}
			return s.append("</ul></body></html>").toString();
		});
	}

	private static JSONObject plan(int id, int type, String name, String showName, String des, String price,
			String adjustedPrice, int adjust, int time, int traffic, String group, String sku) throws JSONException {
		JSONObject p = new JSONObject();
		p.put("id", id);
		p.put("plantype", type);
		p.put("name", name);
		p.put("payshowname", showName);
		p.put("des", des);
		p.put("price", price);
		if (adjustedPrice != null) {
			p.put("adjustedprice", adjustedPrice);
			p.put("adjust", adjust);
		}
		p.put("time", time);
		p.put("traffic", traffic);
		p.put("plangroupname", group);
		p.put("type", type);
		p.put("googlesku", sku);
		return p;
	}

	/** What a plan costs: its adjusted price when adjust is 1. */
	private static String amount(JSONObject p) {
		return p.optInt("adjust") == 1 ? p.optString("adjustedprice") : p.optString("price");
	}

	/** The account a body names, when the password matches. */
	private static Backend.Account account(Backend b, JSONObject body) {
		Backend.Account a = b.account(body);
		JSONObject info = body.optJSONObject("userdeviceinfo");
		String password = body.has("password") || info == null ? body.optString("password") : info.optString("password");
		return a != null && a.password.equals(password) ? a : null;
	}

	/**
	 * A new unpaid order of the plan the body's "order" names, for the body's account. A total_fee,
	 * when sent, must be the plan's amount. On a refusal r gets result false and error_message.
	 */
	private static JSONObject newOrder(Backend b, JSONObject body, String channel, JSONObject r) throws JSONException {
		Backend.Account a = account(b, body);
		JSONObject want = body.optJSONObject("order");
		JSONObject plan = null;
		if (want != null)
			for (JSONArray list : new JSONArray[] { discountPlans, plans })
				for (int i = 0; i < list.length(); i++)
					if (list.getJSONObject(i).getInt("id") == want.optInt("id", -1)
							&& list.getJSONObject(i).getInt("plantype") == want.optInt("plantype", -1))
						plan = list.getJSONObject(i);
		String error = null;
		if (a == null)
			error = "Unknown account: please register first.";
		else if (plan == null)
			error = "There is no such plan.";
		else if (body.has("total_fee") && !amount(plan).equals(body.optString("total_fee")))
			error = "The amount " + body.optString("total_fee") + " does not match the plan's " + amount(plan) + ".";
		r.put("result", error == null);
		if (error != null) {
			r.put("error_message", error);
			return null;
		}
		return addOrder(a, null, channel, plan.getString("payshowname"), amount(plan), "unpaid");
	}

	/** Records an order of the account; a null id takes the next order number. */
	private static JSONObject addOrder(Backend.Account a, String id, String channel, String name, String amount,
			String state) throws JSONException {
		JSONObject order = new JSONObject();
		synchronized (orders) {
			order.put("orderid", id != null ? id : String.valueOf(100001 + orders.size()));
			order.put("username", a.username);
			order.put("channel", channel);
			order.put("name", name);
			order.put("amount", amount);
			order.put("state", state);
			order.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			orders.add(order);
		}
		return order;
	}

	/** The pay page of an order (/paypage/ID, /paycode/ID or ?orderid=ID). */
	private static String page(HttpExchange ex) {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getQuery();
		String id = query != null && query.startsWith("orderid=") ? query.substring(8)
				: path.substring(path.lastIndexOf('/') + 1);
		synchronized (orders) {
			for (JSONObject o : orders)
				if (o.optString("orderid").equals(id))
					return "<html><body><h3>Order " + id + "</h3><p>" + o.optString("name") + "</p><p>Amount: "
							+ o.optString("amount") + "</p><p>Pay with: " + o.optString("channel") + "</p><p>State: "
							+ o.optString("state") + "</p></body></html>";
		}
		return "<html><body><p>There is no order " + id + ".</p></body></html>";
	}
}
