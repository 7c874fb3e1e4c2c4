package net.lanlanor.newgp.fragments;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens when the VPN's traffic ends without the user asking: the VPN was stopped
 * (revoked or closed by the system) or its connection to the server was interrupted.
 */
public class TrafficNotifier {

	public interface TrafficListener {
		void onVpnStopped();

		void onVpnInterrupted();
	}

	private static final List<TrafficListener> listeners = new ArrayList<TrafficListener>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static synchronized void addListener(TrafficListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public static synchronized void removeListener(TrafficListener listener) {
		listeners.remove(listener);
	}

	/** On the main thread: stopped (true) or interrupted (false). */
	public static void notifyEnded(final boolean stopped) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<TrafficListener> copy;
				synchronized (TrafficNotifier.class) {
					copy = new ArrayList<TrafficListener>(listeners);
				}
				for (TrafficListener l : copy) {
					if (stopped)
						l.onVpnStopped();
					else
						l.onVpnInterrupted();
				}
			}
		});
	}
}
