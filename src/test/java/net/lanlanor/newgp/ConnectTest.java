/*
 * Walks the connect job end to end under Robolectric, driving the app through a Host and checking
 * the in-process backend's route counters, the tunnel child process and VpnStatus's connection
 * level. Each test starts its own Host, and the shared field h is what disconnect, registered and
 * the wait lambdas act on, so a Host must be started before they run. tunnel() tells whether a
 * tunnel was started or stopped by scanning this JVM's live descendant processes. The last test
 * needs no Host: it passes a server text through ServerRequests.buildConfigText into ConfigParser
 * and checks the parsed VpnConfig, along with variants that must be rejected.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.StringReader;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.AccountRoutes;
import backend.Backend;
import backend.ConnectRoutes;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.core.ConfigParser;
import net.lanlanor.newgp.core.OpenVPNService;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.host.Host;

/** The connect job from the start (ConnectFragment -> tunnel -> OpenVPNService) and its rules. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/**
	 * Set by Host.start, either directly or through registered(), in every test that drives the
	 * UI; disconnect() and the lambdas passed to waitFor read it.
	 */
	private Host h;

	/** The tunnel program this app runs (a copy of ss-local at <data dir>/tunnel): its command line. */
	private static Optional<String> tunnel() {
		// The prefix ends in a space, so a process whose path only begins with "tunnel"
		// (tunnel.busy, for one) never matches. A process whose command line cannot be read maps
		// to "" and is dropped. The result is the first live match, or empty when there is none.
		return ProcessHandle.current().descendants().filter(p -> p.isAlive())
				.map(p -> p.info().commandLine().orElse("")).filter(c -> c.startsWith(org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().dataDir + "/tunnel ")).findFirst();
	}

	/**
	 * Requires a live connection: the connect button, tapped while connected, disconnects. Waits
	 * up to 5 s for the tunnel process to exit before it checks the level, because the process
	 * outlives the screen change.
	 */
	private void disconnect() {
		h.tap("connect_state_success");
		h.waitScreen("Disconnected");
		assertTrue(h.waitFor(() -> !tunnel().isPresent(), 5000));
		assertEquals(VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, VpnStatus.getConnectionLevel());
	}

	@Test
	public void newUserConnectsThroughTheTunnelAndDisconnects() throws Exception {
		// A fresh install, so the first tap registers before connecting; postauth is the call
		// awaited, up to 30 s, as the sign that the whole connect ran.
		h = Host.start();
		h.toMain();
		h.waitScreen("Tap to register");
		h.tap("connect_state_success");
		assertTrue(h.screen(), h.waitFor(() -> h.backend.count("postauth") >= 1, 30000));

		// The name the app saved after register; if none was saved the default "" would fail the
		// containsKey check below.
		String user = h.current().getSharedPreferences("account", Context.MODE_PRIVATE).getString("username", "");
		assertEquals(1, h.backend.count("register"));
		assertTrue(h.backend.accounts.containsKey(user));
		assertTrue(h.backend.count("getpingconfig") >= 1);
		// the servers were reached: getpingconfig names real listeners
		assertEquals(5, h.backend.last("preauth3").getJSONArray("pingarray").length());
		// Index 4 is the fifth and last ping entry sent to preauth3; a loss of 0 there means that
		// server answered the pings.
		assertEquals(0, h.backend.last("preauth3").getJSONArray("pingarray").getJSONObject(4).getInt("loss"));
		String cmd = tunnel().get();
		// The key and method the backend handed out must reach the tunnel's -k and -m options; the
		// whole command line is the failure message.
		assertTrue(cmd, cmd.contains("-k " + ConnectRoutes.KEY) && cmd.contains("-m " + ConnectRoutes.METHOD));
		// signIns holds one entry per VPN sign-in, written as the outcome followed by the
		// username.
		assertTrue(ConnectRoutes.signIns.contains("OK " + user));
		assertEquals(VpnStatus.ConnectionLevel.LEVEL_CONNECTED, VpnStatus.getConnectionLevel());
		h.waitScreen("connect_state_textview: Japan Free");
		// the group preauth3 answered with (isselectopenvpn) is kept as the chosen one
		VpnManager.refresh(h.current());
		assertEquals(1, VpnManager.getInstance(h.current()).getSelectedDispatch().id);

		disconnect();
	}

	@Test
	public void noNetworkRefusalNoticeAndDroppedSession() throws Exception {
		h = Host.start();
		Backend.Account a = AccountRoutes.newAccount(h.backend);
		// planEnd one day (86400000 ms) in the past makes the backend refuse the connect with
		// "Plan ended".
		a.planEnd = System.currentTimeMillis() - 86400000L;
		h.backend.accounts.put(a.username, a);
		SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the app started by toMain already sees a registered
		// user and never calls register.
		prefs.edit().putBoolean("user_registered", true).putString("username", a.username).putString("password", a.password).commit();
		h.toMain();

		// no network: the hint, nothing asked of the stand-in
		ConnectivityManager cm = (ConnectivityManager) h.current().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the real network info can be restored once the offline check is done.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the app must stop at the hint before any request, which the
		// preauth3 count of 0 proves.
		shadowOf(cm).setActiveNetworkInfo(null);
		h.tap("connect_state_success");
		h.waitScreen("Please check your network connection.");
		assertEquals(0, h.backend.count("preauth3"));
		h.back();
		// Restored before the next tap; without this every later connect would stop at the network
		// hint again.
		shadowOf(cm).setActiveNetworkInfo(network);

		// the plan has ended: the stand-in's message, no tunnel
		h.tap("connect_state_success");
		h.waitScreen("Plan ended");
		assertFalse(tunnel().isPresent());
		h.back();

		// the plan renewed: connected, the notice bar shows the stand-in's notice
		a.planEnd = System.currentTimeMillis() + 86400000L;
		// Renews the plan on the backend account only; the 500 ms run lets the main loop settle
		// before the next tap.
		h.run(500);
		h.tap("connect_state_success");
		h.waitScreen("connect_state_textview: Japan Free");
		h.waitScreen("tv_notice_info: Your plan ends on");

		// the VPN server drops the session: the tab shows disconnected and the tunnel stops
		ConnectRoutes.dropSessions();
		h.waitScreen("Disconnected");
		assertTrue(h.waitFor(() -> !tunnel().isPresent(), 5000));
		assertEquals(VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, VpnStatus.getConnectionLevel());

		// the VPN server refuses the sign-in (password changed elsewhere): auth failed, tunnel stopped
		a.password = "changed";
		h.tap("connect_state_success");
		assertTrue(h.waitFor(() -> ConnectRoutes.signIns.contains("AUTH_FAILED " + a.username), 30000));
		// All three must hold together within 10 s: the auth-failed level, no tunnel process and
		// the Disconnected label.
		assertTrue(h.waitFor(() -> VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_AUTH_FAILED
				&& !tunnel().isPresent() && h.screen().contains("connect_state_textview: Disconnected"), 10000));
	}

	/** A registered user of the stand-in on the main screen. */
	private void registered() {
		// Writes a fresh backend account into the prefs the app reads at startup, committed before
		// toMain, so the app comes up registered and no register call is made.
		h = Host.start();
		Backend.Account a = AccountRoutes.newAccount(h.backend);
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE).edit()
				.putBoolean("user_registered", true).putString("username", a.username).putString("password", a.password).commit();
		h.toMain();
	}

	/**
	 * preauth3's bridge list: none or an empty one, the tunnel goes to the config's own server; one
	 * that cannot be read, the connect is aborted and no VPN starts without a tunnel.
	 */
	@Test
	public void bridgeListsWithoutABridge() throws Exception {
		registered();
		// A one-element array so the route lambda reads whatever value the loop below stores
		// later; a plain local captured by a lambda would have to stay effectively final. The
		// first value holds an entry that is not a server.
		JSONObject[] multigroup = { new JSONObject().put("multigroup", new JSONArray().put("not a server")) };
		// Wraps the normal preauth answer and sets multigroup only when the answer carries
		// vpnconfigdispatch; putting null removes the key in org.json, which covers the "no list"
		// case.
		h.backend.route("preauth3", (body, ex) -> {
			JSONObject r = ConnectRoutes.preauth(h.backend, body);
			if (r.has("vpnconfigdispatch")) r.getJSONObject("vpnconfigdispatch").put("multigroup", multigroup[0]);
			return r;
		});
		h.tap("connect_state_success");
		// Exactly one preauth3, then 2 s more: no "Connecting" may remain, the button returns to
		// "Tap to connect" and no tunnel process exists.
		assertTrue(h.waitFor(() -> h.backend.count("preauth3") == 1, 10000));
		h.run(2000);
		assertFalse(h.screen(), h.screen().contains("Connecting"));
		h.waitScreen("Tap to connect");
		assertFalse(tunnel().isPresent());

		// null leaves the key out and the empty array keeps it present with no entries; each must
		// still connect through a tunnel, then disconnect before the next round.
		for (JSONObject m : new JSONObject[] { null, new JSONObject().put("multigroup", new JSONArray()) }) {
			multigroup[0] = m;
			h.tap("connect_state_success");
			assertTrue(h.screen(), h.waitFor(() -> VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED, 30000));
			assertTrue(tunnel().isPresent());
			disconnect();
		}
	}

	/** The tunnel program cannot start: the VPN fails and stops cleanly. A preauth3 answer after the user left is dropped. */
	@Test
	public void missingTunnelProgramAndLatePreauth() throws Exception {
		registered();
		String dataDir = h.current().getApplicationInfo().dataDir;
		// Deleting both the program and tunnel.busy leaves nothing to run, so the service must
		// stop itself instead of staying up without a tunnel.
		new File(dataDir, "tunnel").delete();
		new File(dataDir, "tunnel.busy").delete();
		h.tap("connect_state_success");
		// service() can return null until the service is created, so the wait checks for that
		// before it asks the shadow whether stopSelf was called.
		assertTrue(h.screen(), h.waitFor(() -> h.service(OpenVPNService.class) != null
				&& shadowOf(h.service(OpenVPNService.class)).isStoppedBySelf(), 30000));
		h.run(1000);
		assertEquals(VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, VpnStatus.getConnectionLevel());

		// Holds the next preauth3 answer for 2000 ms so the user can leave before it arrives.
		h.backend.delays.put("preauth3", 2000L);
		// Taken before the tap so the wait below sees the new request rather than the earlier one.
		int n = h.backend.count("preauth3");
		h.tap("connect_state_success");
		assertTrue(h.waitFor(() -> h.backend.count("preauth3") > n, 10000));
		h.back();
		h.run(3000);
		// The 3000 ms run outlasts the 2000 ms delay; a null current activity shows the late
		// answer reopened nothing.
		assertNull(h.current());
	}

	@Test
	public void configTextIsReadIntoTheProfile() throws Exception {
		// Each line sets one field: remote goes to remotes[0], outerip to serverAddress, method to
		// authToken, while cipherName stays AES-128-CBC. The config text itself begins with the
		// client header.
		String server = "bypass 1\nservertype 1\nsocks-proxy 127.0.0.1 8388\nouterip 10.1.2.3\nmethod aes-256-gcm\n"
				+ "remote 10.9.9.9 1194\n<ca>\nCERT\n</ca>\nroute 10.0.0.0 255.0.0.0\n";
		ConfigParser p = new ConfigParser();
		p.parse(new StringReader(new ServerRequests(null).buildConfigText(server)));
		VpnConfig c = p.getConfig();
		assertEquals("10.9.9.9", c.remotes[0].ip);
		assertEquals("10.1.2.3", c.serverAddress);
		assertEquals("aes-256-gcm", c.authToken);
		assertEquals("AES-128-CBC", c.cipherName);
		assertEquals(1, c.bypassEnabled);
		assertEquals(1, c.serverType);
		assertTrue(c.configText.startsWith("client\ndev tun\n"));
		// A round trip through toJson and fromJson must keep configText unchanged.
		assertEquals(c.configText, VpnConfig.fromJson(new JSONObject(c.toJson().toString())).configText);

		// Five variants, each missing one part: the remote line, the ca closing tag, the whole ca
		// block, a numeric port, or the socks-proxy line. parse() must throw ParseException for
		// every one; if it returns, fail() names the text it accepted.
		for (String bad : new String[] { server.replace("remote 10.9.9.9 1194\n", ""), server.replace("</ca>\n", ""),
				server.replace("<ca>\nCERT\n</ca>\n", ""), server.replace("1194", "http"), server.replace("socks-proxy 127.0.0.1 8388\n", "") }) {
			try {
				new ConfigParser().parse(new StringReader(new ServerRequests(null).buildConfigText(bad)));
				fail("accepted: " + bad);
			} catch (ConfigParser.ParseException expected) {
			}
		}
	}
}
