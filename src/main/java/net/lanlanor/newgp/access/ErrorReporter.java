/*
 * Logs each error at warning level with the code, the caller's class name and a new Throwable,
 * whose stack trace shows where reportError was called.
 */
package net.lanlanor.newgp.access;

import android.content.Context;
import android.util.Log;

/**
 * Notes an error by its code (153 = a request or a stored value could not be used) in the log.
 */
public class ErrorReporter {

	public static void reportError(Context ctx, int code) {
		// A null context is logged as "?" instead of throwing.
		Log.w("ErrorReporter", "error " + code + " in " + (ctx == null ? "?" : ctx.getClass().getSimpleName()),
				new Throwable());
	}
}
