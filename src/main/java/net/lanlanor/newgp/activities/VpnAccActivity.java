/*
 * Account menu screen with a back button, a title and two rows, one for switching accounts and one
 * for the recharge history, each opening its own activity. Both rows share this activity as their
 * click listener. onClick picks the target screen from the clicked view's id, and this screen
 * stays on the back stack underneath.
 */
package net.lanlanor.newgp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.lanlanor.newgp.R;

public class VpnAccActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onBackPressed() {
		    super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		Intent i = null;
		// Routes by view id; any other id falls through to default and does nothing.
		switch (v.getId()) {
		case R.id.maintab_account_switch:
			i = new Intent(this, VpnAccSwitchActivity.class);
			startActivity(i);
			break;
		case R.id.maintab_account_rechargerecord:
			i = new Intent(this, VpnAccRechargeRecordActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}
	
	@Override 
	 public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.vpnacc);
        
        setupWindow();
        
        // 返回按钮
        ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});	
        
        // 标题
        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.vpn_account_account);
        
        // 账号切换
        LinearLayout accountSwitchLayout = (LinearLayout) findViewById(R.id.maintab_account_switch);
        // 充值纪录
        LinearLayout rechargeRecordLayout = (LinearLayout) findViewById(R.id.maintab_account_rechargerecord);
        
        // Both rows share this activity as their listener, so onClick must tell them apart by id.
        accountSwitchLayout.setOnClickListener(this);
        rechargeRecordLayout.setOnClickListener(this);
	};
	
}
