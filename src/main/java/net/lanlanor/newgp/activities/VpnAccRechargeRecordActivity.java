package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.ServerRequests;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's orders (getUserRechargeRecord): plan, amount, time and whether it was paid.
 */
public class VpnAccRechargeRecordActivity extends BaseActivity {
	private ListView listView;
	private TextView hintView;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				JSONArray records = (JSONArray) msg.obj;
				ArrayList<String> rows = new ArrayList<String>();
				for (int i = 0; i < records.length(); i++) {
					JSONObject o = records.optJSONObject(i);
					rows.add(o.optString("name") + "  " + o.optString("amount") + "\n"
							+ o.optString("time") + "  "
							+ getString("paid".equals(o.optString("state")) ? R.string.vpn_recharge_paid
									: R.string.vpn_recharge_unpaid));
				}
				listView.setAdapter(new ArrayAdapter<String>(VpnAccRechargeRecordActivity.this,
						android.R.layout.simple_list_item_1, rows));
				hintView.setText(R.string.vpn_recharge_no_record);
				hintView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
				break;
			case 2:
				hintView.setText(R.string.vpn_recharge_record_failed);
				hintView.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpnaccrechargerecord);
		setupWindow();
		ImageButton backButton = (ImageButton) findViewById(R.id.actionbar_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.vpn_account_my_order);
		listView = (ListView) findViewById(R.id.vpn_rechargerecord_list);
		hintView = (TextView) findViewById(R.id.vpn_rechargerecord_hint);
		new ServerRequests(this).fetchRechargeRecord(handler, true);
	}
}
