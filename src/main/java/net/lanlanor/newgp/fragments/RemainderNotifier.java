package net.lanlanor.newgp.fragments;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.core.VpnStatus;

/**
 * Hands the VPN's log lines meant for the user (e.g. the tun device could not be opened) to the
 * screens, on the main thread.
 */
public class RemainderNotifier {

	public interface RemainderListener {
		void onNewLog(VpnStatus.LogItem logItem);
	}

	private static final List<RemainderListener> listeners = new ArrayList<RemainderListener>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized void addListener(RemainderListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void removeListener(RemainderListener listener) {
		listeners.remove(listener);
	}

	public static void notifyLog(final VpnStatus.LogItem item) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<RemainderListener> copy;
				synchronized (RemainderNotifier.class) {
					copy = new ArrayList<RemainderListener>(listeners);
				}
				for (RemainderListener l : copy)
					l.onNewLog(item);
			}
		});
	}
}
