/*
 * Lets the user type feedback and send it, either as a reply to an existing case or as a new case.
 * onCreate wires up a live character counter, the submit button and the back button. The submit
 * listener chooses the request by whether the launching intent carried a non-zero "caseid", and
 * passes resultHandler so the network answer comes back here. For answer codes 1 or 2 the handler
 * opens FeedbackListActivity. In every case it then runs onBackPressed, which hides the soft
 * keyboard before the default back handling.
 */
package net.lanlanor.newgp.activities.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.BaseActivity;
import net.lanlanor.newgp.views.DialogUtils;

public class FeedbackActivity extends BaseActivity {
	private EditText feedbackInput;
	private TextView limitText;
	private String feedbackText;
	
	/**
	 * 处理反馈网络请求返回的结果
	 */
	private Handler resultHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
				// Codes 1 and 2 are the ones the submit listener passes for a reply and for a new
				// case, so both requests lead to the same list screen.
				case 1:
				case 2:
					Intent intent = new Intent(FeedbackActivity.this,FeedbackListActivity.class);
					startActivity(intent);
					finish();
					break;
			}
			onBackPressed();
		}
	};

    /**
     * 重写onBackPressed方法，返回时隐藏虚拟键盘
     * 
     */
	@Override
    public void onBackPressed() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	// feedbackInput is assigned in onCreate, so this depends on onCreate having run before
    	// back is pressed.
    	imm.hideSoftInputFromWindow(feedbackInput.getWindowToken(), 0);
    	super.onBackPressed();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_share_feedback);
		setupWindow();
		
		feedbackInput = (EditText)findViewById(R.id.feedback_edittext);
		limitText = (TextView)findViewById(R.id.feedback_text_limit);
		Button submitBtn = (Button)findViewById(R.id.feedback_submit_btn);
		
		// 显示已输入字符个数
		feedbackInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable edit) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts the whole current text rather than using count, so typing a fifth
				// character shows "5/200". The 200 is only displayed; nothing in this code limits
				// the length.
				limitText.setText(feedbackInput.getText().length()+"/"+200);
			}
		});
		
		// 0 means no case was passed, which selects a new submission instead of a reply.
		final int caseId = getIntent().getIntExtra("caseid", 0);
		// 提交按钮事件
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				feedbackText = feedbackInput.getText().toString();
				// Only a completely empty box shows the hint; text made only of spaces is still
				// sent.
				if (feedbackText.equals("")) {
					DialogUtils.showHint(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_feedback_alert);
				} else if (AppConfig.isNetworkAvailable(FeedbackActivity.this)){
					if (caseId != 0) {
						new FeedbackApi(FeedbackActivity.this).submitReply(caseId, feedbackText, resultHandler, 1);
					}else {
						new FeedbackApi(FeedbackActivity.this).submitFeedback(feedbackText, resultHandler, 2);
					}
				}else{
					DialogUtils.showHint(FeedbackActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
		});
		
		ImageButton button_back = (ImageButton)this.findViewById(R.id.actionbar_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView actionbar_title = (TextView)this.findViewById(R.id.actionbar_title);
		actionbar_title.setText(R.string.vpn_feedback_title);
	}
}
