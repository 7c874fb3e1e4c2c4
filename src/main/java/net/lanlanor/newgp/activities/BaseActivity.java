/*
 * Subclasses must call setupWindow themselves after setting their layout, because nothing here
 * calls it automatically.
 */
package net.lanlanor.newgp.activities;

import android.app.Activity;

import net.lanlanor.newgp.R;

/**
 * Base of the app's plain screens. setupWindow runs right after setContentView.
 */
public class BaseActivity extends Activity {

	/** Window setup: the status bar in the title bar's colour. */
	protected void setupWindow() {
		// Window.setStatusBarColor is available from API 21 on.
		getWindow().setStatusBarColor(getResources().getColor(R.color.title_bar));
	}
}
