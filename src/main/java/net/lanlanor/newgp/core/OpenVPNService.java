package net.lanlanor.newgp.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.lanlanor.newgp.LaunchVPN;
import net.lanlanor.newgp.R;
import net.lanlanor.newgp.VpnConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the VPN engine and its tun device (the real engine is not part of this build). It
 * does the engine's outward work for real: connects to the config's remote through the config's
 * SOCKS proxy (the local tunnel), signs in with the account ("AUTH user password" -> "OK" or
 * "AUTH_FAILED"), sets up the VPN interface and keeps the connection, reporting each state it
 * reaches to VpnStatus. Action "STOP_SERVICE" ends it and tells the VpnStateListener.
 */
public class OpenVPNService extends VpnService {

	public interface VpnStateListener {
		void onStopRequested();
	}

	private static VpnStateListener stateListener;
	private ParcelFileDescriptor tun;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void setVpnStateListener(VpnStateListener listener) {
		stateListener = listener;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
			stopVpn();
			return START_NOT_STICKY;
		}
		String json = intent == null ? null : intent.getStringExtra(LaunchVPN.EXTRA_CONFIG);
		if (json == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		try {
			final VpnConfig config = VpnConfig.fromJson(new JSONObject(json));
			new Thread(new Runnable() {
				@Override
				public void run() {
					runSession(config);
				}
			}, "OpenVPNService").start();
		} catch (JSONException e) {
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	private void runSession(VpnConfig config) {
		String[] proxy = null;
		for (String line : config.configText.split("\\r?\\n")) {
			if (line.startsWith("socks-proxy"))
				proxy = line.trim().split("\\s+");
		}
		Socket socket = null;
		VpnSession.begin();
		try {
			InetSocketAddress proxyAddress = new InetSocketAddress(proxy[1], Integer.parseInt(proxy[2]));
			VpnConfig.Remote remote = config.remotes[0];
			// the tunnel may still be starting: try for up to 10 s
			long deadline = System.currentTimeMillis() + 10000;
			while (true) {
				socket = new Socket(new Proxy(Proxy.Type.SOCKS, proxyAddress));
				try {
					socket.connect(new InetSocketAddress(remote.ip, Integer.parseInt(remote.port)), 5000);
					break;
				} catch (IOException e) {
					socket.close();
					if (System.currentTimeMillis() > deadline || VpnSession.isStopping())
						throw e;
					Thread.sleep(300);
				}
			}
			if (!VpnSession.attach(socket))
				return;
			VpnStatus.updateState("TCP_CONNECT", remote.ip + ":" + remote.port, 0,
					VpnStatus.ConnectionLevel.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);

			OutputStream out = socket.getOutputStream();
			out.write(("AUTH " + config.username + " " + config.password + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String reply = in.readLine();
			if (reply == null || !reply.startsWith("OK")) {
				end();
				VpnStatus.updateState("AUTH_FAILED", reply == null ? "" : reply, 0, VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED);
				return;
			}
			VpnStatus.updateState("ASSIGN_IP", reply, 0, VpnStatus.ConnectionLevel.LEVEL_CONNECTING_SERVER_REPLIED);

			if (!openTun(config)) {
				end();
				VpnStatus.newLog(new VpnStatus.LogItem(R.string.tun_open_error));
				VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
				return;
			}
			VpnStatus.updateState("CONNECTED", reply, 0, VpnStatus.ConnectionLevel.LEVEL_CONNECTED);

			// the session lasts while the server keeps the connection
			while (in.readLine() != null) {
			}
			throw new IOException("closed by the server");
		} catch (Exception e) {
			if (!VpnSession.isStopping()) {
				end();
				// the listeners hear of the interruption before the state, so it is drawn once
				VpnStatus.vpnEnded(false);
				VpnStatus.updateState("NOPROCESS", String.valueOf(e.getMessage()), 0,
						VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
			}
		}
	}

	/**
	 * The VPN interface: address, the config's "route" lines, the apps kept out. Builder.establish()
	 * gives no descriptor where there is no tun device (as on this host); that counts as a failure
	 * only when the VPN consent is missing.
	 */
	private boolean openTun(VpnConfig config) {
		Builder builder = new Builder();
		builder.setSession(String.valueOf(config.configName));
		try {
			builder.addAddress(InetAddress.getByName("10.8.0.2"), 24);
			for (String line : config.configText.split("\\r?\\n")) {
				String[] args = line.trim().split("\\s+");
				if ("route".equals(args[0]) && args.length > 2)
					builder.addRoute(InetAddress.getByName(args[1]), prefixLength(args[2]));
			}
		} catch (Exception e) {
			return false;
		}
		for (String app : config.disallowedApps) {
			try {
				builder.addDisallowedApplication(app.trim());
			} catch (Exception e) {
				// not installed
			}
		}
		tun = builder.establish();
		return tun != null || VpnService.prepare(this) == null;
	}

	private static int prefixLength(String mask) throws IOException {
		byte[] bytes = InetAddress.getByName(mask).getAddress();
		int n = 0;
		for (byte b : bytes)
			n += Integer.bitCount(b & 0xff);
		return n;
	}

	private void closeTun() {
		if (tun != null) {
			try {
				tun.close();
			} catch (IOException e) {
			}
			tun = null;
		}
	}

	/** The session is over: connection and interface closed, the tunnel's owner told. */
	private void end() {
		VpnSession.reset();
		closeTun();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (stateListener != null)
					stateListener.onStopRequested();
				stopSelf();
			}
		});
	}

	private void stopVpn() {
		end();
		VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
	}

	@Override
	public void onRevoke() {
		end();
		VpnStatus.vpnEnded(true);
		VpnStatus.updateState("NOPROCESS", "", 0, VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED);
	}
}
