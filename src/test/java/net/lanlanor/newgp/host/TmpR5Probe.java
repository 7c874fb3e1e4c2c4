package net.lanlanor.newgp.host;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.lanlanor.newgp.activities.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class TmpR5Probe {
	@Test
	public void probe() {
		final PrintStream err = System.err;
		final Set<String> seen = new HashSet<String>();
		System.setErr(new PrintStream(err) {
			@Override
			public void println(String s) {
				if (s != null && s.startsWith("Invalid ID")) {
					StringBuilder sb = new StringBuilder();
					for (StackTraceElement e : new Throwable().getStackTrace()) {
						String c = e.getClassName();
						if (c.startsWith("net.lanlanor") || c.startsWith("android.view.LayoutInflater") || c.startsWith("android.widget") || c.startsWith("android.view.View") || c.startsWith("android.content.res")) sb.append("\n   ").append(e);
					}
					if (seen.add(sb.toString())) err.println("PROBE" + sb);
				}
				super.println(s);
			}
		});
		Host h = Host.start();
		h.launch(SplashActivity.class);
		h.waitFor(() -> !(h.current() instanceof SplashActivity), 15000);
		h.tap("guide_start");
		h.run(1500);
		h.tap("tab_account");
		h.tap("maintab_recharge");
		h.tap("tab_content");
		h.run(500);
	}
}
