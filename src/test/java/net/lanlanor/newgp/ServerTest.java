/*
 * Drives the server picker end to end under Robolectric. Each test starts a fresh Host, reaches
 * the main screen, opens ConnectActivity and reads the list adapter's rows back as text. The
 * helpers list, rows, row and checked all look at the current activity, so they only work while
 * ConnectActivity is on top; openList is the way in and waits until the adapter has rows. After
 * each choice the tests check what the app sends to the backend, what it saves in preferences and
 * what VpnManager holds.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import backend.ServerRoutes;
import net.lanlanor.newgp.activities.ConnectActivity;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.host.Host;

/** Choosing a server: ConnectActivity + VpnServerFragment against getconfig3, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	/**
	 * The phone for the running test; each test sets it first with Host.start, since every helper
	 * below reads it.
	 */
	private Host h;

	private ListView list() {
		return (ListView) h.current().findViewById(R.id.vpnserver_listview);
	}

	/** The list's rows as text: headers as they read, servers as their name. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListAdapter a = list().getAdapter();
		// A null adapter (list not loaded yet) gives an empty result, which is what openList and
		// the retry wait poll on.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Non-server items are wrapped in brackets around their toString, so the expected
			// strings read "[Free servers]" for a header and "Japan Free" for a server.
			rows.add(o instanceof DispatchServer ? ((DispatchServer) o).name : "[" + o + "]");
		}
		return rows;
	}

	private void openList() {
		h.tap("connect_server");
		// Both conditions are needed: the activity can be on top before the list has arrived.
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof ConnectActivity && rows().size() > 0, 10000));
	}

	/** The shown row that reads name. */
	private View row(String name) {
		ListView l = list();
		// Only laid-out children are searched, so a row scrolled off the screen fails here even if
		// the adapter holds it.
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.vpnserver_list_servername);
			if (t != null && name.contentEquals(t.getText())) return l.getChildAt(i);
		}
		throw new AssertionError(name + " not shown: " + h.screen());
	}

	private boolean checked(String name) {
		return ((RadioButton) row(name).findViewById(R.id.vpnserver_radiobutton)).isChecked();
	}

	@Test
	public void chooseServerThenConnectThroughIt() throws Exception {
		h = Host.start();
		h.toMain();
		openList();
		// Each group header comes before its servers, and the first free server starts out checked
		// as the default.
		assertEquals("[[Free servers], Japan Free, Singapore Free, [VIP servers], Germany VIP, Hong Kong VIP, United States VIP]",
				rows().toString());
		assertTrue(checked("Japan Free"));

		h.tap("vpnserver_list_servername=Singapore Free");
		assertTrue(h.waitFor(() -> h.current() instanceof MainActivity, 5000));
		// Tapping a row closes the list and stores the choice; Singapore Free carries id 2 in the
		// backend's list.
		assertEquals(2, VpnManager.getInstance(h.current()).getSelectedDispatch().id);

		h.tap("connect_state_success");
		// Waits for the connect flow to reach postauth once; the preauth3 body read next must
		// carry the chosen server in openvpninfo.
		assertTrue(h.screen(), h.waitFor(() -> h.backend.count("postauth") == 1, 30000));
		JSONObject info = h.backend.last("preauth3").getJSONObject("openvpninfo");
		assertEquals(2, info.getInt("dispatch_id"));
		assertEquals("Singapore Free", info.getString("dispatch_name"));
		assertTrue(h.screen(), h.waitFor(() -> h.screen().contains("connect_state_textview: Singapore Free"), 5000));

		// the list is unchanged: the choice stays and the connection runs on
		openList();
		assertTrue(checked("Singapore Free"));
		h.back();
		assertTrue(h.waitFor(() -> h.current() instanceof MainActivity, 5000));
		assertTrue(new VpnStatus().isConnected(h.current()));

		// the server list changed (new md5): the choice is dropped and the running VPN stopped
		Backend.Group g = h.backend.groups.get(1);
		// Renaming the second group is enough to change what getconfig3 returns on the next
		// openList.
		g.name = "Singapore Free 2";
		openList();
		assertTrue(checked("Japan Free"));
		assertTrue(h.waitFor(() -> !new VpnStatus().isConnected(h.current()), 10000));
		// A null config shows that the stored connection settings were dropped along with the
		// choice.
		assertNull(VpnManager.getInstance(h.current()).getConfig());
	}

	@Test
	public void usedUpVipServerLeadsToTheRechargeTab() throws Exception {
		h = Host.start();
		h.toMain();
		openList();
		h.tap("vpnserver_list_servername=Hong Kong VIP");
		// In the backend's default groups Hong Kong VIP is used up, so the tap shows a dialog
		// instead of choosing it.
		assertTrue(h.screen(), h.screen().contains("Traffic used up"));
		h.tap("dialog_ok");
		assertTrue(h.waitFor(() -> h.current() instanceof MainActivity, 5000));
		// Page 1 of the main pager is the tab the dialog leads to.
		assertEquals(1, ((ViewPager) h.current().findViewById(R.id.maintab_viewpager)).getCurrentItem());
		// the VIP server is not chosen: the default one stays
		assertEquals(1, VpnManager.getInstance(h.current()).getSelectedDispatch().id);
	}

	@Test
	public void failedListRetriesOnTapAndFreeGroupNeedsTwoServers() throws Exception {
		h = Host.start();
		// A route that answers null makes getconfig3 fail, so the list shows its error hint
		// instead of rows.
		h.backend.route("getconfig3", (body, ex) -> null);
		h.toMain();
		h.tap("connect_server");
		assertTrue(h.screen(), h.waitFor(() -> h.screen().contains("Could not load the server list"), 10000));

		// Rebuilds the default groups from scratch before trimming them, because the failing route
		// installed above replaced the normal one.
		h.backend.groups.clear();
		ServerRoutes.install(h.backend);
		// Removes Singapore Free (index 1, the same entry renamed in the first test), leaving one
		// free server; the expected rows show that a lone free server is not listed at all.
		h.backend.groups.remove(1);
		for (Backend.Group g : h.backend.groups) g.trafficUsedUp = false;
		h.tap("vpnserver_error_hint");
		assertTrue(h.waitFor(() -> rows().size() > 0, 10000));
		assertEquals("[[VIP servers], Germany VIP, Hong Kong VIP, United States VIP]", rows().toString());

		// position 2 is the second VIP row: Hong Kong (id 11), not the second server sent
		list().performItemClick(list().getChildAt(2), 2, 2);
		// performItemClick bypasses Host.tap, so the looper has to be run here for the choice to
		// be saved.
		h.run(200);
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(11, VpnManager.getInstance(app).getSelectedDispatch().id);
		// The choice is persisted as JSON under the "dispatch" key of the account preferences.
		String saved = app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("dispatch", "");
		assertEquals(11, new JSONObject(saved).getInt("id"));

		// the user leaves the list before it comes: the late list is dropped
		h.waitFor(MainActivity.class);
		// The delay keeps the request in flight while the user backs out.
		h.backend.delays.put("getconfig3", 2000L);
		int n = h.backend.count("getconfig3");
		h.tap("connect_server");
		h.waitFor(ConnectActivity.class);
		// Waiting on the count proves the request was sent before leaving, so its reply really
		// arrives late.
		assertTrue(h.waitFor(() -> h.backend.count("getconfig3") > n, 5000));
		h.backTo(MainActivity.class);
		// 3000 ms outlasts the 2000 ms delay, so the late reply has been handled before the check
		// below.
		h.run(3000);
		assertTrue(h.current() instanceof MainActivity);
	}
}
