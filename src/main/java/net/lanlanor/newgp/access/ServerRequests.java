/*
 * Sends JSON POST requests to endpoints under AppConfig.baseUrl and routes each reply to one of
 * four places: the "account" SharedPreferences, static fields on AppConfig, a caller's Handler as
 * a Message with a numeric `what` code, or the static list of account-status listeners. Every
 * fetch method builds its own AsyncHttpClient, using the proxy client config when
 * AppConfig.isProxyEnabled() is true. Each request body is JSON built from
 * AppConfig.getDeviceInfo. Replies arrive later through JsonHttpResponseHandler callbacks, so
 * callers must read results from the Handler or from preferences, never from a return value. The
 * instance field loadingDialog is shared by fetchConfig, fetchRechargeRecord and fetchSignResult,
 * while fetchBitPlanList uses the static dialog on Maintab_recharge.
 */
package net.lanlanor.newgp.access;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.core.VpnManager;
import net.lanlanor.newgp.fragments.Maintab_recharge;
import net.lanlanor.newgp.views.DialogUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is bound to one Context. The static listener list is shared by all instances, while
 * the loading dialog belongs to a single instance.
 */
public class ServerRequests {
	/**
	 * Static, so it outlives any one ServerRequests object. It is read inside the getAccountStatus
	 * reply callback and changed by addAccountStatusListener and removeAccountStatusListener.
	 */
	private static List<AccountStatusListener> statusListeners = new ArrayList<AccountStatusListener>();
	/**
	 * Used for preferences, dialogs and isContextValid checks, and passed as the first argument of
	 * every client.post call.
	 */
	private Context context;
	/**
	 * Holds only the most recent dialog this instance showed. Callbacks set it to null after
	 * dismissing, so a later callback on the same request finds null and does not dismiss twice.
	 */
	private Dialog loadingDialog = null;
	
	/**
	 * Implementations must be Fragments: the notify loop casts each listener to Fragment and calls
	 * back only those whose isAdded() is true.
	 */
	public interface AccountStatusListener {
		public void onAccountStatus(JSONObject json);
	}
	
	/**
	 * Stores the context only; no request is sent until a fetch method is called.
	 */
	public ServerRequests(Context context) {
		this.context = context;
	}
	
	/**
	 * For each of the three URLs, the value stored under version_internal, version_outer or
	 * version_center is decrypted and compared with the new value. The new value is re-encrypted
	 * and committed only when the stored one is empty or differs. For example, on first launch all
	 * three stored strings are "", so all three are written; on a later call with the same URLs,
	 * nothing is written.
	 */
	private void saveVersionInfo(String preObscureUrl, String postObscureUrl, String similarVpnUrl) {
		SharedPreferences sf = context.getSharedPreferences("account", Context.MODE_PRIVATE);
		Editor edit = sf.edit();
		
		String pre_obscure_url = sf.getString("version_internal", "");
		String post_obscure_url = sf.getString("version_outer", "");
		String similar_vpn_url = sf.getString("version_center", "");
		
		try {
			// The "" check comes first, so decrypt is never called on an empty preference. The
			// comparison needs the same AppConfig.secretKey that encrypt used.
			if("".equals(pre_obscure_url) || !CryptoUtil.decrypt(AppConfig.secretKey, pre_obscure_url).equals(preObscureUrl)) {
				edit.putString("version_internal", CryptoUtil.encrypt(AppConfig.secretKey, preObscureUrl));
				// Each commit writes everything put into this editor so far, so a key committed
				// here stays saved even if a later step throws.
				edit.commit();
			}
			if("".equals(post_obscure_url) || !CryptoUtil.decrypt(AppConfig.secretKey, post_obscure_url).equals(postObscureUrl)) {
				edit.putString("version_outer", CryptoUtil.encrypt(AppConfig.secretKey, postObscureUrl));
				edit.commit();
			}
			if("".equals(similar_vpn_url) || !CryptoUtil.decrypt(AppConfig.secretKey, similar_vpn_url).equals(similarVpnUrl)) {
				edit.putString("version_center", CryptoUtil.encrypt(AppConfig.secretKey, similarVpnUrl));
				edit.commit();
			}
		}
		catch(Exception ex) {
			// Any encrypt or decrypt exception skips the keys that come after it and is passed to
			// ErrorReporter; nothing is rethrown.
			ErrorReporter.reportError(context, 153);
		}
	}
	
	// Joins the fixed config lines and appends the given text
	public String buildConfigText(String serverConfig){
		// Appends run in the listed order, which sets the order of the directives in the result.
		// The per-server text goes last, after all the fixed lines.
		StringBuffer result=new StringBuffer();
		result.append(OpenVpnConfig.client);
		result.append(OpenVpnConfig.devTun);
		result.append(OpenVpnConfig.protoTcp);
		result.append(OpenVpnConfig.resolvRetry);
		result.append(OpenVpnConfig.noBind);
		result.append(OpenVpnConfig.persistKey);
		result.append(OpenVpnConfig.persistTun);
		result.append(OpenVpnConfig.caCertLine);
		result.append(OpenVpnConfig.nsCertType);
		result.append(OpenVpnConfig.cipher);
		result.append(OpenVpnConfig.auth);
		result.append(OpenVpnConfig.compLzo);
		result.append(OpenVpnConfig.authUserPass);
		result.append(OpenVpnConfig.verbosity);
		// serverConfig is appended verbatim; a null argument appends the four characters "null",
		// as StringBuffer does.
		result.append(serverConfig);
		return result.toString();
	}
	
	// 获取一些基本信息，比如账号有没有绑定邮件等
	public void fetchGeneralInfo() {
		// The reply fills preferences and AppConfig fields; no Handler is involved, so callers
		// only see the effects afterwards.
		String url = AppConfig.baseUrl + "getGeneral";
		AsyncHttpClient client;
		
		// The same proxy-or-plain client choice is repeated in every fetch method below.
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		// 5 s socket timeout, then up to 3 retries with 5 s between them.
		client.setTimeout(5000);
		client.setMaxRetriesAndTimeout(3, 5000);
		try {
			JSONObject parentJson = new JSONObject();
			JSONObject deviceInfoJson = AppConfig.getDeviceInfo(context);
			SharedPreferences sf = context.getSharedPreferences("account", Context.MODE_PRIVATE);
			// Unregistered users report the username "unknown" inside the device info instead of a
			// real name.
			boolean hasRegistered = sf.getBoolean("user_registered", false);
			
			if(!hasRegistered) {
				deviceInfoJson.put("username", "unknown");
			}
			
			parentJson.put("userdeviceinfo", deviceInfoJson);	
			try {
				// Stored ids are encrypted, and "unknown" marks a missing value. Only present ids
				// are decrypted and added, under nginx0, nginx0_2 and nginx1.
				String user_id = sf.getString("user_id", "unknown");
				String device_id = sf.getString("device_id", "unknown");
				String session_id = sf.getString("session_id", "unknown");
				
				if(!"unknown".equals(user_id)) {
					parentJson.put("nginx0", CryptoUtil.decrypt(AppConfig.secretKey, user_id));
				}
				if(!"unknown".equals(device_id)) {
					parentJson.put("nginx0_2", CryptoUtil.decrypt(AppConfig.secretKey, device_id));
				}
				if(!"unknown".equals(session_id)) {
					parentJson.put("nginx1", CryptoUtil.decrypt(AppConfig.secretKey, session_id));
				}
			}
			catch(Exception ex) {
				// A decrypt failure skips the ids after it, but the request is still sent with
				// whatever was already put into parentJson.
				ErrorReporter.reportError(context, 153);
			}
			
			// Sent as a UTF-8 JSON body; the device info is nested under "userdeviceinfo" rather
			// than sent at the top level.
			StringEntity entity = new StringEntity(parentJson.toString(), "application/json", "utf-8");
			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject data) {	
					try {
						// Only status 200 is processed; any other success status is dropped
						// without a message or a write.
						if(statusCode == 200) {
							// getString throws if a field is missing, which jumps to the catch at
							// the end of this callback. Writes already committed stay saved, so a
							// missing field partway leaves an earlier, partial update.
							String emailvalidate = data.getString("emailvalidate");
							String emailusername = data.getString("emailusername");
							SharedPreferences sf = context.getSharedPreferences("account", Context.MODE_PRIVATE);
							Editor edit = sf.edit();
							// Only the exact string "1" marks the email as bound; any other value
							// stores false.
							if("1".equals(emailvalidate)) {
								edit.putBoolean("bindemail", true);
							}
							else {
								edit.putBoolean("bindemail", false);
							}
							
							// "unknown" means no email username, so the stored username is kept
							// rather than overwritten.
							if(!"unknown".equals(emailusername)) {
								edit.putString("username", emailusername);
							}
							
							edit.commit();
							
							// The AppConfig fields live only in memory and are filled again on
							// each successful call; they are not persisted.
							AppConfig.shareUrl = data.getString("share_url");
							String pre_obscure_url = data.getString("pre_obscure_url");
							String post_obscure_url = data.getString("post_obscure_url");
							String similar_vpn_url = data.getString("similar_vpn_url");
							
							saveVersionInfo(pre_obscure_url, post_obscure_url, similar_vpn_url);
							
							String recommend_google_tag = data.getString("recommend_content_web_format");
							String recommend_google_address = data.getString("recommend_content_web_format_address");
							
							// parseBoolean gives true only for "true" in any letter case; anything
							// else, including "1", gives false.
							AppConfig.recommendFlag = Boolean.parseBoolean(recommend_google_tag);
							AppConfig.recommendAddress = recommend_google_address;
							String showqq = data.getString("showqq");
							String qq = data.getString("qq");
							// Each of these lines opens its own editor and commits synchronously,
							// so each value is saved on its own.
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("showqq",showqq).commit();
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("qq",qq).commit();
							String help_url = data.getString("help_url");
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("help_url",help_url).commit();
							
							// The server's "pinginterval" value is stored under a different key,
							// "serverinterval".
							String pingInterval = data.getString("pinginterval");
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("serverinterval",pingInterval).commit();
							
							String service_mail = data.getString("email");
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("servicemail",service_mail).commit();
							
							// optString with a "" default, so a missing field stores an empty
							// string instead of aborting the callback.
							String share_google_link = data.optString("score_store_address", "");
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("score_store_address", share_google_link).commit();
							
							// optString without a default also returns "" when the field is
							// absent.
							String shareGoogleProductsid = data.optString("recommend_google_sku");
							context.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("recommend_google_sku", shareGoogleProductsid).commit();
						}
					} catch (Exception e) {
						ErrorReporter.reportError(context, 153);
					}
				}
			});
		} catch (UnsupportedEncodingException | JSONException e) {
			// Reached when building the JSON or the entity fails; in that case no request is sent.
			ErrorReporter.reportError(context, 153);
		}
	}
	
	/**
	 * Shows a loading dialog before posting unless silent mode is on. The Handler receives what=3
	 * with the reply JSONArray on status 200 and what=2 on any failure; a non-200 success sends no
	 * message at all.
	 */
	public void fetchConfig(final Handler handler) {	
		if(!AppConfig.isSilentMode()) {
			loadingDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
		}
		
		String url = AppConfig.baseUrl + "getconfig3";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		// 10 s for the overall, connect and response timeouts, then 2 retries spaced 5 s apart.
		client.setTimeout(10000);
		client.setConnectTimeout(10000);
		client.setResponseTimeout(10000);
		client.setMaxRetriesAndTimeout(2, 5000);
		JSONObject personalInfo = AppConfig.getDeviceInfo(context);
		StringEntity entity = null;
		try {
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);	
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void onUserException(Throwable error) {
				super.onUserException(error);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				// Called on any array reply, before the status check, so it runs even when the
				// status is not 200.
				VpnManager.refresh(context);
				if(statusCode == 200) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Posts to getUserRechargeRecord and sends what=1 with the JSONArray on status 200, or what=2
	 * on failure or any other status. The dialog appears only when showLoading is true and silent
	 * mode is off.
	 */
	public void fetchRechargeRecord(final Handler handler, final boolean showLoading) {
		String url = AppConfig.baseUrl + "getUserRechargeRecord";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(10000);
		// 2 retries with 10 s between them, longer than the 5 s used for the status requests.
		client.setMaxRetriesAndTimeout(2, 10000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				
				// 启动加载对话框
				if(!AppConfig.isSilentMode() && showLoading)
					loadingDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
				if(statusCode == 200) {
					// 取出之前的加载对话框
					if(loadingDialog != null && AppConfig.isContextValid(context)) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = data;
					handler.sendMessage(msg);
				} else {
					// A non-200 success reply is reported like a failure, with code 2 and no
					// payload.
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onUserException(Throwable error) {
				super.onUserException(error);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * The listener list is static, so it is shared by every instance. Duplicates are skipped, and
	 * removeAccountStatusListener takes a listener out when its view goes. Each call also sends a
	 * fresh request whose reply goes to every registered listener, not only the new one.
	 */
	public void addAccountStatusListener(AccountStatusListener listener) {
		// contains() uses equals(), so adding the same listener twice stores it once but still
		// sends a new request.
		if(!statusListeners.contains(listener))
			statusListeners.add(listener);
		
		String url = AppConfig.baseUrl + "getAccountStatus";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(5000);
		// 5 s timeout and 2 retries. There is no failure override, so on error no listener is
		// called.
		client.setMaxRetriesAndTimeout(2, 5000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {		
				// Non-200 replies are ignored; the listeners hear nothing.
				if(statusCode == 200) {
					try {
						// Walks the shared static list. A Fragment that is not currently added is
						// skipped but stays registered until removeAccountStatusListener is
						// called.
						for(AccountStatusListener asl : statusListeners) {
				  			// A listener that is not a Fragment throws here, which the empty catch
				  			// below absorbs, ending delivery for the rest of the list.
				  			Fragment f = (Fragment) asl;
				  			if(f.isAdded())
				  				asl.onAccountStatus(data);
				  		}
					}
					catch(Exception ex) {
						
					}					
				}
			}
		});
	}
	
	/**
	 * Stores the server's scroll banner and FAQ texts and URLs in "account" preferences. It has no
	 * Handler and no failure callbacks, so callers see results only by reading those keys later.
	 */
	public void fetchQuestions() {
		String url = AppConfig.baseUrl + "question";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(5000);
		client.setMaxRetriesAndTimeout(2, 5000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {				
				if(statusCode == 200) {
					try {
						// 是否启用滚动提示
						boolean scroll = data.getBoolean("scroll");
						// getBoolean and getString throw on a missing or mistyped field; the catch
						// then reports it.
						String scrolltext = data.getString("scrolltext");
						
						// 怎么连接
						String connectfaq = data.getString("connectfaq");
						String connecturl = data.getString("connecturl");
						
						// 怎么付款
						String orderfaq = data.getString("orderfaq");
						String orderurl = data.getString("orderurl");
						
						// 怎么使用
						String usefaq = data.getString("usefaq");
						String useurl = data.getString("useurl");
						
						// App目前计划
						String planfaq = data.getString("planfaq");
						String planurl = data.getString("planurl");
						
						// All fields are read before the editor is opened, so a missing field
						// means none of them are written: it is all or nothing.
						SharedPreferences sf = context.getSharedPreferences("account", Context.MODE_PRIVATE);
						Editor edit = sf.edit();
						edit.putBoolean("scroll", scroll);
						edit.putString("scrolltext", scrolltext);
						
						edit.putString("connectfaq", connectfaq);
						edit.putString("connecturl", connecturl);
						
						edit.putString("orderfaq", orderfaq);
						edit.putString("orderurl", orderurl);
						
						edit.putString("usefaq", usefaq);
						edit.putString("useurl", useurl);
						
						edit.putString("planfaq", planfaq);
						edit.putString("planurl", planurl);
						
						edit.commit();
					}
					catch(Exception ex) {
						ErrorReporter.reportError(context, 153);
					}					
				}
			}
		});
	}
	
	/**
	 * Reports what=3 with the JSONArray on status 200 and what=2 on failure. No dialog is shown,
	 * and the failure overrides skip the super calls.
	 */
	public void fetchPingConfig(final Handler handler) {	
		String url = AppConfig.baseUrl + "getpingconfig";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		// The longest waits in this class: 20 s for each timeout, then 2 retries 10 s apart.
		client.setTimeout(20000);
		client.setConnectTimeout(20000);
		client.setResponseTimeout(20000);
		client.setMaxRetriesAndTimeout(2, 10000);
		JSONObject personalInfo = AppConfig.getDeviceInfo(context);
		StringEntity entity = null;
		try {
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				// Only the failure code is sent, with no payload.
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
				// As in fetchConfig, a non-200 success sends no message.
				if(statusCode == 200) {
					Message msg = handler.obtainMessage();
					msg.what = 3;
					msg.obj = data;
					handler.sendMessage(msg);
				}
			}
		});
	}
	
	/**
	 * Uses the static Maintab_recharge.visibleDialog instead of this instance's loadingDialog, so
	 * the recharge tab can reach the dialog. Reports what=17 with the JSONObject on status 200 and
	 * what=34 otherwise.
	 */
	public void fetchBitPlanList(final Handler handler) {
		String url =AppConfig.baseUrl + "getBitPlanList";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(10000);
		// Only 1 retry, 10 s after the first try.
		client.setMaxRetriesAndTimeout(1, 10000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
				super.onStart();
				
				// 启动加载对话框
				if(!AppConfig.isSilentMode() && AppConfig.isContextValid(context)) {
					// The dialog is created only when silent mode is off and the context is valid.
					Maintab_recharge.visibleDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
					// If the recharge tab is not visible, the dialog is hidden at once but keeps
					// its reference, so a later dismiss still finds it.
					if(Maintab_recharge.visibleDialog != null && !Maintab_recharge.visible)
						Maintab_recharge.visibleDialog.hide();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				
				// 取出之前的加载对话框
				if(Maintab_recharge.visibleDialog != null && AppConfig.isContextValid(context) && Maintab_recharge.instance != null && Maintab_recharge.instance.isAdded()) {
					Maintab_recharge.visibleDialog.dismiss();
					Maintab_recharge.visibleDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 34;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(Maintab_recharge.visibleDialog != null && AppConfig.isContextValid(context) && Maintab_recharge.instance != null && Maintab_recharge.instance.isAdded()) {
					Maintab_recharge.visibleDialog.dismiss();
					Maintab_recharge.visibleDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 34;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(Maintab_recharge.visibleDialog != null && AppConfig.isContextValid(context) && handler != null && Maintab_recharge.instance != null && Maintab_recharge.instance.isAdded()) {
					Maintab_recharge.visibleDialog.dismiss();
					Maintab_recharge.visibleDialog = null;
				}
				
				if(handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 34;
					handler.sendMessage(msg);
				}
				
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				// Non-200 replies fall through to what=34, the same code used for failures.
				if(statusCode == 200) {
					// 取出之前的加载对话框
					if(Maintab_recharge.visibleDialog != null && AppConfig.isContextValid(context) && Maintab_recharge.instance != null && Maintab_recharge.instance.isAdded()) {
						Maintab_recharge.visibleDialog.dismiss();
						Maintab_recharge.visibleDialog = null;
					}
					
					Message msg = handler.obtainMessage();
					msg.what = 17;
					msg.obj = data;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 34;
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onUserException(Throwable error) {
				super.onUserException(error);
				
				// 取出之前的加载对话框
				if(Maintab_recharge.visibleDialog != null && AppConfig.isContextValid(context) && Maintab_recharge.instance != null && Maintab_recharge.instance.isAdded()) {
					Maintab_recharge.visibleDialog.dismiss();
					Maintab_recharge.visibleDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 34;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Static, so it can be called from a listener's teardown without an instance. Removal uses
	 * equals() and does not cancel a reply already in flight.
	 */
	public static void removeAccountStatusListener(AccountStatusListener listener) {
		statusListeners.remove(listener);
	}
	
	// 获取账号是否有充值记录
	public void fetchHasRecharge(final Handler handler) {
		// Calls the same endpoint as fetchRechargeRecord but reduces the reply to a Boolean:
		// what=13 carries the result, and what=14 means the request failed.
		String url = AppConfig.baseUrl + "getUserRechargeRecord";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(5000);
		client.setMaxRetriesAndTimeout(2, 5000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		// No dialog is used here, so these callbacks leave loadingDialog untouched.
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				Message msg = handler.obtainMessage();
				msg.what = 14;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				// sendEmptyMessage(14) has the same effect as the obtainMessage version above.
				handler.sendEmptyMessage(14);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
				handler.sendEmptyMessage(14);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray data) {
				// Starts as false, so any status other than 200 reports false. For example, status
				// 200 with [] gives false, and status 200 with two records gives true.
				boolean hasResult = false;
				Message msg = handler.obtainMessage();
				
				msg.what = 13;
				
				if(statusCode == 200) {
					if(data.length() > 0)
						hasResult = true;
					else
						hasResult = false;
					
					// The boolean is autoboxed, so receivers find a Boolean in msg.obj.
					msg.obj = hasResult;
				} else {
					msg.obj = hasResult;
				}
				
				handler.sendMessage(msg);
			}
		});
	}
	
	// 获取账号是否有签到记录
	public void fetchSignResult(final Handler handler) {
		// Sends what=1 with the JSONObject on status 200 and what=2 on failure or any other
		// status. Its dialog is shown in onStart and closed through the shared loadingDialog
		// field.
		String url = AppConfig.baseUrl + "getSignResult";
		AsyncHttpClient client;
		
		if(AppConfig.isProxyEnabled()) {
			client = new AsyncHttpClient(AppConfig.getClientConfig(context));
		} else {
			client = new AsyncHttpClient();
		}
		
		client.setTimeout(5000);
		client.setMaxRetriesAndTimeout(2, 5000);
		StringEntity entity = null;
		try {
			JSONObject personalInfo = AppConfig.getDeviceInfo(context);
			entity = new StringEntity(personalInfo.toString(), "application/json", "utf-8");
		} catch (UnsupportedEncodingException e1) {
			ErrorReporter.reportError(context, 153);
		}
		client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);	
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject data) {
				if(statusCode == 200) {
					// 取出之前的加载对话框
					if(loadingDialog != null && AppConfig.isContextValid(context)) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					
					Message msg = handler.obtainMessage();
					msg.what = 1;
					msg.obj = data;
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage();
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
			
			@Override
			public void onUserException(Throwable error) {
				super.onUserException(error);
				
				// 取出之前的加载对话框
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onStart() {
				super.onStart();
				// Unlike the other methods, this dialog ignores silent mode, and it replaces any
				// dialog reference this instance already held.
				loadingDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
			}
		});
	}
}
