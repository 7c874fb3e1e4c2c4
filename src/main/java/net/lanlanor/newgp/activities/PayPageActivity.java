/*
 * onCreate builds the screen, reads the plan from the intent into a PlanOrder and calls
 * startOrder. startOrder asks OrderPayChannel to create the order under channel(); its pay
 * callback loads pageUrl into the WebView, and message 1 on the handler shows the refusal text.
 * Subclasses give channel and title and may override pageUrl. Back steps through the WebView's
 * history before the screen closes.
 */
package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.payment.OrderPayChannel;

import org.json.JSONObject;

/**
 * The pay screens of the web pay channels (JD, QQ, other, RoyalPay Alipay, Yohntl): the plan from
 * the extras "plantpe", "id", "name", "price", "adjust", "adjustedprice"; the channel's order is
 * created on the server and its pay page shown. A refused order shows the server's text, or the
 * pay failed text.
 */
public abstract class PayPageActivity extends BaseActivity {
	protected WebView webView;
	private TextView hintView;

	/** The channel's name for the server. */
	protected abstract String channel();

	/** The title of the screen. */
	protected abstract int title();

	/** The page that pays the server's order. */
	protected String pageUrl(JSONObject order) {
		// Returns the empty string when the order has no payurl.
		return order.optString("payurl");
	}

	protected PlanOrder readOrder() {
		PlanOrder order = new PlanOrder();
		// Missing int extras read as 0, and missing string extras such as name and price as null.
		order.planType = getIntent().getIntExtra("plantpe", 0);
		order.planId = getIntent().getIntExtra("id", 0);
		order.name = getIntent().getStringExtra("name");
		order.price = getIntent().getStringExtra("price");
		order.adjust = getIntent().getIntExtra("adjust", 0);
		order.adjustedPrice = getIntent().getStringExtra("adjustedprice");
		return order;
	}

	/** Creates the order on the server and opens its page. */
	protected void startOrder(PlanOrder order) {
		// Anonymous subclass: pay is called with the server's order, and startPay also gets the
		// handler for refusal messages.
		new OrderPayChannel(this, channel()) {
			@Override
			public void pay(JSONObject serverOrder) {
				webView.loadUrl(pageUrl(serverOrder));
			}
		}.startPay(order, handler);
	}

	/**
	 * A field initialiser, so the handler is bound to the looper of the thread that constructs the
	 * activity, the main thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// A String in obj is the server's refusal text; a null obj falls back to
				// payFailedText.
				hintView.setText(msg.obj != null ? (String) msg.obj : AppConfig.payFailedText);
				hintView.setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_pay_page);
		setupWindow();
		ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(title());
		// Both views are looked up before startOrder runs, because its callbacks use them.
		hintView = (TextView) findViewById(R.id.vpn_pay_hint);
		webView = (WebView) findViewById(R.id.vpn_pay_webview);
		// Scripts are enabled for the pay pages. The plain WebViewClient keeps link navigation
		// inside this WebView instead of handing it to a browser.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());

		PlanOrder order = readOrder();
		((TextView) findViewById(R.id.vpn_pay_name)).setText(order.name);
		((TextView) findViewById(R.id.vpn_pay_price)).setText(order.amount());
		startOrder(order);
	}

	@Override
	public void onBackPressed() {
		// Back first walks the pay page's history, and only at its first page does the screen
		// close.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
