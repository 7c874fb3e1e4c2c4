/*
 * Walks the content tab and the app update through Host against the backend's ContentRoutes:
 * paging, votes, plays, shortcuts and the update download. Counts and votes are read back from
 * ContentRoutes to prove each request reached the backend. Two tests need no UI walk: one binds
 * ContentAdapter rows directly, and one starts VpnUpdateService with a URL that has no file.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import backend.ContentRoutes;
import net.lanlanor.newgp.activities.GoogleSearchActivity;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.content.ContentAdapter;
import net.lanlanor.newgp.content.PullableListView;
import net.lanlanor.newgp.core.VpnStatus;
import net.lanlanor.newgp.host.Host;
import net.lanlanor.newgp.model.ContentItem;
import net.lanlanor.newgp.update.VpnUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

/** The recommended-content page and the app update, walked from the start against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	private Host h;

	private void startMain() {
		h = Host.start();
		h.toMain();
	}

	@Test
	public void contentPageLoadsVotesAndLoadsMore() {
		startMain();
		h.tap("tab_content");
		// The list holds a header row at position 0, so each loaded page adds ContentRoutes.PAGE
		// to a count of 1, and items start at position 1.
		PullableListView list = (PullableListView) h.current().findViewById(R.id.content_list);
		// the header row and the stand-in's first page
		assertTrue(h.screen(), h.waitFor(() -> list.getCount() == 1 + ContentRoutes.PAGE, 10000));
		h.run(200);
		assertTrue(h.screen(), h.screen().contains("Recommended story 1"));

		// an up vote shows at once and reaches the stand-in
		View row = list.getChildAt(1 - list.getFirstVisiblePosition());
		row.findViewById(R.id.maintab_content_big_listitem_up_hint).performClick();
		assertEquals("2", ((TextView) row.findViewById(R.id.maintab_content_big_listitem_up)).getText().toString());
		// Item 101 is the item behind row 1 here; the backend's up count reaching 2 shows the vote
		// request arrived.
		assertTrue(h.waitFor(() -> ContentRoutes.item(101).up == 2, 5000));
		// tapping an item counts a play on the stand-in
		list.performItemClick(row, 1, 1);
		// One tap must add exactly one play on the backend, bringing the count to 11.
		assertTrue(h.waitFor(() -> ContentRoutes.item(101).playtimes == 11, 5000));

		// a shortcut while disconnected: the first-connect hint, whose OK turns to the connect page
		h.tap("maintab_content_icon_facebook");
		assertTrue(h.screen(), h.screen().contains(h.current().getString(R.string.first_connect_vpn)));
		h.tap("dialog_ok");
		h.run(200);
		// Pager page 0 is the connect page, which the OK of the hint must switch to.
		assertEquals(0, ((MainViewPager) h.current().findViewById(R.id.maintab_viewpager)).getCurrentItem());

		// pulling up at the end of the list loads the next page
		h.tap("tab_content");
		h.run(200);
		// false pulls up at the list end; true, below, pulls down at the top.
		h.pull("content_list", false);
		assertTrue(h.screen(), h.waitFor(() -> list.getCount() == 1 + 2 * ContentRoutes.PAGE, 10000));
		// the next page starts with the eleventh item, and its first row shows
		assertEquals("Recommended story 11", ((ContentItem) list.getItemAtPosition(1 + ContentRoutes.PAGE)).title);
		h.waitScreen("Recommended story 11");

		// pulling down at the top starts the list again from the first page
		h.pull("content_list", true);
		assertTrue(h.screen(), h.waitFor(() -> list.getCount() == 1 + ContentRoutes.PAGE, 10000));

		// connected, a shortcut opens its site and the search box GoogleSearchActivity
		h.tap("tab_connect");
		h.tap("connect_state_success");
		assertTrue(h.screen(), h.waitFor(() -> VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED, 30000));
		h.tap("tab_content");
		h.current().findViewById(R.id.maintab_content_icon_facebook).performClick();
		// Robolectric records the started intent instead of opening it; its data must be the
		// shortcut's site.
		assertEquals("https://m.facebook.com", shadowOf(h.current()).getNextStartedActivity().getDataString());
		h.tap("maintab_content_search_layout");
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof GoogleSearchActivity, 5000));
	}

	@Test
	public void acceptedUpdateArrivesWhole() throws Exception {
		startMain();
		// 300000 random bytes from a fixed seed of 7; comparing the saved file byte for byte
		// proves nothing was cut or changed.
		byte[] apk = new byte[300000];
		new Random(7).nextBytes(apk);
		// The backend offers this file as an update; the app learns of it during the connect that
		// follows.
		ContentRoutes.offerUpdate(h.backend, "newgp-2.apk", apk);
		h.tap("connect_state_success");
		assertTrue(h.screen(), h.waitFor(() -> h.screen().contains("New version"), 30000));
		h.tap("dialog_ok");
		String done = "[notification] VPNFree: " + h.current().getString(R.string.vpn_update_success);
		// The success notification is shown only when the download has ended, which is why this
		// wait comes before the file is read.
		assertTrue(h.screen(), h.waitFor(() -> h.screen().contains(done), 20000));
		File apkFile = new File(Environment.getExternalStorageDirectory(), "vpnfree/vpnfree.apk");
		assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
		// its work done, the download service stops
		assertTrue(shadowOf(h.service(VpnUpdateService.class)).isStoppedBySelf());
	}

	/** A row bound again to an item with no title or summary shows none of the earlier item's. */
	@Test
	public void rowsBoundAgainShowOnlyTheirOwnText() {
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		for (String text : new String[] { "", "First story", "" }) {
			ContentItem item = new ContentItem();
			item.title = text;
			item.summary = text;
			item.imageUrl = "";
			items.add(item);
		}
		// The null third argument is accepted here, since only getView is exercised.
		ContentAdapter adapter = new ContentAdapter(ctx, items, null);
		ListView parent = new ListView(ctx);
		// The row made for "First story" is passed as convertView for item 2, whose title and
		// summary are empty, so text left over from the earlier bind would show here; position 0
		// is not used.
		View row = adapter.getView(2, adapter.getView(1, null, parent), parent);
		assertEquals("", ((TextView) row.findViewById(R.id.maintab_content_big_listitem_title)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.maintab_content_big_listitem_summary).getVisibility());
	}

	@Test
	public void missingUpdateFileEndsInFailureNotification() {
		h = Host.start();
		Context app = RuntimeEnvironment.getApplication();
		// No file exists at files/missing.apk, so the download must fail and end in the failure
		// notification.
		app.startService(new Intent(app, VpnUpdateService.class).putExtra("apk_path", h.backend.url + "files/missing.apk"));
		String failed = "[notification] VPNFree: " + app.getString(R.string.vpn_update_failed);
		assertTrue(h.screen(), h.waitFor(() -> h.screen().contains(failed), 20000));
	}
}
