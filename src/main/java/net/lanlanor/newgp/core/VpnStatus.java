package net.lanlanor.newgp.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The VPN's state as OpenVPNService reaches it. Each change is kept as the current level and handed
 * to the registered listeners on the main thread, each listener once.
 */
public class VpnStatus {

	public enum ConnectionLevel {
		LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
		LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_AUTH_FAILED, UNKNOWN_LEVEL
	}

	public interface StateListener {
		void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level);
	}

	public interface StateListener2 {
		void updateState(String state, String logmessage, int localizedResId, ConnectionLevel level);
	}

	/** A line of the VPN's log: a string resource or a plain text. */
	public static class LogItem {
		private final int resId;
		private final String text;

		public LogItem(int resId) {
			this.resId = resId;
			this.text = null;
		}

		public LogItem(String text) {
			this.resId = 0;
			this.text = text;
		}

		public String getMessage(Context context) {
			return text != null ? text : context.getString(resId);
		}
	}

	private static final List<StateListener> stateListeners = new ArrayList<StateListener>();
	private static final List<StateListener2> stateListeners2 = new ArrayList<StateListener2>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static ConnectionLevel level = ConnectionLevel.LEVEL_NOTCONNECTED;
	private static String lastState = "NOPROCESS", lastMessage = "";
	private static int lastResId = 0;

	public VpnStatus() {
	}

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
			listener.onStateChanged(lastState, lastMessage, lastResId, level);
		}
	}

	public static synchronized void removeStateListener(StateListener listener) {
		stateListeners.remove(listener);
	}

	public static synchronized void addStateListener(StateListener2 listener) {
		if (!stateListeners2.contains(listener)) {
			stateListeners2.add(listener);
			listener.updateState(lastState, lastMessage, lastResId, level);
		}
	}

	public static synchronized void removeStateListener(StateListener2 listener) {
		stateListeners2.remove(listener);
	}

	/** A new state: becomes the current level at once, reaches the listeners on the main thread. */
	public static void updateState(final String state, final String logmessage, final int resId, final ConnectionLevel newLevel) {
		synchronized (VpnStatus.class) {
			level = newLevel;
			lastState = state;
			lastMessage = logmessage;
			lastResId = resId;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<StateListener> l1;
				List<StateListener2> l2;
				synchronized (VpnStatus.class) {
					l1 = new ArrayList<StateListener>(stateListeners);
					l2 = new ArrayList<StateListener2>(stateListeners2);
				}
				for (StateListener l : l1)
					l.onStateChanged(state, logmessage, resId, newLevel);
				for (StateListener2 l : l2)
					l.updateState(state, logmessage, resId, newLevel);
			}
		});
	}
}
