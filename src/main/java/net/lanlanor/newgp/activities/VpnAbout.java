/*
 * About screen with three tappable rows: rate the app in the store, copy the download address, and
 * copy the service mailbox. onCreate reads the registration flag once and configures each
 * CommonItem row with this activity as its click listener. onClick routes by view id. The store
 * row opens the store app if it is installed, or shows a hint. The two copy rows put text on the
 * clipboard only for registered users and otherwise show a register-first hint. The version label
 * comes from package info, with a "v" prefix on channels containing "google".
 */
package net.lanlanor.newgp.activities;

import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.views.CommonItem;
import net.lanlanor.newgp.views.DialogUtils;

public class VpnAbout extends ThemedActivity implements View.OnClickListener {

	private SharedPreferences accountPrefs;
	private CommonItem scoreItem, downloadItem, contactItem;
	private TextView versionView;
	/**
	 * Read once in onCreate from "user_registered", defaulting to false. Registering while this
	 * screen is open does not change it.
	 */
	boolean registered;
	/**
	 * Google Play 应用商店包名
	 */
	final String marketPackage = "com.android.vending";

	@Override
	public void onBackPressed() {
		FragmentManager fragmentManager = getFragmentManager();
		// Pops a fragment off the back stack first; the activity closes only when the stack is
		// empty.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.vpn_about_score:
			// A placeholder store address is used when none is stored.
			String storeAddress = accountPrefs.getString("score_store_address", "market://details?id=com.example.app");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(storeAddress));
			intent.setPackage(marketPackage);
			// resolveActivity returns null when the store app is missing, and a hint dialog then
			// replaces a startActivity call that would throw.
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				DialogUtils.showHint(VpnAbout.this, R.string.vpn_hint, R.string.vpn_about_google_play_hint);
			}
			break;
		case R.id.vpn_about_download_address:
			// Copying the download address needs a registered user; otherwise a hint dialog is
			// shown.
			if (registered) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("copy address", AppConfig.downloadAddress);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(VpnAbout.this, R.string.vpn_account_copy_address_hint, Toast.LENGTH_LONG).show();
			} else {
				DialogUtils.showHint(VpnAbout.this, R.string.vpn_hint, R.string.vpn_register_first);
			}
			break;
		case R.id.vpn_about_contact_service:
			if (registered) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("copy mailbox", accountPrefs.getString("servicemail", null));
				clipboard.setPrimaryClip(clip);
				Toast.makeText(VpnAbout.this, R.string.vpn_account_copy_mailbox_hint, Toast.LENGTH_LONG).show();
			} else {
				DialogUtils.showHint(VpnAbout.this, R.string.vpn_hint, R.string.vpn_register_first);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vpnabout);
		setupWindow();

		accountPrefs = getSharedPreferences("account", Context.MODE_PRIVATE);
		registered = accountPrefs.getBoolean("user_registered", false);

		scoreItem = (CommonItem) findViewById(R.id.vpn_about_score);
		scoreItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
		scoreItem.setSummaryImg(R.drawable.vpn_about_score);
		scoreItem.setSummaryText(R.string.vpn_about_score);
		scoreItem.setSummaryTextColor(getResources().getColor(R.color.black));
		scoreItem.setDetailImg(R.drawable.icon_triangle_arrow);
		scoreItem.setOnClickListener(this);

		downloadItem = (CommonItem) findViewById(R.id.vpn_about_download_address);
		downloadItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
		downloadItem.setSummaryImg(R.drawable.vpn_about_download_address);
		downloadItem.setSummaryText(R.string.vpn_about_download_address);
		downloadItem.setSummaryTextColor(getResources().getColor(R.color.black));
		downloadItem.setDetailImg(R.drawable.icon_triangle_arrow);
		downloadItem.setOnClickListener(this);

		contactItem = (CommonItem) findViewById(R.id.vpn_about_contact_service);
		contactItem.setType(CommonItem.ItemType.SummaryImgSummaryTxt_DetailImg);
		contactItem.setSummaryImg(R.drawable.vpn_account_email);
		contactItem.setSummaryText(R.string.vpn_about_contact_service);
		contactItem.setSummaryTextColor(getResources().getColor(R.color.black));
		contactItem.setDetailImg(R.drawable.icon_triangle_arrow);
		contactItem.setOnClickListener(this);

		versionView = (TextView) findViewById(R.id.vpn_about_version);
		// Example: a channel containing "google" with versionName 2.1 shows "v2.1"; other channels
		// show "2.1".
		boolean isGoogleEdition = AppConfig.getChannel(this).contains("google");
		boolean isScoreAvailable = AppConfig.isScoreEnabled(this);

		View scoreLineView = findViewById(R.id.about_line_score);
		// When rating is disabled, the score row and its divider line are both hidden, so no
		// orphan separator remains.
		if (!isScoreAvailable) {
			scoreItem.setVisibility(View.GONE);
			scoreLineView.setVisibility(View.GONE);
		}
		PackageManager packageManager = this.getPackageManager();
		try {
			// Looks up AppConfig.packageName rather than this context's own package. If that name
			// is not installed, the exception is only logged and the version view keeps its layout
			// text.
			PackageInfo packageInfo = packageManager.getPackageInfo(
					AppConfig.packageName, 0);
			if (isGoogleEdition) {
				versionView.setText(
						"v" + packageInfo.versionName);
			} else {
				versionView.setText(
						packageInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		// 返回
		ImageButton backButton = (ImageButton) findViewById(R.id.vpn_toolbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView titleView = (TextView) findViewById(R.id.vpn_toolbar_title);
		titleView.setText(R.string.vpn_about);
	}

}
