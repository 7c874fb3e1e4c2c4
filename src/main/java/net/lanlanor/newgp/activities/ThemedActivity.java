package net.lanlanor.newgp.activities;

import android.content.Context;

/**
 * Base of the screens that use their own context field in listeners.
 */
public class ThemedActivity extends BaseActivity {

	protected Context context = this;
}
