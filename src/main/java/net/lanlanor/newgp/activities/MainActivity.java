/*
 * A pager and a radio group are kept in step. TABS maps a page index to its tab button id, swiping
 * checks the matching button, and a click on a button moves the pager. The adapter creates each
 * page's fragment by position, and all pages stay alive because the offscreen limit covers the
 * rest.
 */
package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.fragments.AccountFragment;
import net.lanlanor.newgp.fragments.ConnectFragment;
import net.lanlanor.newgp.fragments.ContentFragment;
import net.lanlanor.newgp.fragments.Maintab_recharge;

/**
 * The main screen: four pages (connect, recharge, account, content) with a tab button each.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * The index in this array is the pager position, so its order must match the switch in
	 * getItem.
	 */
	private static final int[] TABS = { R.id.tab_connect, R.id.maintab_recharge, R.id.tab_account, R.id.tab_content };

	private MainViewPager pager;
	private RadioGroup tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		pager = (MainViewPager) findViewById(R.id.maintab_viewpager);
		tabs = (RadioGroup) findViewById(R.id.maintab_tabs);
		// A limit of 3 keeps all four pages created, so switching tabs never rebuilds a fragment.
		pager.setOffscreenPageLimit(TABS.length - 1);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position from 3 on falls to default, the content page.
				switch (position) {
				case 0:
					return new ConnectFragment();
				case 1:
					return new Maintab_recharge();
				case 2:
					return new AccountFragment();
				default:
					return new ContentFragment();
				}
			}

			@Override
			public int getCount() {
				return TABS.length;
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Checking a button fires the listener below. That listener finds the pager
				// already on this page and does nothing, so the two listeners do not loop.
				tabs.check(TABS[position]);
			}
		});
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < TABS.length; i++) {
					// Switches without smooth scrolling. The current-item test stops a second move
					// when the check came from onPageSelected.
					if (TABS[i] == checkedId && pager.getCurrentItem() != i) pager.setCurrentItem(i, false);
				}
			}
		});
		// The first check fires the listener, but page 0 is already current, so the pager stays
		// where it is.
		tabs.check(R.id.tab_connect);
	}
}
