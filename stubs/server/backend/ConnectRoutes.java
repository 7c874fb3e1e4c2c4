package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Routes of the backend stand-in (see Backend) for connecting: preauth3 (the VPN config of the
 * chosen group for the account, or a refusal), postauth (logged) and getpostnotice. The far end
 * runs here for real: an ss-server (Debian's shadowsocks-libev) on 127.0.0.1 with the key and
 * method the app's tunnel uses, and the VPN server the config names as its remote: a small TCP
 * service that signs the account in ("AUTH user password" -> "OK user" / "AUTH_FAILED reason") and
 * keeps the session open.
 */
public class ConnectRoutes {

	/** What the app's tunnel passes as -k (TunnelService) and the method preauth3 tells it (-m). */
	public static final String KEY = "TUNNEL_KEY_PLACEHOLDER";
	public static final String METHOD = "aes-256-gcm";

	private static Process ssServer;
	private static int ssPort;
	private static ServerSocket vpnServer;
	/** The VPN sessions open now (signed in, kept by the app's OpenVPNService). */
	private static final List<Socket> sessions = Collections.synchronizedList(new ArrayList<Socket>());
	/** Every sign-in the VPN server answered, e.g. "OK u100001" or "AUTH_FAILED u100001". */
	public static final List<String> signIns = Collections.synchronizedList(new ArrayList<String>());
	/** Accounts that got the welcome dialog. */
	private static final Set<String> welcomed = Collections.synchronizedSet(new HashSet<String>());

	public static void install(Backend b) {
		signIns.clear();
		welcomed.clear();
		dropSessions();

		b.route("preauth3", (body, ex) -> preauth(b, body));

		b.route("postauth", (body, ex) -> new JSONObject().put("result", b.account(body) != null));

		// What the connect tab shows once connected: a free plan's end in the notice bar, and on an
		// account's first connection a welcome dialog that shows at its next connection (time 1).
		b.route("getpostnotice", (body, ex) -> {
			JSONObject r = new JSONObject();
			Backend.Account a = b.account(body);
			if (a != null && !a.vip) {
				r.put("notice", new JSONObject().put("dialog_show_time", 0).put("dialog_show_type", 1)
						.put("dialog_content", "Your plan ends on " + date(a.planEnd) + "."));
			}
			if (a != null && welcomed.add(a.username)) {
				r.put("dialog", new JSONObject().put("dialog_show_time", 1).put("dialog_show_type", 0)
						.put("dialog_title", "Welcome, " + a.username).put("dialog_content", "Your plan has "
								+ (a.trafficLeft < 0 ? "unlimited traffic" : a.trafficLeft + "MB of traffic") + " until " + date(a.planEnd) + "."));
			}
			return r;
		});
	}

	public static JSONObject preauth(Backend b, JSONObject body) throws Exception {
		JSONObject r = new JSONObject();
		for (String k : new String[] { "needupdate", "updateurl", "description", "updatetitle", "updateaction" })
			r.put(k, b.update.optString(k, defaultUpdate(k)));
		// the ids the app keeps: this server's address (user_id) and its device id, once it has told it
		r.put("nginx0", b.url);
		if (!b.deviceId.isEmpty())
			r.put("nginx0_2", b.deviceId);
		Backend.Account a = b.account(body);
		String refusal = null, title = null;
		Backend.Group g = chosenGroup(b, body.optJSONObject("openvpninfo"));
		if (a == null) {
			title = "Not signed in";
			refusal = "This device has no account yet. Please register first.";
		} else if (a.planEnd < System.currentTimeMillis()) {
			title = "Plan ended";
			refusal = "Your plan ended on " + date(a.planEnd) + ". Please buy a plan to connect.";
		} else if (g == null) {
			title = "No server";
			refusal = "No server is available now.";
		} else if (g.type == 1 && !a.vip) {
			title = "VIP server";
			refusal = g.name + " is for VIP plans only. Please choose a free server or buy a VIP plan.";
		}
		if (refusal != null) {
			r.put("reply_message", "refused");
			r.put("message_code", "ERROR_REFUSED");
			r.put("message_title", title);
			r.put("message_content", refusal);
			return r;
		}
		r.put("username", a.username);
		r.put("reply_message", "ok");
		r.put("message_code", "OK");
		r.put("message_title", "");
		r.put("message_content", "");
		startFarEnd(b);
		r.put("ssserver_port", ssPort);
		JSONObject d = new JSONObject();
		d.put("cfg_name", g.name);
		d.put("proxy_socks_server_address", g.ip);
		d.put("proxy_socks_server_port", String.valueOf(ssPort));
		d.put("vpn_server_address", "127.0.0.1");
		d.put("vpn_server_port", String.valueOf(vpnServer.getLocalPort()));
		d.put("ca_file", "<ca>\n-----BEGIN CERTIFICATE-----\nstand-in CA of " + g.name + "\n-----END CERTIFICATE-----\n</ca>\n");
		d.put("cert_file", "");
		d.put("key_file", "");
		d.put("routes", "route 0.0.0.0 0.0.0.0\n");
		d.put("bypass", "0");
		d.put("servertype", String.valueOf(g.type));
		d.put("disallowedapp", "");
		d.put("method", METHOD);
		d.put("mustbypassrouts", "");
		d.put("isselectopenvpn", true);
		d.put("groupid", g.id);
		d.put("grouptype", g.type);
		d.put("groupname", g.name);
		d.put("bridge_use_obfs", true);
		// the group's servers the app probes: here the one ss-server
		d.put("multigroup", new JSONObject().put("multigroup", new JSONArray().put(new JSONObject()
				.put("s_ip", g.ip).put("o_port", String.valueOf(ssPort)).put("o_ip", "127.0.0.1").put("s_priority", 1))));
		r.put("vpnconfigdispatch", d);
		return r;
	}

	private static String defaultUpdate(String key) {
		return "needupdate".equals(key) || "updateaction".equals(key) ? "0" : "";
	}

	/** The group the app sent (openvpninfo.dispatch_id), else the default group, else the first. */
	static Backend.Group chosenGroup(Backend b, JSONObject info) {
		synchronized (b.groups) {
			if (info != null) {
				for (Backend.Group g : b.groups)
					if (g.id == info.optInt("dispatch_id", Integer.MIN_VALUE))
						return g;
			}
			for (Backend.Group g : b.groups)
				if (g.defaultServer == 1)
					return g;
			return b.groups.isEmpty() ? null : b.groups.get(0);
		}
	}

	private static String date(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
	}

	/** Starts the ss-server and the VPN server once for this process. */
	static synchronized void startFarEnd(final Backend b) throws Exception {
		if (vpnServer == null) {
			vpnServer = new ServerSocket();
			vpnServer.bind(new InetSocketAddress("127.0.0.1", 0));
			Thread t = new Thread(() -> {
				while (true) {
					try {
						final Socket s = vpnServer.accept();
						new Thread(() -> serve(b, s), "vpn-session").start();
					} catch (IOException e) {
						return;
					}
				}
			}, "vpn-server");
			t.setDaemon(true);
			t.start();
		}
		if (ssServer == null || !ssServer.isAlive()) {
			try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
				ssPort = free.getLocalPort();
			}
			ssServer = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", String.valueOf(ssPort), "-k", KEY,
					"-m", METHOD, "-t", "600").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			final Process p = ssServer;
			// the phone goes off with this process: the ss-server and any tunnel the app left running
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				p.destroy();
				ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
			}));
			for (int i = 0; i < 50; i++) {
				try (Socket probe = new Socket()) {
					probe.connect(new InetSocketAddress("127.0.0.1", ssPort), 200);
					break;
				} catch (IOException e) {
					Thread.sleep(100);
				}
			}
		}
	}

	private static void serve(Backend b, Socket s) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			String line = in.readLine();
			String[] auth = line == null ? new String[0] : line.trim().split("\\s+");
			Backend.Account a = auth.length == 3 && "AUTH".equals(auth[0]) ? b.accounts.get(auth[1]) : null;
			boolean ok = a != null && a.password.equals(auth[2]) && a.planEnd > System.currentTimeMillis();
			String user = auth.length > 1 ? auth[1] : "";
			signIns.add((ok ? "OK " : "AUTH_FAILED ") + user);
			out.write(((ok ? "OK " + user : "AUTH_FAILED " + (a == null ? "unknown account" : "refused")) + "\n")
					.getBytes(StandardCharsets.UTF_8));
			out.flush();
			if (!ok) {
				s.close();
				return;
			}
			sessions.add(s);
			while (in.readLine() != null) {
			}
		} catch (IOException e) {
		} finally {
			sessions.remove(s);
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Closes every open VPN session (the server drops its clients). */
	public static void dropSessions() {
		List<Socket> copy;
		synchronized (sessions) {
			copy = new ArrayList<Socket>(sessions);
		}
		for (Socket s : copy) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
