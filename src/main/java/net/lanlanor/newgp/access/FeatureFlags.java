/*
 * A fixed private value picks the page. The two checks can never both be true, and with the value
 * at 2 only buyShowsRecharge answers true.
 */
package net.lanlanor.newgp.access;

/**
 * Which page "buy" leads to on the main pager's page 1: 2 = the recharge page
 * (Maintab_recharge), 3 = the traffic page (TrafficRefresher). This build shows the recharge page.
 */
public class FeatureFlags {

	private static int buyPage = 2;

	public static boolean buyShowsRecharge() {
		return buyPage == 2;
	}

	public static boolean buyShowsTraffic() {
		return buyPage == 3;
	}
}
