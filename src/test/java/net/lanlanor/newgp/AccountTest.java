/*
 * Robolectric tests that drive the real activities through Host: taps, typing, and waiting until a
 * screen or condition appears. They then check the results in the app's "account" preferences, in
 * VpnStatus and in the account records of h.backend. accountJob follows one user from registration
 * through email binding, password recovery, password change and two account switches. rules checks
 * the refusal paths: rows that need registration, empty and wrong sign-in, and a stored name the
 * server does not know.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import backend.AccountRoutes;
import backend.Backend;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.activities.VpnAccMailActivity;
import net.lanlanor.newgp.activities.VpnAccPwdChgActivity;
import net.lanlanor.newgp.activities.VpnAccPwdFindActivity;
import net.lanlanor.newgp.activities.VpnAccSecurityActivity;
import net.lanlanor.newgp.activities.VpnAccSwitchActivity;
import net.lanlanor.newgp.activities.VpnRegisterFailedActivity;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The account tab and its screens, walked from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Host of the running app, set again at the start of each test by startMain.
	 */
	private Host h;

	private void startMain() {
		h = Host.start();
		h.toMain();
	}

	private SharedPreferences prefs() {
		// Read again on each call from whichever activity is current, so checks made after a
		// screen change still reach the same "account" file.
		return h.current().getSharedPreferences("account", Context.MODE_PRIVATE);
	}

	private void signIn(String name, String password) {
		h.tap("vpn_account_switch");
		h.open("maintab_account_switch", VpnAccSwitchActivity.class);
		h.type("vpnaccswitch_username", name);
		h.type("vpnaccswitch_password", password);
		h.tap("vpnaccswitch_btn_ok");
		// The sign-in counts as stored once the "username" preference equals the new name. The
		// assert message is the screen, so a failure shows what was visible. The limit is 10
		// seconds.
		assertTrue(h.screen(), h.waitFor(() -> name.equals(prefs().getString("username", "")), 10000));
		// the done hint, once the VPN that ran under the old account is down
		h.waitScreen(h.current().getString(R.string.vpn_account_change_done));
		// The switch is expected to leave the VPN disconnected, even when it was connected before
		// the switch.
		assertEquals(VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED, VpnStatus.getConnectionLevel());
		h.backTo(MainActivity.class);
		h.waitScreen(name);
	}

	/** One of the security screen's forms: open it, type, OK, wait for the answer. */
	private void form(String row, Class<? extends Activity> c, String text, String answer) {
		h.open(row, c);
		h.type("vpnaccform_edit", text);
		h.tap("vpnaccform_btn_ok");
		h.waitScreen(answer);
		h.backTo(VpnAccSecurityActivity.class);
	}

	@Test
	public void accountJob() {
		startMain();
		// A new user's first connect tap creates the account.
		h.tap("connect_state_success");
		// The first connect tap should register the account, which sets "user_registered" within
		// 10 seconds.
		assertTrue(h.waitFor(() -> prefs().getBoolean("user_registered", false), 10000));
		// The connection gets a longer 30 second limit than the other waits in this test.
		assertTrue(h.screen(), h.waitFor(() -> VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED, 30000));
		String name = prefs().getString("username", "");
		Backend.Account a = h.backend.accounts.get(name);
		// Set on the backend's record so that the account tab later shows "345MB".
		a.trafficLeft = 345;
		// Formatted in the same yyyy-MM-dd form that the tab uses after "Valid until ".
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.planEnd));

		// Bind an email and see it bound; find password sends it there; change the password.
		h.tap("tab_account");
		h.open("vpn_account_security", VpnAccSecurityActivity.class);
		h.waitScreen("Not bound");
		form("vpn_acc_security_bind_email", VpnAccMailActivity.class, "me@example.org", "now bound");
		assertEquals("me@example.org", a.email);
		h.waitScreen("Bound");
		form("vpn_acc_security_find_pwd", VpnAccPwdFindActivity.class, "me@example.org", "has been sent");
		// Password recovery is shown to reach the bound address through the mails AccountRoutes
		// records, not only through the on-screen answer.
		assertTrue(h.waitFor(() -> AccountRoutes.passwordMails.contains("me@example.org"), 5000));
		form("vpn_acc_security_change_pwd", VpnAccPwdChgActivity.class, "secret2", "new password is saved");
		assertEquals("secret2", a.password);
		h.backTo(MainActivity.class);

		// The tab shows the stand-in's traffic and plan end.
		h.waitScreen("345MB");
		h.waitScreen("Valid until " + date);

		// Switch (the VPN still connected) to a second account whose password is not Latin-1,
		// then back with the changed password.
		Backend.Account b = AccountRoutes.newAccount(h.backend);
		// The non-Latin-1 prefix checks that the sign-in request carries such characters
		// correctly.
		b.password = "密码" + b.password;
		signIn(b.username, b.password);
		signIn(name, "secret2");
		// After switching back, the changed password has to be the one stored, not the one from
		// registration.
		assertEquals("secret2", prefs().getString("password", ""));
	}

	@Test
	public void rules() {
		startMain();
		// Unregistered: the gated rows answer with the register-first hint.
		h.tap("tab_account");
		h.tap("vpn_account_order");
		// In this test the user never registered, so the order row only shows the hint.
		h.waitScreen("Please register first");
		h.back();
		h.open("vpn_account_security", VpnAccSecurityActivity.class);
		h.tap("vpn_acc_security_bind_email");
		h.waitScreen("Please register first");
		// The bind row must not open its form, so the security screen is still current.
		assertTrue(h.current() instanceof VpnAccSecurityActivity);
		h.back();

		// Switch account: empty fields get their hints, a wrong password the server's reply.
		h.open("vpn_acc_security_switch_acc", VpnAccSwitchActivity.class);
		h.tap("vpnaccswitch_btn_ok");
		h.waitScreen("Please enter the user name.");
		// Closes the hint so the fields of the switch screen can be reached again.
		h.back();
		h.type("vpnaccswitch_username", "nobody");
		h.tap("vpnaccswitch_btn_ok");
		h.waitScreen("Please enter the password.");
		h.back();
		Backend.Account b = AccountRoutes.newAccount(h.backend);
		h.type("vpnaccswitch_username", b.username);
		h.type("vpnaccswitch_password", b.password + "x");
		h.tap("vpnaccswitch_btn_ok");
		h.waitScreen("Wrong user name or password.");
		// A rejected sign-in must not mark the user as registered.
		assertTrue(!prefs().getBoolean("user_registered", false));

		// A stored name the server does not know: the connect's registration fails and asks for an email.
		prefs().edit().putString("username", "ghost").commit();
		h.backTo(MainActivity.class);
		h.tap("tab_connect");
		h.tap("connect_state_success");
		// Registration with the unknown name fails, which should open VpnRegisterFailedActivity
		// and show the name in its message.
		h.waitFor(VpnRegisterFailedActivity.class);
		h.waitScreen("ghost does not exist");
		h.type("vpnaccform_edit", "me@example.org");
		h.tap("vpnaccform_btn_ok");
		h.waitScreen("Thank you");
	}
}
