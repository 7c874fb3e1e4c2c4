/*
 * Walks the help, feedback, about and allowed-apps screens through Host against the backend's
 * InfoRoutes and FeedbackRoutes. Feedback cases are written, answered, marked read or unread and
 * deleted, and each step is checked both on screen and in FeedbackRoutes.cases. The unread badge
 * is checked by drawing a view and reading one pixel in badged(); get() fetches backend pages so
 * their content can be compared with what the app showed or copied.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import backend.FeedbackRoutes;
import backend.InfoRoutes;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.activities.VpnAbout;
import net.lanlanor.newgp.activities.VpnHelpActivity;
import net.lanlanor.newgp.activities.VpnQuestion;
import net.lanlanor.newgp.activities.VpnSettingsAllowedAppsActivity;
import net.lanlanor.newgp.activities.feedback.FeedbackActivity;
import net.lanlanor.newgp.activities.feedback.FeedbackDialogActivity;
import net.lanlanor.newgp.activities.feedback.FeedbackListActivity;
import net.lanlanor.newgp.host.Host;
import net.lanlanor.newgp.storage.FeedbackLoader;
import net.lanlanor.newgp.views.SlideLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Help and feedback, about and the apps that bypass the VPN, walked from the start. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private Host h;

	private void startMain() {
		h = Host.start();
		h.toMain();
	}

	/**
	 * A plain HTTP GET that reads the whole body as UTF-8; the stream is closed even when reading
	 * fails.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The view draws its badge: red at its top right. */
	private boolean badged(int id) {
		// The view must already be laid out, since a width or height of 0 would make createBitmap
		// throw.
		View v = h.current().findViewById(id);
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The sample point is 4 dp in from the top and right edges; at a density of 2, r is 8 and
		// the pixel read is (width - 8, 8). It must be exactly Color.RED.
		int r = (int) (4 * v.getResources().getDisplayMetrics().density);
		return b.getPixel(v.getWidth() - r, r) == Color.RED;
	}

	@Test
	public void helpAndFeedbackJob() throws Exception {
		startMain();
		Context ctx = h.current();
		// planurl is stored once the account setup has finished, so the help screens open only
		// after that.
		assertTrue(h.waitFor(() -> ctx.getSharedPreferences("account", Context.MODE_PRIVATE).contains("planurl"), 10000));
		h.tap("tab_account");
		h.open("vpn_account_help", VpnHelpActivity.class);

		// Each FAQ row shows the stand-in's title and opens its page.
		for (String topic : InfoRoutes.faq.keySet()) h.waitScreen(InfoRoutes.faq.get(topic)[0]);
		h.open("rl_vpn_help_order", VpnQuestion.class);
		h.waitScreen("[page] " + h.backend.url + "faq/order");
		// The page the app opened is fetched directly and must hold the body of the order entry.
		assertTrue(get(h.backend.url + "faq/order").contains(InfoRoutes.faq.get("order")[1]));
		h.backTo(VpnHelpActivity.class);

		// Write feedback: it is listed, the conversation holds it and the service's answer.
		h.open("rl_vpn_help_write", FeedbackActivity.class);
		h.type("feedback_edittext", "Connection drops hourly");
		h.tap("feedback_submit_btn");
		h.waitFor(FeedbackListActivity.class);
		h.waitScreen("Connection drops hourly");
		// The case just written is the only one, so it sits at index 0.
		FeedbackRoutes.Case c = FeedbackRoutes.cases.get(0);
		h.open("ll_feedback_content", FeedbackDialogActivity.class);
		h.waitScreen("we received \"Connection drops hourly\"");

		// Reply; the stand-in answers it.
		h.type("feedback_dialog_input", "Still drops on wifi");
		h.tap("feedback_dialog_submit");
		// Four messages: the feedback, its answer, the reply and the reply's answer; the input
		// must also be cleared after a send.
		assertTrue(h.waitFor(() -> h.screen().contains("Still drops on wifi") && c.messages.size() == 4
				&& ((EditText) h.current().findViewById(R.id.feedback_dialog_input)).length() == 0, 10000));
		// The backend marks the case unread once it answers the reply.
		assertTrue(c.unread);
		h.backTo(MainActivity.class);

		// The next connect asks for the cases' state: the unanswered reply shows as unread.
		h.tap("tab_connect");
		h.tap("connect_state_success");
		// The connect fetches the case states; the unread case is then stored locally, which
		// FeedbackLoader reads.
		assertTrue(h.waitFor(() -> !new FeedbackLoader(ctx).getUnreadFeedback().isEmpty(), 20000));
		h.backTo(MainActivity.class);
		h.tap("tab_account");
		h.open("vpn_account_help", VpnHelpActivity.class);
		assertTrue(badged(R.id.vpn_help_toolbar_right));
		h.open("vpn_help_toolbar_right", FeedbackListActivity.class);
		assertTrue(badged(R.id.feedback_list_title));
		h.open("ll_feedback_content", FeedbackDialogActivity.class);
		h.waitScreen("message 2: we received \"Still drops on wifi\"");
		// Opening the conversation must tell the backend the case has been read.
		assertFalse(c.unread);

		// Back in the list the badge is gone; slide the row open and delete the case.
		h.back();
		h.waitFor(FeedbackListActivity.class);
		// Gives the list 300 ms to redraw before the badge is checked again.
		h.run(300);
		assertFalse(badged(R.id.feedback_list_title));
		ListView list = (ListView) h.current().findViewById(R.id.feedback_list);
		SlideLayout row = (SlideLayout) list.getChildAt(0);
		h.slide("feedback_list_title");
		// A scrollX above 0 means the row slid open, showing its delete button.
		assertTrue(row.getScrollX() > 0);
		h.tap("ll_feedback_del");
		assertTrue(h.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
		assertTrue(FeedbackRoutes.cases.isEmpty());
	}

	/** Deleted rows: the badge goes with its case, and two deletes sent together remove both cases. */
	@Test
	public void deletedFeedbackRows() {
		startMain();
		h.tap("tab_account");
		h.open("vpn_account_help", VpnHelpActivity.class);
		h.open("rl_vpn_help_write", FeedbackActivity.class);
		for (String text : new String[] { "Case one", "Case two", "Case three" }) {
			h.type("feedback_edittext", text);
			h.tap("feedback_submit_btn");
			h.waitFor(FeedbackListActivity.class);
			h.waitScreen(text);
			// After each case but the last, the list's right button opens a new form for the next
			// case.
			if (!text.equals("Case three")) h.open("actionbar_right_tv", FeedbackActivity.class);
		}
		// the newest case, listed first, has an answer not read yet
		new FeedbackLoader(h.current()).setStatus(FeedbackRoutes.cases.get(2).id, 1);
		h.backTo(VpnHelpActivity.class);
		h.open("vpn_help_toolbar_right", FeedbackListActivity.class);
		h.run(300);
		assertTrue(badged(R.id.feedback_list_title));
		ListView list = (ListView) h.current().findViewById(R.id.feedback_list);
		h.slide("feedback_list_title");
		h.tap("ll_feedback_del");
		// One delete leaves two rows; the badge must be gone, since the deleted case was the
		// unread one.
		assertTrue(h.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
		h.run(300);
		assertFalse(badged(R.id.feedback_list_title));

		// The two remaining rows' delete buttons are clicked back to back, with no wait in
		// between, so both requests are in flight together; both cases must be gone.
		list.getChildAt(0).findViewById(R.id.ll_feedback_del).performClick();
		list.getChildAt(1).findViewById(R.id.ll_feedback_del).performClick();
		assertTrue(h.waitFor(() -> FeedbackRoutes.cases.isEmpty(), 5000));
		assertTrue(h.screen(), h.waitFor(() -> list.getAdapter().getCount() == 0, 5000));
	}

	@Test
	public void aboutAndAllowedAppsJob() throws Exception {
		startMain();
		Context ctx = h.current();

		// Pick an installed app; the connect (which also creates the account) leaves it out of the VPN.
		h.install("org.example.browser");
		h.tap("tab_account");
		h.open("vpn_account_invitingfriends", VpnSettingsAllowedAppsActivity.class);
		h.tap("allowed_app_name=org.example.browser");
		h.waitScreen("[allowed_app_check] (checked)");
		h.backTo(MainActivity.class);
		h.tap("tab_connect");
		h.tap("connect_state_success");
		// getConfig() may be null until the connect builds a profile; the picked package must
		// appear in that profile's disallowedApps.
		assertTrue(h.waitFor(() -> {
			VpnConfig c = VpnManager.getInstance(ctx).getConfig();
			return c != null && c.disallowedApps.contains("org.example.browser");
		}, 20000));

		// About: version, and the stand-in's service mail and download address copied.
		h.tap("tab_account");
		h.open("vpn_account_about", VpnAbout.class);
		h.waitScreen("v1.0");
		ClipboardManager clip = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		h.tap("vpn_about_contact_service");
		h.waitScreen("[clipboard] " + InfoRoutes.serviceMail);
		h.tap("vpn_about_download_address");
		// The download address is read back from the clipboard and fetched, so what was copied
		// must be a working page.
		String address = clip.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(get(address).contains("Download"));
	}

	@Test
	public void emptyFeedbackAndUnregisteredCopy() {
		startMain();
		h.tap("tab_account");
		h.open("vpn_account_help", VpnHelpActivity.class);
		h.open("rl_vpn_help_write", FeedbackActivity.class);
		// An empty form must show the alert and send no feedback request.
		h.tap("feedback_submit_btn");
		h.waitScreen(h.current().getString(R.string.vpn_feedback_alert));
		assertEquals(0, h.backend.count("feedback"));
		h.backTo(MainActivity.class);

		// Copy rows need an account: a new user gets the register-first hint, nothing is copied.
		h.open("vpn_account_about", VpnAbout.class);
		// Only startMain ran, so this user never registered; the copy row must show the
		// register-first hint and leave the clipboard empty.
		h.tap("vpn_about_contact_service");
		h.waitScreen(h.current().getString(R.string.vpn_register_first));
		ClipboardManager clip = (ClipboardManager) h.current().getSystemService(Context.CLIPBOARD_SERVICE);
		assertFalse(clip.hasPrimaryClip());
	}
}
