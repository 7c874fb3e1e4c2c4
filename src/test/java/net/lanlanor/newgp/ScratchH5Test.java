package net.lanlanor.newgp;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.AccountRoutes;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.*;
import net.lanlanor.newgp.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchH5Test {
	@Test
	public void scratch() {
		Host h = Host.start();
		h.launch(SplashActivity.class);
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof GuideActivity, 20000));
		h.tap("guide_start");
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof MainActivity, 20000));
		h.current().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("username", "ghost").commit();
		AppConfig.initAccount(h.current(), false, null);
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof VpnRegisterFailedActivity, 10000));
		System.err.println("SCR1 " + h.screen());
		h.type("vpnregisterfailed_edit", "x@y.org");
		h.tap("vpnregisterfailed_btn_ok");
		assertTrue(h.screen(), h.waitFor(() -> AccountRoutes.failedRegisterMails.contains("x@y.org"), 10000));
		h.run(500);
		System.err.println("SCR2 " + h.screen());
		h.back(); h.back(); h.run(300);
		h.current().getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("username", "").commit();
		AppConfig.initAccount(h.current(), false, null);
		h.waitFor(() -> h.current().getSharedPreferences("account", Context.MODE_PRIVATE).getBoolean("user_registered", false), 10000);
		h.tap("tab_account");
		h.tap("vpn_account_security"); h.run(300); h.back(); h.run(1000);
		System.err.println("SCR3 " + h.screen());
		h.tap("vpn_account_username"); h.run(300);
		h.tap("vpnaccuser_copy"); h.run(300);
		System.err.println("SCR4 " + h.screen());
		h.back(); h.back(); h.run(300);
		h.tap("vpn_account_switch"); h.run(300);
		System.err.println("SCR5 " + h.screen());
		h.tap("maintab_account_rechargerecord"); h.run(1500);
		System.err.println("SCR6 " + h.screen());
		h.launch(VipInfoActivity.class);
		h.tap("vip_info_recharge_btn"); h.run(500);
		System.err.println("SCR7 " + h.screen());
	}
}
