package net.lanlanor.newgp.activities.feedback;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.model.FeedbackItem;
import net.lanlanor.newgp.storage.FeedbackLoader;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Feedback requests to the server. Every body carries "userdeviceinfo"; the answers are kept in
 * FeedbackLoader and passed to the caller's handler under the caller's code.
 */
public class FeedbackApi {
	private Context context;

	public FeedbackApi(Context context) {
		this.context = context;
	}

	/**
	 * New case; answer {result, caseid, title, createtime}. The case is stored before the handler
	 * hears; its message carries the text as obj.
	 */
	public void submitFeedback(String content, final Handler handler, final int what) {
		post("feedback", 0, content, new ResultHandler() {
			@Override
			void done(JSONObject data) {
				new FeedbackLoader(context).save(new FeedbackItem(data.optInt("caseid"), data.optString("title"),
						data.optString("createtime"), 0));
				handler.sendMessage(handler.obtainMessage(what, content));
			}
		});
	}

	/** Adds the text to a case; answer {result}. The handler's message carries the text as obj. */
	public void submitReply(int caseId, String content, final Handler handler, final int what) {
		post("feedbackreply", caseId, content, new ResultHandler() {
			@Override
			void done(JSONObject data) {
				handler.sendMessage(handler.obtainMessage(what, content));
			}
		});
	}

	/**
	 * The conversation of a case: what with {"feedbackdetail":[...]}, the case then counts as read;
	 * what + 1 (close the page) when it cannot be loaded.
	 */
	public void loadDialog(final int caseId, final Handler handler, final int what) {
		post("feedbackdetail", caseId, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				if (data.optJSONArray("feedbackdetail") == null) {
					failed();
					handler.sendEmptyMessage(what + 1);
					return;
				}
				new FeedbackLoader(context).setStatus(caseId, 0);
				handler.sendMessage(Message.obtain(handler, what, data));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject data) {
				failed();
				handler.sendEmptyMessage(what + 1);
			}
		});
	}

	/** Deletes a case on the server and here; what, with the case id as arg1, once it is gone. */
	public void deleteFeedback(final int caseId, final Handler handler, final int what) {
		post("deletefeedback", caseId, null, new ResultHandler() {
			@Override
			void done(JSONObject data) {
				new FeedbackLoader(context).delete(caseId);
				handler.sendMessage(handler.obtainMessage(what, caseId, 0));
			}
		});
	}

	/**
	 * Refreshes the stored cases and their unread state: the server answers {"cases":[...]} for
	 * the case ids sent; a case it no longer has is dropped here too.
	 */
	public void fetchFeedback() {
		JSONArray ids = new JSONArray();
		for (FeedbackItem item : new FeedbackLoader(context).getAllFeedback()) {
			ids.put(item.getCaseId());
		}
		post("feedbacklist", 0, ids, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				JSONArray cases = data.optJSONArray("cases");
				if (cases == null) return;
				ArrayList<FeedbackItem> items = new ArrayList<FeedbackItem>();
				for (int i = 0; i < cases.length(); i++) {
					JSONObject c = cases.optJSONObject(i);
					items.add(new FeedbackItem(c.optInt("caseid"), c.optString("title"),
							c.optString("createtime"), c.optInt("status")));
				}
				new FeedbackLoader(context).saveAll(items);
			}
		});
	}

	/** content: the text (String) or, for feedbacklist, the case ids (JSONArray "caseids"). */
	private void post(String name, int caseId, Object content, JsonHttpResponseHandler responseHandler) {
		try {
			JSONObject body = new JSONObject();
			body.put("userdeviceinfo", AppConfig.getDeviceInfo(context));
			if (caseId != 0) body.put("caseid", caseId);
			if (content != null) body.put(content instanceof JSONArray ? "caseids" : "content", content);
			AsyncHttpClient client = new AsyncHttpClient();
			client.setTimeout(10000);
			client.post(context, AppConfig.baseUrl + name, new StringEntity(body.toString(), "UTF-8"),
					"application/json", responseHandler);
		} catch (Exception e) {
			failed();
		}
	}

	/** An answer {result, ...}: done when result is true, else the failure toast. */
	private abstract class ResultHandler extends JsonHttpResponseHandler {
		abstract void done(JSONObject data);

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
			if (data.optBoolean("result")) {
				done(data);
			} else {
				failed();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject data) {
			failed();
		}
	}

	private void failed() {
		Toast.makeText(context, R.string.vpn_server_error, Toast.LENGTH_SHORT).show();
	}
}
