/*
 * One shared instance; refresh loads nothing itself and only sets Maintab_recharge's pending flag
 * for the tab's next showing.
 */
package net.lanlanor.newgp.fragments;

/**
 * Refreshes what page 1 of the main pager shows (the plans and their traffic) before the user is
 * taken there: the recharge tab reloads its plan list when it next becomes visible.
 */
public class TrafficRefresher {
	public static TrafficRefresher instance = new TrafficRefresher();

	public void refresh() {
		Maintab_recharge.setPending(true);
	}
}
