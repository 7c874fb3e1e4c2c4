/*
 * Walks plan buying from the recharge tab through Host against the backend's PayRoutes, which
 * holds the plans, the config of enabled channels and every order made. startMain lets a test
 * change the backend's plans or config before the app starts, then registers and opens the tab;
 * pay() picks a channel. Each channel is checked by its outcome: an order with the right channel
 * and amount, the page loaded in the pay web view, or the failure text when the payment SDK
 * reports the payment as unpaid. Other tests cover plan reloads, retries, the recharge-check
 * messages and PlanOrder.amount.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import backend.PayRoutes;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.activities.PayPageActivity;
import net.lanlanor.newgp.activities.ShoppingPayActivity;
import net.lanlanor.newgp.activities.UnionPayActivity;
import net.lanlanor.newgp.activities.VpnAccRechargeRecordActivity;
import net.lanlanor.newgp.fragments.Maintab_recharge;
import net.lanlanor.newgp.host.Host;
import net.lanlanor.newgp.pay.model.PlanOrder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Buying a plan from the recharge tab, walked from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

	private Host h;

	/**
	 * Unlike Runnable, run() may throw checked exceptions, such as JSONException from the org.json
	 * edits the lambdas make.
	 */
	interface Setup {
		void run() throws Exception;
	}

	/** A registered user on the recharge tab; the stand-in's plans may be changed before the start. */
	private void startMain(Setup plans) throws Exception {
		// The setup runs after Host.start but before toMain, so the app's first plan load already
		// sees the changed backend data.
		h = Host.start();
		plans.run();
		h.toMain();
		// Registers the account, then waits up to 10 s for the registered flag before it opens the
		// recharge tab.
		AppConfig.initAccount(h.current(), false, null);
		assertTrue(h.waitFor(() -> h.current().getSharedPreferences("account", Context.MODE_PRIVATE)
				.getBoolean("user_registered", false), 10000));
		h.tap("maintab_recharge");
	}

	private String loaded() {
		// Robolectric records the last URL loaded into the pay web view; it stays null until a
		// load happens.
		return shadowOf((WebView) h.current().findViewById(R.id.vpn_pay_webview)).getLastLoadedUrl();
	}

	private void pay(String channel) {
		// The first tap opens the channel chooser and the second picks the channel by its view id.
		h.tap("rechargecard_button");
		h.tap(channel);
	}

	@Test
	public void buyJob() throws Exception {
		startMain(() -> {});
		h.waitScreen("VIP month");
		h.waitScreen("VIP plans");
		// The tab marks the stand-in's recharge hint (newest discounted plan) seen: the badge goes.
		assertEquals("1", h.current().getSharedPreferences("account", Context.MODE_PRIVATE).getString("rechargehintid", null));

		// Shopping: the order is made on the stand-in and its pay code page shown.
		pay("pay_shopping");
		h.waitFor(ShoppingPayActivity.class);
		JSONObject order = PayRoutes.orders.get(0);
		assertEquals("shopping", order.getString("channel"));
		// Amount "30" is the first plan's price as the backend serves it; the UnionPay check below
		// applies its discount to the same 30.
		assertEquals("30", order.getString("amount"));
		assertEquals(h.backend.url + "paycode/" + order.getString("orderid"), loaded());
		h.back();
		h.waitFor(MainActivity.class);

		// PayPal: the SDK stand-in answers unpaid, the tab shows the failure text.
		pay("pay_paypal");
		assertTrue(h.waitFor(() -> "The payment was not completed.".equals(ShadowToast.getTextOfLatestToast()), 10000));

		// UnionPay: the transfer page and the amount less the transfer discount (30 * 0.95).
		pay("pay_unionpay");
		h.waitFor(UnionPayActivity.class);
		h.waitScreen("28.50");
		h.back();
		h.waitFor(MainActivity.class);

		// WeChat is not installed here: its hint.
		pay("pay_wechat");
		h.waitScreen("WeChat is not installed");
		h.back();

		// With Alipay, WeChat and QQ on the phone each channel runs to its end.
		for (String pkg : new String[] { "com.eg.android.AlipayGphone", "com.tencent.mm", "com.tencent.mobileqq" }) h.install(pkg);
		// With the three packages installed and this SDK value set, the WeChat channels below go
		// on to create orders instead of showing the not-installed hint.
		WXAPIFactory.installedApi = 570425345;
		// The SDK and web channels: the order reaches the stand-in; the Alipay and Google Play SDKs answer unpaid.
		String[] sdk = { "pay_alipay", "alipay", "pay_wechat", "wechat", "pay_wechat_web", "wechatweb", "pay_alipay_web",
				"alipayweb", "pay_google", null };
		for (int i = 0; i < sdk.length; i += 2) {
			int n = PayRoutes.orders.size();
			ShadowToast.reset();
			pay(sdk[i]);
			if (sdk[i + 1] != null) {
				assertTrue(sdk[i], h.waitFor(() -> PayRoutes.orders.size() > n, 10000));
				assertEquals(sdk[i + 1], PayRoutes.orders.get(n).getString("channel"));
			}
			// Only the first pair (Alipay) and the pair with no order (Google Play) end in the
			// unpaid text; the toast reset before each tap keeps an older toast from passing.
			if (i == 0 || sdk[i + 1] == null)
				assertTrue(h.waitFor(() -> "The payment was not completed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		}
		// The page channels show their order's page.
		String[] pages = { "pay_jd", "paypage/", "pay_qq", "paypage/", "pay_royal_alipay", "paypage/", "pay_yohntl",
				"paypage/", "pay_other", "paypage?orderid=" };
		for (int i = 0; i < pages.length; i += 2) {
			int n = PayRoutes.orders.size();
			pay(pages[i]);
			h.waitFor(PayPageActivity.class);
			assertTrue(pages[i], h.waitFor(() -> loaded() != null, 10000));
			// orders.get(n) is the order this tap created, since n was the order count just before
			// it.
			assertEquals(h.backend.url + pages[i + 1] + PayRoutes.orders.get(n).getString("orderid"), loaded());
			h.back();
			h.waitFor(MainActivity.class);
		}

		// The records list every order.
		h.tap("tab_account");
		h.tap("vpn_account_order");
		h.waitFor(VpnAccRechargeRecordActivity.class);
		h.waitScreen("Not paid");
		// Every order made above is unpaid, and each must have its own row in the records list.
		assertEquals(PayRoutes.orders.size(), ((android.widget.ListView) h.current().findViewById(R.id.vpn_rechargerecord_list)).getCount());
	}

	/** A plan list the app cannot read shows the failed hint; a tap retries. */
	@Test
	public void badPlanListRetries() throws Exception {
		// Without supportgooglepay the app cannot read the plan list; the key is put back before
		// the retry tap, so the retry succeeds.
		startMain(() -> PayRoutes.config.remove("supportgooglepay"));
		h.waitScreen("The plans could not be loaded");
		PayRoutes.config.put("supportgooglepay", "0");
		h.tap("vpnrecharge_error_hint");
		h.waitScreen("VIP month");
	}

	/** The recharge check (what 13): true once the account has a record, false before; a failed request: 14. */
	@Test
	public void rechargeCheckAnswersWhatTheRecordsHold() throws Exception {
		startMain(() -> {});
		h.waitScreen("VIP month");
		List<Message> got = new ArrayList<Message>();
		// Handles messages on the main looper; each message is copied with Message.obtain because
		// the looper recycles the original once handleMessage returns.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(Message.obtain(msg));
			}
		};
		ServerRequests requests = new ServerRequests(h.current());
		requests.fetchHasRecharge(handler);
		assertTrue(h.waitFor(() -> got.size() == 1, 10000));
		assertEquals(13, got.get(0).what);
		// Before any order the answer is what 13 with false.
		assertEquals(false, got.get(0).obj);

		pay("pay_jd");
		h.waitFor(PayPageActivity.class);
		h.back();
		h.waitFor(MainActivity.class);
		requests.fetchHasRecharge(handler);
		assertTrue(h.waitFor(() -> got.size() == 2, 10000));
		assertEquals(true, got.get(1).obj);

		// A route answering null makes the request fail, so the answer is what 14.
		h.backend.route("getUserRechargeRecord", (body, ex) -> null);
		requests.fetchHasRecharge(handler);
		assertTrue(h.waitFor(() -> got.size() == 3, 10000));
		assertEquals(14, got.get(2).what);
	}

	/** Plans reloaded with one more: its page shows its group; a plan list that comes after the user left is dropped. */
	@Test
	public void reloadedAndLatePlanLists() throws Exception {
		startMain(() -> {});
		h.waitScreen("VIP month");
		// Adds a copy of plan 1 under id 4 with its own group name; setPending makes the tab
		// reload its plans on the next visit, giving a fourth page.
		PayRoutes.plans.put(new JSONObject(PayRoutes.plans.getJSONObject(1).toString()).put("id", 4).put("plangroupname", "More plans"));
		Maintab_recharge.setPending(true);
		h.tap("tab_connect");
		h.tap("maintab_recharge");
		ViewPager pager = (ViewPager) h.current().findViewById(R.id.rechargecard_viewpager);
		assertTrue(h.waitFor(() -> pager.getAdapter().getCount() == 4, 10000));
		pager.setCurrentItem(3);
		h.waitScreen("More plans");

		// Holds the plan list answer for 2000 ms; the count is taken first, so the wait sees the
		// new request.
		h.backend.delays.put("getBitPlanList", 2000L);
		int n = h.backend.count("getBitPlanList");
		Maintab_recharge.setPending(true);
		h.tap("tab_connect");
		h.tap("maintab_recharge");
		assertTrue(h.waitFor(() -> h.backend.count("getBitPlanList") > n, 5000));
		// back closes the loading dialog, back again leaves the app
		h.back();
		h.back();
		h.run(3000);
		// The 3000 ms run outlasts the delay; a null current activity shows the late plan list
		// reopened nothing.
		assertEquals(null, h.current());
	}

	/** Offline at the start, the plans come with the retry: Google Play still knows their products (unpaid here). */
	@Test
	public void plansLoadedOnRetryKeepGooglePlayProducts() throws Exception {
		// Clears the static helper so no earlier test's product list carries over into this one.
		Maintab_recharge.googlePayHelper = null;
		h = Host.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The tab opens offline, so its first plan load fails; the network is restored before the
		// account is created and the retry.
		shadowOf(cm).setActiveNetworkInfo(null);
		h.toMain();
		h.tap("maintab_recharge");
		h.waitScreen("Please check your network connection.");
		shadowOf(cm).setActiveNetworkInfo(network);
		AppConfig.initAccount(h.current(), false, null);
		assertTrue(h.waitFor(() -> h.current().getSharedPreferences("account", Context.MODE_PRIVATE)
				.getBoolean("user_registered", false), 10000));
		h.tap("vpnrecharge_error_hint");
		h.waitScreen("VIP month");
		ShadowToast.reset();
		pay("pay_google");
		assertTrue(h.screen(), h.waitFor(() -> "The payment was not completed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** Only Alipay on (or nothing): no selector, Alipay pays at once (here not installed), or the alert. */
	private void onlyAlipay(String alipay, String shown) throws Exception {
		startMain(() -> {
			// Turns every support flag to "0", then sets only supportalipay, so no chooser can
			// offer more than one channel.
			JSONArray keys = PayRoutes.config.names();
			for (int i = 0; i < keys.length(); i++)
				if (keys.optString(i).startsWith("support")) PayRoutes.config.put(keys.optString(i), "0");
			PayRoutes.config.put("supportalipay", alipay);
		});
		h.waitScreen("VIP month");
		h.tap("rechargecard_button");
		h.waitScreen(shown);
	}

	@Test
	public void channelChoiceAlipayOnly() throws Exception {
		onlyAlipay("1", "Alipay is not installed");
	}

	@Test
	public void channelChoiceNone() throws Exception {
		onlyAlipay("0", "No payment method is available");
	}

	/** The charged amount is the adjusted price when adjust is 1; the stand-in refuses another. */
	@Test
	public void amount() throws Exception {
		PlanOrder o = new PlanOrder();
		o.price = "300";
		o.adjustedPrice = "240";
		// amount() gives the price unless adjust is 1, and then the adjusted price.
		assertEquals("300", o.amount());
		o.adjust = 1;
		assertEquals("240", o.amount());

		// With no discount plans the tab opens on VIP year, and the JD order must carry its
		// adjusted amount of 240.
		startMain(() -> PayRoutes.discountPlans = new JSONArray());
		h.waitScreen("VIP year");
		pay("pay_jd");
		h.waitFor(PayPageActivity.class);
		assertTrue(h.waitFor(() -> loaded() != null, 10000));
		assertEquals("240", PayRoutes.orders.get(0).getString("amount"));
		h.back();
		h.waitFor(MainActivity.class);
		// Only the backend's plan changes to 200 while the app still sends 240, so the backend
		// refuses with the mismatch text.
		PayRoutes.plans.getJSONObject(0).put("adjustedprice", "200");
		pay("pay_jd");
		h.waitScreen("The amount 240 does not match the plan's 200.");
	}
}
