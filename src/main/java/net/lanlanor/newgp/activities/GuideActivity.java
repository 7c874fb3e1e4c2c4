/*
 * Records at once that this version's guide was seen, then waits for the start button to open
 * MainActivity and close the guide.
 */
package net.lanlanor.newgp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;

/**
 * Shown on the first start of each version; once seen, the splash goes straight to the main
 * screen.
 */
public class GuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		setupWindow();
		// The key contains the version name, so a different version name gives a new key and the
		// guide shows again. commit writes synchronously before the button can be pressed.
		getSharedPreferences("account", MODE_PRIVATE).edit()
				.putBoolean("isFirstIn" + AppConfig.getAppVersion(this), false).commit();
		findViewById(R.id.guide_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuideActivity.this, MainActivity.class));
				// finish takes the guide off the back stack, so Back from the main screen does not
				// return to it.
				finish();
			}
		});
	}
}
