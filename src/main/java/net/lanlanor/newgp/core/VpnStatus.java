/*
 * Keeps the last connection state in static fields and fans each change out to the registered
 * StateListeners. updateState stores the state under the class lock and posts its delivery to the
 * main looper. newLog and vpnEnded post the same way and choose listeners by the extra interface
 * they implement, so one listener list serves all three kinds of event. Deliveries run in the
 * order they were posted.
 */
package net.lanlanor.newgp.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.fragments.RemainderNotifier;
import net.lanlanor.newgp.fragments.TrafficNotifier;

/**
 * The VPN's state as OpenVPNService reaches it. Each change is kept as the current level and handed
 * to the registered listeners on the main thread, each listener once; so are the log lines for the
 * user and the VPN's unasked end, to the listeners that take them.
 */
public class VpnStatus {

	public enum ConnectionLevel {
		LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, UNKNOWN_LEVEL
	}

	public interface StateListener {
		void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level);
	}

	/** A line of the VPN's log for the user: a string resource. */
	public static class LogItem {
		private final int resId;

		public LogItem(int resId) {
			this.resId = resId;
		}

		public String getMessage(Context context) {
			return context.getString(resId);
		}
	}

	private static final List<StateListener> stateListeners = new ArrayList<StateListener>();
	/**
	 * Bound to the main looper, so post works when called from any thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Starts as not connected with state "NOPROCESS", so a listener added before any update hears
	 * that.
	 */
	private static ConnectionLevel level = ConnectionLevel.LEVEL_NOTCONNECTED;
	private static String lastState = "NOPROCESS", lastMessage = "";
	private static int lastResId = 0;

	/**
	 * Reads only the static level; the context argument is not used.
	 */
	public boolean isConnected(Context context) {
		return level == ConnectionLevel.LEVEL_CONNECTED;
	}

	public static ConnectionLevel getConnectionLevel() {
		return level;
	}

	/** A new listener hears the current state at once, then each change. */
	public static synchronized void addStateListener(StateListener listener) {
		if (!stateListeners.contains(listener)) {
			stateListeners.add(listener);
			// This first call runs on the caller's thread while the class lock is held, not on the
			// main thread like later changes. A listener added twice hears the state only the
			// first time.
			listener.onStateChanged(lastState, lastMessage, lastResId, level);
		}
	}

	public static synchronized void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	/** A new state: becomes the current level at once, reaches the listeners on the main thread. */
	public static void updateState(final String state, final String logmessage, final int resId, final ConnectionLevel newLevel) {
		synchronized (VpnStatus.class) {
			// Stored before the post, so getConnectionLevel already returns the new level while
			// listeners have yet to hear it.
			level = newLevel;
			lastState = state;
			lastMessage = logmessage;
			lastResId = resId;
		}
		post(new Delivery() {
			@Override
			public void to(StateListener l) {
				l.onStateChanged(state, logmessage, resId, newLevel);
			}
		});
	}

	/** A log line for the user, to the listeners that are RemainderListeners. */
	public static void newLog(final LogItem item) {
		post(new Delivery() {
			@Override
			public void to(StateListener l) {
				// A plain StateListener is skipped: a listener gets the line only if it was
				// registered through addStateListener and also implements this interface.
				if (l instanceof RemainderNotifier.RemainderListener)
					((RemainderNotifier.RemainderListener) l).onNewLog(item);
			}
		});
	}

	/** The VPN ended without the user asking, to the TrafficListeners: stopped, else interrupted. */
	public static void vpnEnded(final boolean stopped) {
		post(new Delivery() {
			@Override
			public void to(StateListener l) {
				if (l instanceof TrafficNotifier.TrafficListener) {
					if (stopped)
						((TrafficNotifier.TrafficListener) l).onVpnStopped();
					else
						((TrafficNotifier.TrafficListener) l).onVpnInterrupted();
				}
			}
		});
	}

	private interface Delivery {
		void to(StateListener listener);
	}

	/** On the main thread, to each listener registered then, in the order of the calls. */
	private static void post(final Delivery delivery) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<StateListener> copy;
				synchronized (VpnStatus.class) {
					// The list is copied under the lock so the loop runs unlocked and a listener
					// may add or remove listeners while it is being called. The list is read when
					// the runnable runs, not when post was called.
					copy = new ArrayList<StateListener>(stateListeners);
				}
				for (StateListener l : copy)
					delivery.to(l);
			}
		});
	}
}
