package net.lanlanor.newgp.host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.lanlanor.newgp.activities.SplashActivity;

/**
 * The start command (excluded from `mvn test`):
 * mvn -B -q test -Dtest=Start [-Dsteps="tap:id,type:id=text,slide:id,pull:id=down|up,install:package,back,wait:ms,start,update[:missing]"]
 * Runs the app from SplashActivity against the backend stand-in as a new user, then each step
 * (default: "start", the next start of the app); prints every screen reached and saves its PNG to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host h = Host.start();
		launch(h);
		show(h, 0, "first start");
		String[] steps = System.getProperty("steps", "start").split(",");
		for (int i = 0; i < steps.length; i++) {
			String s = steps[i].trim();
			if (s.startsWith("tap:")) h.tap(s.substring(4));
			else if (s.startsWith("type:")) h.type(s.substring(5, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
			else if (s.startsWith("slide:")) h.slide(s.substring(6));
			else if (s.startsWith("pull:")) h.pull(s.substring(5, s.indexOf('=')), s.endsWith("=down"));
			else if (s.startsWith("install:")) h.install(s.substring(8));
			else if (s.equals("back")) h.back();
			else if (s.startsWith("wait:")) h.run(Long.parseLong(s.substring(5)));
			else if (s.equals("start")) launch(h);
			else if (s.startsWith("update")) backend.ContentRoutes.offerUpdate(h.backend, "newgp-2.apk", s.endsWith(":missing") ? null : new byte[300000]);
			else if (!s.isEmpty()) throw new IllegalArgumentException("unknown step " + s);
			h.run(700);
			show(h, i + 1, s);
		}
	}

	private static void launch(Host h) {
		h.launch(SplashActivity.class);
		h.waitFor(() -> !(h.current() instanceof SplashActivity), 15000);
		h.run(1000);
	}

	private static void show(Host h, int n, String step) {
		File png = new File("target/screens", n + "-" + step.replaceAll("[^A-Za-z0-9_]+", "_") + ".png");
		png.delete();
		h.screenshot(png);
		System.out.println("== " + n + " " + step + ": " + h.screen() + (png.exists() ? "\n  (" + png.getPath() + ")" : ""));
	}
}
