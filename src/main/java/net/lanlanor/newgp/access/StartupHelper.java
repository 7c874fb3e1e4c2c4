/*
 * runPostInit copies the packaged tunnel binary into the data folder and makes it executable.
 * startSession points AppConfig.baseUrl at the stored session host and loads that session's
 * questions. AppConfig.initSession calls runPostInit before it probes the server.
 */
package net.lanlanor.newgp.access;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import shell.command.exec.ShellExecutor;

/**
 * Start-up work: the session's data, and the tunnel program copied from where the package
 * installed it (libtunnel.so in the native library folder) to the data folder.
 */
public class StartupHelper {

	private Context context;

	/**
	 * This form leaves context null, so only copyStream can be used on such an instance.
	 */
	public StartupHelper() {
	}

	public StartupHelper(Context ctx) {
		context = ctx;
	}

	public void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		// Loops until read returns -1 at end of stream, writing each chunk of up to 8 KiB as it is
		// read.
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		// Flushes but leaves both streams open for the caller to close.
		out.flush();
	}

	/**
	 * Puts the tunnel program at dataDir/tunnel. While a tunnel runs that file cannot be written
	 * (text file busy), so the copy goes to tunnel.busy, which TunnelService moves in place when
	 * the tunnel stops.
	 */
	public void runPostInit() {
		ApplicationInfo ai = context.getApplicationInfo();
		File src = new File(ai.nativeLibraryDir + "/libtunnel.so");
		// If the packaged library file is missing, nothing is copied and code 153 is logged.
		if (!src.exists()) {
			ErrorReporter.reportError(context, 153);
			return;
		}
		// tunnel is tried first. If opening or writing it throws IOException the loop moves on to
		// tunnel.busy, and 153 is reported only when both fail.
		for (String name : new String[] { "tunnel", "tunnel.busy" }) {
			File dst = new File(ai.dataDir, name);
			// try-with-resources closes both streams before chmod runs on the finished file.
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
				copyStream(in, out);
			} catch (IOException e) {
				continue;
			}
			// 755 makes the copy executable. The return stops the loop after the first successful
			// copy.
			ShellExecutor.CommandRunner.run("chmod 755 " + dst.getPath() + "\n");
			return;
		}
		ErrorReporter.reportError(context, 153);
	}

	/** Opens the session: the stored session's address becomes the base, then its data loads. */
	public void startSession() {
		// Only a stored host that starts with "http" replaces the base; otherwise the current
		// baseUrl stays.
		if (AppConfig.serverHost != null && AppConfig.serverHost.startsWith("http")) {
			AppConfig.baseUrl = AppConfig.serverHost;
		}
		new ServerRequests(context).fetchQuestions();
	}
}
