/*
 * Sets the soft input mode of an activity's window so that the keyboard resizes the window rather
 * than covering it.
 */
package net.lanlanor.newgp.views;

import android.app.Activity;
import android.view.WindowManager;

/** Window setup for screens with an input field at the bottom. */
public class ActivityHelper {

	/** The window shrinks above the soft keyboard, so the input field stays visible. */
	public static void setup(Activity activity) {
		// This has to be applied to each activity's window. The value set in the manifest still
		// holds until this is called.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
}
