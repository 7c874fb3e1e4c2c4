/*
 * Checks a first start and a restart from SplashActivity under Robolectric. The first test walks a
 * new user through VPN consent, the encrypted ids saved in the account preferences, the first
 * backend calls, the ping service and the installed tunnel program. It then launches again on the
 * same Host to see the guide skipped. The second test seeds a session before launch and checks
 * that the app adopts it.
 */
package net.lanlanor.newgp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.GuideActivity;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.activities.SplashActivity;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.host.Host;
import net.lanlanor.newgp.ping.PingService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The same preferences file the app writes; values in it are stored encrypted with
	 * AppConfig.secretKey.
	 */
	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);

	@Test
	public void newUserSeesTheGuideOnceThenTheMainScreen() throws Exception {
		Host h = Host.start();
		h.launch(SplashActivity.class);
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof GuideActivity, 20000));
		// the host agreed in the phone's VPN consent dialog that the app asked for
		assertEquals("VPN permission granted.", ShadowToast.getTextOfLatestToast());
		// Decrypting with the app's key must give back the ids held in AppConfig.
		assertEquals(AppConfig.appUserId, CryptoUtil.decrypt(AppConfig.secretKey, prefs.getString("user_id", "")));
		assertEquals(AppConfig.appDeviceId, CryptoUtil.decrypt(AppConfig.secretKey, prefs.getString("device_id", "")));
		assertTrue(h.waitFor(() -> h.backend.count("getGeneral") == 1 && h.backend.count("question") == 1, 10000));
		assertNotNull(h.service(PingService.class));
		// canExecute follows the symbolic link Host.start made, so this holds only where the
		// linked program exists.
		assertTrue(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "tunnel").canExecute());

		// Second launch on the same Host: the guide has been seen, so Splash goes straight to
		// MainActivity.
		h.launch(SplashActivity.class);
		assertTrue(h.screen(), h.waitFor(() -> h.current() instanceof MainActivity, 20000));
	}

	@Test
	public void aStoredSessionIsReopened() throws Exception {
		Host h = Host.start();
		// Differs from the backend URL only in the host name, so the baseUrl check below shows
		// that the stored session won over the value Host.start set.
		String session = h.backend.url.replace("127.0.0.1", "localhost");
		prefs.edit().putString("session_id", CryptoUtil.encrypt(AppConfig.secretKey, session))
				.putString("session_id2", CryptoUtil.encrypt(AppConfig.secretKey, "8388"))
				.putBoolean("isFirstIn" + AppConfig.getAppVersion(RuntimeEnvironment.getApplication()), false).commit();
		h.launch(SplashActivity.class);
		assertEquals(session, AppConfig.baseUrl);
		assertTrue(h.waitFor(() -> h.current() instanceof MainActivity, 20000));
		// One question request shows that the start-up calls still run with a reopened session.
		assertEquals(1, h.backend.count("question"));
	}
}
