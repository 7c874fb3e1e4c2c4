/*
 * Stand-in for the app's native helper library (libnative, not part of this build): sends SIGTERM
 * to a child process, here through Process.destroy() (which sends SIGTERM on Linux).
 */
package com.local;

public class NativeUtils {

	public static void sigtermCompat(Process process) {
		process.destroy();
	}
}
