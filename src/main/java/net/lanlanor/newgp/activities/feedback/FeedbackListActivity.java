/*
 * Lists the user's stored feedback cases and opens a case's conversation when a row is tapped. The
 * list is loaded fresh from FeedbackLoader in onResume, so coming back from another screen shows
 * current data, and each load gets its own new FeedbackListAdapter. The "+" action opens
 * FeedbackActivity for a new case and finishes this screen; FeedbackActivity opens the list again
 * after its submit answer arrives.
 */
package net.lanlanor.newgp.activities.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.storage.FeedbackLoader;
import net.lanlanor.newgp.activities.BaseActivity;
import net.lanlanor.newgp.model.FeedbackItem;

public class FeedbackListActivity extends BaseActivity {

	private ListView listView;
	/**
	 * This is the same list the adapter removes deleted cases from, so positions here follow the
	 * adapter's deletions.
	 */
	private ArrayList<FeedbackItem> items;
	private FeedbackListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_feedback_list);
		listView = (ListView)findViewById(R.id.feedback_list);
		setupWindow();
		
		ImageButton button_back = (ImageButton)this.findViewById(R.id.actionbar_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView actionbar_title = (TextView)this.findViewById(R.id.actionbar_title);
		actionbar_title.setText(R.string.vpn_feedback_title);
		
		TextView feedbackSubmit = (TextView)this.findViewById(R.id.actionbar_right_tv);
		feedbackSubmit.setVisibility(View.VISIBLE);
		feedbackSubmit.setText("+");
		// Opaque white, because the alpha byte is 0xff.
		feedbackSubmit.setTextColor(0xffffffff);
		feedbackSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(FeedbackListActivity.this, FeedbackActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter from the previous resume holds this same object, so it is emptied before the
		// new list replaces it.
		if (items != null) items.clear();
		items = new FeedbackLoader(this).getAllFeedback();
		adapter = new FeedbackListAdapter(items,this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(FeedbackListActivity.this, FeedbackDialogActivity.class);
				// The adapter also sets its own click listener on each row's content view, which
				// opens the same screen with the same case id.
				intent.putExtra("caseid", items.get(position).getCaseId());
				startActivity(intent);
			}
		});
	}
}
