/*
 * Permission checks all go through VpnService.prepare, which returns null once consent is held.
 * The listener is a static field, so setListener on any instance affects the static
 * requestPermission, and it stays until it is replaced.
 */
package net.lanlanor.newgp.access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

/**
 * Asks for the VPN permission. The system's answer comes back to the activity's
 * onActivityResult with request code 119; a permission that is already there goes to the
 * listener at once.
 */
public class VpnPermissionHelper {

	public interface VpnReadyListener {
		void onVpnReady();
	}

	private static VpnReadyListener listener;

	public void setListener(VpnReadyListener l) {
		listener = l;
	}

	public static boolean hasPermission(Activity activity) {
		return VpnService.prepare(activity) == null;
	}

	public static void requestPermission(Activity activity) {
		Intent intent = VpnService.prepare(activity);
		if (intent != null) {
			// The activity must check the result code itself, because this class never sees it.
			activity.startActivityForResult(intent, 119);
		} else if (listener != null) {
			// With the permission already held and no listener set, nothing happens.
			listener.onVpnReady();
		}
	}

	/** After the system dialog: whether the permission is now given. */
	public static boolean checkGrantResult(Context ctx) {
		// The same test as hasPermission, but it accepts any Context.
		return VpnService.prepare(ctx) == null;
	}
}
