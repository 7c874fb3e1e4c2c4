/*
 * Static VIP info screen with a back button, a title and a recharge button that opens
 * MainActivity.
 */
package net.lanlanor.newgp.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;

public class VipInfoActivity extends BaseActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.vipinfo);
		
		setupWindow();
				
		// 返回
		ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		 // 标题
		TextView titleView = (TextView) findViewById(R.id.actionbar_title);
		titleView.setText(R.string.vip_guide_title);
		
		// 立即充值
		Button rechargeButton = (Button) findViewById(R.id.vip_info_recharge_btn);
		rechargeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent rechargeIntent = new Intent(VipInfoActivity.this, MainActivity.class);
				// The same intent serves as the result for a caller that used
				// startActivityForResult and as the launch intent for MainActivity. This screen
				// does not finish here, so it stays on the back stack.
				setResult(Activity.RESULT_OK, rechargeIntent);
				startActivity(rechargeIntent);
			}
		});
	}

}
