package net.lanlanor.newgp.access;

/**
 * Which page "buy" leads to on the main pager's page 1: flag two = the recharge page
 * (Maintab_recharge), flag three = the traffic page (TrafficRefresher). This build shows the
 * recharge page.
 */
public class FeatureFlags {

	private static int buyPage = 2;

	public static boolean isFlagTwoSet() {
		return buyPage == 2;
	}

	public static boolean isFlagThreeSet() {
		return buyPage == 3;
	}
}
