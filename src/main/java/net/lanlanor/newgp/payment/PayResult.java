/*
 * Wraps a failure as a Message with what 1 and the text as obj, taken from the handler's message
 * pool and queued to its looper.
 */
package net.lanlanor.newgp.payment;

import android.os.Handler;
import android.os.Message;

/**
 * Reports a payment that did not go through: message 1 with the server's text, or null for the
 * plain failure text.
 */
public class PayResult {
	public static void sendResult(Handler handler, String text) {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		msg.obj = text;
		handler.sendMessage(msg);
	}
}
