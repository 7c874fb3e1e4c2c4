package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;

/**
 * One FAQ answer: shows the page at the "url" extra (a stored address may lack its scheme, as the
 * default "www.baidu.com" does).
 */
public class VpnQuestion extends ThemedActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnquestion);
		setupWindow();

		((ImageButton) findViewById(R.id.actionbar_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_help_center);

		String url = getIntent().getStringExtra("url");
		if (!url.contains("://")) {
			url = "http://" + url;
		}
		webView = (WebView) findViewById(R.id.vpn_question_webview);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
