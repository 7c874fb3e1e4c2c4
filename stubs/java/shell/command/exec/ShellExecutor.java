/*
 * Stand-in for the shell helper library the app calls (the shape of libsuperuser's
 * Shell.SH.run): runs a command with sh for real and returns its output lines.
 */
package shell.command.exec;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ShellExecutor {

	public static class CommandRunner {
		/** Runs the command with "sh -c", waits for it; its output lines, or null if it could not run. */
		public static List<String> run(String command) {
			try {
				Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
				List<String> lines = new ArrayList<String>();
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String line;
				while ((line = r.readLine()) != null)
					lines.add(line);
				p.waitFor();
				return lines;
			} catch (Exception e) {
				return null;
			}
		}
	}
}
