/*
 * Gets VPN consent from the system if it is missing, then starts OpenVPNService with the caller's
 * EXTRA_CONFIG string passed through unchanged. The activity always finishes afterwards, whether
 * consent was refused or the service was started.
 */
package net.lanlanor.newgp;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import net.lanlanor.newgp.core.OpenVPNService;

/**
 * Starts the VPN with the config in EXTRA_CONFIG (VpnConfig JSON): asks for the VPN consent when
 * it is not yet given, then hands the config to OpenVPNService and closes.
 */
public class LaunchVPN extends Activity {

	public static final String EXTRA_CONFIG = "net.lanlanor.newgp.EXTRA_CONFIG";
	private static final int REQUEST_CONSENT = 70;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// prepare returns null when this app already holds VPN consent, and otherwise the intent
		// of the system consent dialog.
		Intent consent = VpnService.prepare(this);
		if (consent != null) {
			startActivityForResult(consent, REQUEST_CONSENT);
		} else {
			startVpn();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other request code, or a refused consent, ends the activity without starting the
		// service.
		if (requestCode == REQUEST_CONSENT && resultCode == RESULT_OK) {
			startVpn();
		} else {
			finish();
		}
	}

	private void startVpn() {
		Intent service = new Intent(this, OpenVPNService.class);
		// If the launching intent had no such extra, the service receives a null config.
		service.putExtra(EXTRA_CONFIG, getIntent().getStringExtra(EXTRA_CONFIG));
		startService(service);
		finish();
	}
}
