/*
 * Measures TCP connect time to each server in the list the server returns, and stores one summary
 * row per server through ServerDao. start fetches that list on the main looper, runs the pings on
 * a worker thread, and then calls finish, which posts what 8 to the current handler. The service
 * instance is reached through PingBinder. The running and autoConnect flags and the handler are
 * shared between the main thread, the worker thread and callers. setHandler and finish are
 * synchronized, so the end of a run is reported exactly once, either straight away or to the next
 * handler that is set.
 */
package net.lanlanor.newgp.ping;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.model.DispatchRecord;
import net.lanlanor.newgp.storage.ServerDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pings the servers getpingconfig lists (TCP connect time, 3 tries each), keeps the results in
 * ServerDao and, when done, posts what 8 to the handler it was given.
 */
public class PingService extends Service {

	/**
	 * Every server gets this many connect attempts, so loss is always one of 0, 33, 66 or 100
	 * percent.
	 */
	private static final int TRIES = 3;

	public class PingBinder extends Binder {
		public PingService getService() {
			return PingService.this;
		}
	}

	private final PingBinder binder = new PingBinder();
	private volatile boolean running = false;
	private volatile Handler handler;
	private volatile boolean autoConnect = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	public boolean isRunning() {
		return running;
	}

	/** A run a connect waits for that ended before the handler came is told to it at once. */
	public synchronized void setHandler(Handler handler) {
		this.handler = handler;
		// A run started for a connect that finished while no handler was set still has autoConnect
		// set, so its what 8 is delivered here and the flag is cleared so it is not delivered
		// twice.
		if (handler != null && autoConnect && !running) {
			autoConnect = false;
			handler.sendEmptyMessage(8);
		}
	}

	/** The run is for a connect: its end reaches the next handler if none is set yet. */
	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public void start() {
		// A second call while a run is in progress does nothing, so a run's fetch and ping are
		// never doubled.
		if (running)
			return;
		running = true;
		// The fetch reply comes on the main thread. Only what 3 carries the server array; any
		// other reply ends the run without touching the stored rows.
		new ServerRequests(this).fetchPingConfig(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 3) {
					final JSONArray servers = (JSONArray) msg.obj;
					// The connect attempts block, so they run off the main thread. The previous
					// rows are replaced only once every server has been tried.
					new Thread(new Runnable() {
						@Override
						public void run() {
							new ServerDao(PingService.this).replaceAll(ping(servers));
							finish();
						}
					}, "PingService").start();
				} else {
					finish();
				}
			}
		});
	}

	/** One record a server: min/avg/max of the connect times that succeeded, loss in percent. */
	static List<DispatchRecord> ping(JSONArray servers) {
		List<DispatchRecord> records = new ArrayList<DispatchRecord>();
		for (int i = 0; i < servers.length(); i++) {
			JSONObject s = servers.optJSONObject(i);
			if (s == null)
				continue;
			String ip = s.optString("ip");
			String port = s.optString("port");
			// min begins at Integer.MAX_VALUE so the first success sets it. sum and ok collect
			// only successful attempts.
			int min = Integer.MAX_VALUE, max = 0, sum = 0, ok = 0;
			for (int t = 0; t < TRIES; t++) {
				long t1 = System.nanoTime();
				if (AppConfig.checkServerReachable(ip, port)) {
					// A failed attempt adds no time and only counts toward loss.
					int ms = (int) ((System.nanoTime() - t1) / 1000000);
					min = Math.min(min, ms);
					max = Math.max(max, ms);
					sum += ms;
					ok++;
				}
			}
			// When no attempt succeeds, min and avg are written as 0 and max stays at 0. For
			// example, with successes of 40 and 60 ms and one failure, min is 40, avg is 50, max
			// is 60 and loss is (3-2)*100/3 = 33.
			records.add(new DispatchRecord(s.optInt("groupid"), ip, port, s.optInt("type"),
					ok == 0 ? 0 : min, ok == 0 ? 0 : sum / ok, max, (TRIES - ok) * 100 / TRIES, s.optBoolean("dialup")));
		}
		return records;
	}

	/**
	 * Always clears running, even when the ping config fetch failed, so start can run again.
	 */
	private synchronized void finish() {
		running = false;
		if (handler != null) {
			handler.sendEmptyMessage(8);
			// autoConnect is cleared only once a handler has been told. With no handler it stays
			// set, so setHandler can deliver the end later.
			autoConnect = false;
		}
	}
}
