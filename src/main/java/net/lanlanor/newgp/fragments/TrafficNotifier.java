/*
 * Declares the extra callbacks a registered StateListener implements to hear how the VPN ended;
 * each vpnEnded call invokes exactly one of them.
 */
package net.lanlanor.newgp.fragments;

/**
 * The VPN's traffic ended without the user asking: stopped (revoked or closed by the system) or its
 * connection to the server interrupted. VpnStatus.vpnEnded tells its listeners that are
 * TrafficListeners.
 */
public class TrafficNotifier {

	public interface TrafficListener {
		void onVpnStopped();

		void onVpnInterrupted();
	}
}
