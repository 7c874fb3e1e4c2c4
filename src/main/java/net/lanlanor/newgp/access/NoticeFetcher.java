/*
 * Posts the device-info body as JSON to the current base address. On a 200 reply it passes each
 * sub-object that is present to ConnectFragment's static setters, so a missing object leaves the
 * earlier setting in place. No failure handler is defined here.
 */
package net.lanlanor.newgp.access;

import android.content.Context;

import net.lanlanor.newgp.fragments.ConnectFragment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Asks the backend (getpostnotice) for what to show once connected: "notice" goes to the connect
 * tab's notice bar, "dialog" to its dialog (ConnectFragment.setNoticeConfig / setDialogConfig).
 */
public class NoticeFetcher {
	private Context context;

	public NoticeFetcher(Context context) {
		this.context = context;
	}

	public void fetchPostNotice() {
		// A new client is made on every call, with a 5 s timeout.
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(5000);
		StringEntity entity = new StringEntity(AppConfig.getDeviceInfo(context).toString(), "UTF-8");
		// baseUrl is read when the call is made, so the request follows whatever session address
		// is current.
		client.post(context, AppConfig.baseUrl + "getpostnotice", entity, "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				if (statusCode != 200)
					return;
				JSONObject notice = data.optJSONObject("notice");
				if (notice != null)
					ConnectFragment.setNoticeConfig(notice);
				JSONObject dialog = data.optJSONObject("dialog");
				if (dialog != null)
					ConnectFragment.setDialogConfig(dialog);
			}
		});
	}
}
