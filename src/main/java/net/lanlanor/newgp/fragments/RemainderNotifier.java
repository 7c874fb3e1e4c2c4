/*
 * Declares the extra callback a StateListener implements to also get user-facing log lines; it
 * must still be registered through VpnStatus.addStateListener.
 */
package net.lanlanor.newgp.fragments;

import net.lanlanor.newgp.core.VpnStatus;

/**
 * The VPN's log lines meant for the user (e.g. the tun device could not be opened): VpnStatus.newLog
 * hands them to its listeners that are RemainderListeners.
 */
public class RemainderNotifier {

	public interface RemainderListener {
		void onNewLog(VpnStatus.LogItem logItem);
	}
}
