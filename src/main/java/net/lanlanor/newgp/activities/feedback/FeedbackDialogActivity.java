/*
 * Shows the message history of one feedback case as a chat list and lets the user add replies.
 * onCreate reads "caseid" and calls FeedbackApi.loadDialog with code 1. The handler answers code 1
 * by rebuilding messages from the JSON and installing a new FeedbackDialogAdapter over that list.
 * The submit button goes through submitReply, which sends a reply (code 3) when a case id exists
 * and a new feedback (code 4) otherwise. The handler answers both codes by appending a local entry
 * stamped with the current time, without reloading from the server.
 */
package net.lanlanor.newgp.activities.feedback;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.BaseActivity;
import net.lanlanor.newgp.views.ActivityHelper;
import net.lanlanor.newgp.views.DialogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackDialogActivity extends BaseActivity implements View.OnClickListener{
	
	private ListView messageList;
	private EditText inputField;
	private FeedbackDialogAdapter adapter;
	private TextView submitButton;
	// 存储对话内容
	private ArrayList<FeedbackMessage> messages = new ArrayList<FeedbackMessage>();
	/**
	 * Set from the intent in onCreate before any submit can happen; 0 means the screen has no case
	 * yet.
	 */
	private int caseId = 0;
	
	/**
	 * 提交回复，有案例编号时回复该案例，否则提交新反馈
	 */
	public void submitReply() {
		String feedbackText = inputField.getText().toString();
		if (feedbackText.equals("")) {
			DialogUtils.showHint(FeedbackDialogActivity.this, R.string.vpn_hint, R.string.vpn_feedback_alert);
		} else if (AppConfig.isNetworkAvailable(FeedbackDialogActivity.this)){
			// Codes 3 and 4 reach the same handler branch, so the local echo of the reply is the
			// same for either request.
			if (caseId != 0) {
				new FeedbackApi(FeedbackDialogActivity.this).submitReply(caseId, feedbackText, handler, 3);
			}else {
				new FeedbackApi(FeedbackDialogActivity.this).submitFeedback(feedbackText, handler, 4);
			}
		}else{
			DialogUtils.showHint(FeedbackDialogActivity.this, R.string.vpn_hint, R.string.vpn_check_network);
		}
	}

	Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 接口返回用户真实对话
			case 1:
				messages.clear();
				JSONObject jsonData = (JSONObject)msg.obj;
				// optJSONArray returns null when the key is missing or is not an array, so the
				// loop below requires "feedbackdetail" to be present.
				JSONArray feedbackArray = jsonData.optJSONArray("feedbackdetail");
				
				for(int i=0;i<feedbackArray.length();i++) {
					FeedbackMessage fm = new FeedbackMessage();
					try {
						// The empty catch skips any entry that fails to read, so the list can end
						// up shorter than the array.
						JSONObject obj = (JSONObject)feedbackArray.get(i);
						// optInt returns 0 for a missing owner, and the adapter draws owner 0 on
						// the user's side.
						fm.setOwner(obj.optInt("owner"));
						fm.setContent(obj.optString("content"));
						fm.setCaseId(obj.optInt("caseid"));
						fm.setCreateTime(obj.optString("createtime"));
						messages.add(fm);
					} catch (JSONException e) {
						
					}
				}
				// A fresh adapter is built on every history load; later replies reuse it through
				// notifyDataSetChanged.
				adapter = new FeedbackDialogAdapter(messages, FeedbackDialogActivity.this);
				messageList.setAdapter(adapter);
				// Scrolls to the newest message; with an empty history the position passed is -1.
				messageList.setSelection(messages.size() - 1);
				break;
			// 关闭页面
			case 2:
				finish();
				break;
			// 本地显示回复，不重新从服务器取数据
			case 3:
			case 4:
				// 显示回复内容
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// 得到北京时间
				sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
				String nowTime = sdf.format(new Date());
				FeedbackMessage reply = new FeedbackMessage();
				reply.setCreateTime(nowTime);
				// Owner 0 makes the adapter draw this entry as the user's own message.
				reply.setOwner(0);
				// msg.obj is the text that was submitted, not what the box holds now.
				reply.setContent((String) msg.obj);
				// 判断集合是否存在，防止为空时出现异常
				if (messages != null) {
					messages.add(reply);
				}
				// adapter不为空才更新数据
				if (adapter != null) {
					// Runs only once the history load has created the adapter; before that, the
					// reply is stored in messages but not redrawn, and the input keeps its text.
					adapter.notifyDataSetChanged();
					// 回复完后把文本框清空
					inputField.setText(""); 
					// 隐藏键盘
					InputMethodManager imm = (InputMethodManager) inputField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if(imm != null){
					    imm.hideSoftInputFromWindow(inputField.getWindowToken(), 0);  
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.feedback_dialog_submit:
			submitReply();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab_feedback_dialog);
		setupWindow();
		messageList = (ListView)findViewById(R.id.feedback_dialog);
		
		caseId = getIntent().getIntExtra("caseid", 0);
		// Request code 1 routes the loaded history to the first branch of the handler; the request
		// is made even when caseId is 0.
		new FeedbackApi(this).loadDialog(caseId, handler, 1);
		
		
		ImageButton button_back = (ImageButton)this.findViewById(R.id.actionbar_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		TextView actionbar_title = (TextView)this.findViewById(R.id.actionbar_title);
		actionbar_title.setText(R.string.vpn_feedback_title);
		
		inputField = (EditText)findViewById(R.id.feedback_dialog_input);
		submitButton = (TextView)findViewById(R.id.feedback_dialog_submit);
		submitButton.setOnClickListener(this);
		
		ActivityHelper.setup(this);
	}

}
