/*
 * Adds VpnServerFragment into R.id.connect_fragment on first creation. It also exposes a
 * main-thread handler that the fragment can reach through getHandler, and message 1 on it ends the
 * screen with result 1.
 */
package net.lanlanor.newgp.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.fragments.VpnServerFragment;

/**
 * Hosts the server list (VpnServerFragment). Started by ConnectFragment with request code 1;
 * result 1 sends the main screen to the recharge tab.
 */
public class ConnectActivity extends Activity {

	// what 1: the traffic used-up dialog was confirmed, so go to the recharge tab
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Other message codes are ignored.
			if (msg.what == 1) {
				setResult(1);
				finish();
			}
		}
	};

	public Handler getHandler() {
		return handler;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect);
		// On recreation the fragment manager restores the existing fragment, and adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.connect_fragment, new VpnServerFragment()).commit();
		}
	}
}
