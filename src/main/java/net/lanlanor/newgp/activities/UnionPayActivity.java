/*
 * Payment screen that loads AppConfig.unionPayUrl in a WebView and shows the amount to pay,
 * computed from the "price" and "discount" string extras. onCreate parses both extras before
 * initWebView, because initWebView uses them for the price text. initWebView sets up the WebView,
 * its clients and the price labels, and initActionBar wires the back button and title. Back moves
 * through the WebView's history before closing the screen, and onDestroy releases the WebView.
 */
package net.lanlanor.newgp.activities;

import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.DecimalFormat;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.core.HttpClientProvider;

public class UnionPayActivity extends ThemedActivity {
    private final String tag = "UnionPayActivity";
    /**
     * Parsed in onCreate with Double.parseDouble. Both extras must be present and numeric, or
     * parsing throws and the screen fails to open.
     */
    double price,discount;
    WebView webView;
    Intent payIntent;
    private ProgressBar progressBar;
    private TextView priceView, discountView;

    private void verifySslUrl(SslErrorHandler handler,String url){
        OkHttpClient.Builder client;
        try {
            client = new HttpClientProvider().createClientBuilder(UnionPayActivity.this);
        } catch (Exception e) {
            client = new OkHttpClient.Builder();
        }
        Request request = new Request.Builder().url(url).build();
        client.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, Response response)  {
                handler.proceed();
            }
        });
    }

    public void initWebView() {

        progressBar = (ProgressBar) findViewById(R.id.vpn_unionpay_progressbar);

        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);

        priceView = (TextView) findViewById(R.id.vpn_union_price);
        discountView = (TextView) findViewById(R.id.vpn_union_discount_price);

        final WebSettings settings = webView.getSettings();
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        settings.setJavaScriptEnabled(true);
        // File access is off, and pages are always loaded from the network, never from cache.
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView _webView, int errorCode, String description, String failingUrl) {
                // On a load error, an empty HTML document replaces the page, so the WebView shows
                // blank content instead of its own error page.
                _webView.loadData("<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "</head>\n" +
                        "<body>\n" +
                        "</body>\n" +
                        "</html>\n", "text/html; charset=UTF-8", null);
            }

            @Override
            public void onReceivedSslError(WebView _webView, SslErrorHandler handler, SslError error){
                // Delegates to WebViewClient's default handling, which cancels the load.
                super.onReceivedSslError(_webView, handler, error);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides only at 100 and otherwise shows the current percentage.
                if(progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
                super.onProgressChanged(view, progress);
            }
        });

        webView.loadUrl(AppConfig.unionPayUrl);

        // Example: price 100 and discount 0.85 produce "100.0*0.85=", since a double concatenates
        // with one decimal, and the next view shows "85.00".
        priceView.setText("汇款金额："+price+"*"+discount+"=");

        // "#.00" always gives two decimals and drops a leading zero, so 0.5 formats as ".50".
        DecimalFormat _format = new DecimalFormat("#.00");
        discountView.setText(_format.format(price*discount));
    }

    public void initActionBar() {
        ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.unionpay_title);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the payment page's history first; the screen closes only when there
        // is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union_pay);
        payIntent = getIntent();
        price = Double.parseDouble(payIntent.getStringExtra("price"));
        discount = Double.parseDouble(payIntent.getStringExtra("discount"));

        setupWindow();

        // initWebView looks up the same view again.
        webView = (WebView) findViewById(R.id.vpn_unionpay_webview);
        initWebView();
        initActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView!=null){
            // Child views are removed before destroy. Any Throwable from destroy is ignored, and
            // the field is cleared so the released view is not used again.
            webView.removeAllViews();
            try{
            webView.destroy();
            } catch(Throwable ex){

            }

            webView = null;
        }
    }
}
