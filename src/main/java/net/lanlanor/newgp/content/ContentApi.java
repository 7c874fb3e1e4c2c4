/*
 * Sends JSON POST requests to the app's server: a play-count report, an up vote, a down vote and a
 * paged recommendation list. Each method builds its own AsyncHttpClient, with the proxy client
 * configuration when enabled, a 10000 ms timeout and up to two retries, then posts asynchronously
 * and returns at once. Only loadRecommendList reports back, by sending a message to the caller's
 * Handler; the other calls ignore the reply. An exception while building the JSON body is sent to
 * ErrorReporter, and the request is posted all the same.
 */
package net.lanlanor.newgp.content;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentApi {
	/**
	 * Feeds the client configuration, device info and error reports, and is passed to each post
	 * call.
	 */
	private Context context = null;
	
	public ContentApi(Context mcontext) {
		context = mcontext;
	}
	
	/**
	 * Posts a body holding only the id to the handlePlaytimes endpoint under AppConfig.baseUrl;
	 * for id 42 the body is {"id":42}. The reply is not used.
	 */
	public void reportPlaytimes(int id){
		String url = AppConfig.baseUrl+"handlePlaytimes";
		AsyncHttpClient asyncHttpClient;
		// The two constructions differ only in taking AppConfig.getClientConfig(context). Every
		// method here repeats this choice.
		if(AppConfig.isProxyEnabled()){
			asyncHttpClient = new AsyncHttpClient(AppConfig.getClientConfig(context));
		}else{
			asyncHttpClient = new AsyncHttpClient();
		}
		// Both values are milliseconds: requests wait up to 10000 ms, and a failed one is retried
		// at most twice.
		asyncHttpClient.setTimeout(10000);
		asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);
		StringEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}
		
		asyncHttpClient.post(context, url, stringEntity, "application/json",new JsonHttpResponseHandler(){
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

			}
		});
	}
	
	/**
	 * Requests one page of recommendations starting at offset, adding offset and refreshtype to
	 * the device-info object from AppConfig. refreshType returns in arg1 of every reply message,
	 * while extra returns only in arg2 of a success message, so the handler can tell a load-more
	 * from a full refresh.
	 */
	public void loadRecommendList(final Handler handler,int offset,final int refreshType,final int extra){
		String url = AppConfig.baseUrl+"getRecommendList";
		AsyncHttpClient asyncHttpClient;
		if(AppConfig.isProxyEnabled()){
			asyncHttpClient = new AsyncHttpClient(AppConfig.getClientConfig(context));
		}else{
			asyncHttpClient = new AsyncHttpClient();
		}
		asyncHttpClient.setTimeout(10000);
		asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);
		StringEntity stringEntity = null;
		try {
			JSONObject jsonObject = AppConfig.getDeviceInfo(context);
			jsonObject.put("offset", offset);
			jsonObject.put("refreshtype", refreshType);
			// Unlike the other methods, this body names its content type and UTF-8 explicitly.
			stringEntity = new StringEntity(jsonObject.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}
		
		// message 17: list loaded, message 34: loading failed
		asyncHttpClient.post(context, url, stringEntity, "application/json",new JsonHttpResponseHandler(){
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {
            	// Only status 200 counts as a loaded list; any other success status sends message
            	// 34 with the same refreshType.
            	if(statusCode==200){
            		Message message = handler.obtainMessage();
					message.what = 17;
					// The raw JSON array is handed over unparsed; the handler reads the items from
					// it.
					message.obj = array;
					message.arg1 = refreshType;
					message.arg2 = extra;
					handler.sendMessage(message);
            	}else{
            		Message message = handler.obtainMessage();
					message.what = 34;
					message.arg1 = refreshType;
					handler.sendMessage(message);
            	}
            }
			
			// Each failure path, whether the error body parsed as an array, an object or plain
			// text, or a response callback threw, ends in the same message 34 carrying
			// refreshType, so the handler sees one kind of failure whatever the cause.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,JSONArray errorResponse){
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,org.json.JSONObject errorResponse){
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString,Throwable throwable){
				super.onFailure(statusCode, headers, responseString, throwable);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}
			
			@Override
			public void onUserException(Throwable throwable){
				super.onUserException(throwable);
				Message message = handler.obtainMessage();
				message.what = 34;
				message.arg1 = refreshType;
				handler.sendMessage(message);
			}
		});
	}
	
	/**
	 * Posts the same {"id": id} body as reportPlaytimes, but to the vote base URL plus "up".
	 * ContentAdapter calls it once per tap, and since the reply is ignored, the count shown on
	 * screen is never corrected from the server.
	 */
	public void voteUp(int id){
		String url = AppConfig.getVoteBaseUrl()+"up";
		AsyncHttpClient asyncHttpClient;
		if(AppConfig.isProxyEnabled()){
			asyncHttpClient = new AsyncHttpClient(AppConfig.getClientConfig(context));
		}else{
			asyncHttpClient = new AsyncHttpClient();
		}
		asyncHttpClient.setTimeout(10000);
		asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);
		StringEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}
		
		asyncHttpClient.post(context, url, stringEntity, "application/json",new JsonHttpResponseHandler(){
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

			}
		});
	}

	/**
	 * Same request as voteUp, sent to the vote base URL plus "down".
	 */
	public void voteDown(int id){
		String url = AppConfig.getVoteBaseUrl()+"down";
		AsyncHttpClient asyncHttpClient;
		if(AppConfig.isProxyEnabled()){
			asyncHttpClient = new AsyncHttpClient(AppConfig.getClientConfig(context));
		}else{
			asyncHttpClient = new AsyncHttpClient();
		}
		asyncHttpClient.setTimeout(10000);
		asyncHttpClient.setMaxRetriesAndTimeout(2, 10000);
		StringEntity stringEntity = null;
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("id", id);
			stringEntity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}
		
		asyncHttpClient.post(context, url, stringEntity, "application/json",new JsonHttpResponseHandler(){
			@Override  
            public void onSuccess(int statusCode, Header[] headers, JSONArray array) {

			}
		});
	}

}
