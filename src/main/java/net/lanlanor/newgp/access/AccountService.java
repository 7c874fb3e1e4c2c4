/*
 * Sends account requests to a server as JSON POSTs over an async HTTP client: registration, email
 * binding, password change, password recovery, email-status lookup, and saving an email address
 * after a failed registration. The public methods check the network where needed and then delegate
 * to private senders. Each sender builds a client, posts the body, and reacts in a
 * JsonHttpResponseHandler by showing dialogs, writing the "account" SharedPreferences and, for
 * registration, sending Handler messages. All requests share the single progressDialog field:
 * onStart sets it, and the success and failure callbacks dismiss it and null it out. Registration
 * picks its endpoint from serverUrl on the first run and from AppConfig.baseUrl once a session has
 * been stored.
 */
package net.lanlanor.newgp.access;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.activities.VpnRegisterFailedActivity;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.views.DialogUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per Context. Its request methods only queue work, and results arrive later through
 * the handler callbacks.
 */
public class AccountService {

	/**
	 * Overwritten by sendRegister on a first registration with a URL built from the stored
	 * user_id. If building that URL throws, whatever value was here before is used.
	 */
	public static String serverUrl = "http://127.0.0.1";

	/**
	 * Used for preferences, dialogs, string resources and starting activities, and passed to
	 * client.post.
	 */
	private Context context = null;
	@SuppressWarnings("unused")
	private boolean busy = false;
	@SuppressWarnings("unused")
	private int retryCount = 0;
	/**
	 * The dialog currently on screen, shared by every request. Both loading dialogs and hint
	 * dialogs are stored here, so the callbacks of a later request may dismiss a hint left by an
	 * earlier one.
	 */
	private Dialog progressDialog = null;

	public AccountService(Context ctx) {
		context = ctx;
	}

	// send bindemail
	private void sendBindEmail(final String username, final String email) {
		String url;
		// The endpoint name is joined to baseUrl with no separator, so baseUrl must already end
		// with one.
		url = AppConfig.baseUrl + "bindemail";
		try {

			AsyncHttpClient client;
			// Uses the proxy-aware client configuration only when AppConfig reports that a proxy
			// is enabled. Every other request in this class repeats this choice.
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			// Socket and connect timeout of 20 s. The next call allows up to 3 retries with a 10 s
			// pause between attempts.
			client.setTimeout(20 * 1000);
			client.setMaxRetriesAndTimeout(3, 10 * 1000);

			JSONObject reqdata = new JSONObject();
			reqdata.put("username", username);
			reqdata.put("email", email);

			// The entity is tagged application/json and encoded as UTF-8. This constructor can
			// throw UnsupportedEncodingException, which is caught at the bottom of the method.
			StringEntity entity = new StringEntity(reqdata.toString(), "application/json", "utf-8");
			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				// All three onFailure overloads and onUserException show the error hint only if a
				// loading dialog is still open, so a second failure callback shows no second hint.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_bindmail_error);
					}
				}

				@Override
				public void onStart() {
					super.onStart();
					// Runs before the request is sent. It stores the loading dialog so that later
					// callbacks can find it and dismiss it.
					progressDialog = DialogUtils.showLoading(context,
							R.string.vpn_account_bindmail_binding);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// Status codes other than 200 end here with no dialog shown.
					if (statusCode == 200) {
						try {
							// getBoolean throws JSONException if "result" is missing. That case is
							// reported and no hint is shown.
							if (response.getBoolean("result")) {
								DialogUtils.showHint(context,
										R.string.vpn_hint,
										R.string.vpn_account_bindmail_done);
								// The email is saved locally only after the server confirms the
								// binding.
								SharedPreferences sp = context.getSharedPreferences("account",
										context.MODE_PRIVATE);
								SharedPreferences.Editor spe = sp.edit();
								spe.putString("emailaddress", email);
								spe.commit();
							} else {
								String error_message = response.getString("errormessage");
								DialogUtils.showHintText(context,
										R.string.vpn_hint, error_message);
							}
						} catch (JSONException e) {
							ErrorReporter.reportError(context, 153);
						}
					}
				}
			});

		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}

	}

	// send register
	private void sendRegister(final String username, final String password, final boolean showProgress, final Handler mHandler) {
		// Set to true only when no session is stored and building the server URL succeeds. It
		// decides whether prepareRegister and finishRegister run.
		boolean isFirst = false;
		String url;

		SharedPreferences sp = context.getSharedPreferences("account", context.MODE_PRIVATE);
		final SharedPreferences.Editor se = sp.edit();
		// An empty session_id means no registration response has been stored yet, so the first-run
		// URL is used.
		String session_id = sp.getString("session_id", "");
		if ("".equals(session_id)) {
			// the first time
			try {
				String user_id = sp.getString("user_id", "");
				serverUrl = CryptoUtil.buildServerUrl(AppConfig.secretKey, user_id);
				isFirst = true;
			} catch (Exception e) {
				ErrorReporter.reportError(context, 153);
			}
			// This line still runs when building the URL failed in the catch block above, and then
			// uses the old serverUrl.
			url = serverUrl + "register";
		} else {
			// >= second
			url = AppConfig.baseUrl + "register";
		}

		try {

			AsyncHttpClient client;
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			client.setTimeout(20 * 1000);
			client.setMaxRetriesAndTimeout(3, 10 * 1000);

			// The device info object is sent along with the credentials.
			JSONObject userDeviceInfo = AppConfig.getDeviceInfo(context);

			JSONObject reqdata = new JSONObject();
			reqdata.put("userdeviceinfo", userDeviceInfo);
			reqdata.put("username", username);
			reqdata.put("password", password);

			StringEntity entity = new StringEntity(reqdata.toString(), "application/json", "utf-8");
			// Runs before the request is queued.
			if (isFirst)
				AppConfig.prepareRegister(context);

			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					super.onStart();
					// When showProgress is false, no dialog is stored. The failure callbacks below
					// then show no hint, and only the Handler learns of the failure.
					if (showProgress)
						progressDialog = DialogUtils.showLoading(context, R.string.vpn_loading);
				}

								@Override
								public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
									// The outer try turns any missing "result" or "error_message"
									// key into a report plus a what=2 message.
									try {
										if (statusCode == 200) {
											try {
												// session_url is stored encrypted under session_id,
												// which sends later register calls down the baseUrl
												// branch. baseUrl itself is set to the plain value
												// read from the response.
												String session_url = response.getString("session_url");
												session_url = CryptoUtil.encrypt(AppConfig.secretKey, session_url);
												se.putString("session_id", session_url);
												se.commit();
												AppConfig.baseUrl = response.getString("session_url");
												
												// The file server port is stored encrypted under
												// session_id2. If either key is missing, the catch
												// below reports it, but result processing still
												// continues.
												String port = response.getString("fileserver_port");
												port = CryptoUtil.encrypt(AppConfig.secretKey, port);
												se.putString("session_id2", port).apply();
											} catch (Exception e) {
												ErrorReporter.reportError(context, 153);
											}
		
											// On success, the credentials saved are the username
											// and password returned by the server, not the ones
											// that were sent.
											if (response.getBoolean("result")) {
												try {
													String username = response.getString("username");
													String password = response.getString("password");
													SharedPreferences sp = context.getSharedPreferences("account", context.MODE_PRIVATE);
													SharedPreferences.Editor se = sp.edit();
													se.putBoolean("user_registered", true);
													se.putString("username", username);
													se.putString("password", password);
													se.commit();
												} catch (JSONException e) {
												}
												try {
													// The optional "message" is shown as a hint. If it
													// is absent, nothing is shown.
													String message = response.getString("message");
													DialogUtils.showHintText(context, R.string.vpn_hint, message);
												} catch (JSONException e) {
												}
												// what=8 is sent only on this success path. Every
												// failure path in this method sends what=2.
												if (mHandler != null) {
													Message msg = mHandler.obtainMessage();
													msg.what = 8;
													mHandler.sendMessage(msg);
												}
											} else {
												if (mHandler != null) {
													Message msg = mHandler.obtainMessage();
													msg.what = 2;
													mHandler.sendMessage(msg);
												}
												// An error_message of "failed" shows
												// error_message_detail in a hint. Any other value
												// opens VpnRegisterFailedActivity with that message
												// as an extra.
												String errorMessage = response.getString("error_message");
												if (errorMessage != null) {
													if ("failed".equals(errorMessage)) {
														errorMessage = response.getString("error_message_detail");
														DialogUtils.showHintText(context, R.string.vpn_hint, errorMessage);
													} else {
														Intent intent = new Intent(context, VpnRegisterFailedActivity.class);
														intent.putExtra("error_message", errorMessage);
														context.startActivity(intent);
													}
												}
											}
										} else {
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage();
												msg.what = 2;
												mHandler.sendMessage(msg);
											}
										}
									} catch (JSONException e) {
										ErrorReporter.reportError(context, 153);
										if (mHandler != null) {
											Message msg = mHandler.obtainMessage();
											msg.what = 2;
											mHandler.sendMessage(msg);
										}
									}

							
									// Runs after every success-path branch, including the
									// JSONException catch, so the loading dialog is always closed
									// here.
									if (progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
								}

				// Each failure overload sends what=2 and calls AppConfig.updateSession with null.
				// It shows the server error hint only when a loading dialog was open.
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					AppConfig.updateSession(null, context);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					AppConfig.updateSession(null, context);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					AppConfig.updateSession(null, context);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage();
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					AppConfig.updateSession(null, context);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}
			});
			// post only queues the request, so finishRegister runs right after queuing and before
			// any response arrives.
			if (isFirst)
				AppConfig.finishRegister(context);
		} catch (UnsupportedEncodingException e) {
			// These errors happen while building the request, before anything is sent. The Handler
			// still receives what=2, so callers see one outcome either way.
			ErrorReporter.reportError(context, 153);
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 2;
				mHandler.sendMessage(msg);
			}
		}

	}
	
	// send request for change password
	private void sendUpdatePassword(final String username, final String password) {
		String url;
		url = AppConfig.baseUrl + "updatepassword";
		try {

			AsyncHttpClient client;
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			// Password updates use shorter limits than binding and registration: a 5 s timeout and
			// 3 retries 5 s apart.
			client.setTimeout(5 * 1000);
			client.setMaxRetriesAndTimeout(3, 5 * 1000);

			JSONObject reqdata = new JSONObject();
			reqdata.put("username", username);
			reqdata.put("password", password);

			StringEntity entity = new StringEntity(reqdata.toString(), "application/json", "utf-8");
			// The failure callbacks follow the same pattern as sendBindEmail but show the generic
			// server error hint.
			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString,
						Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint,
								R.string.vpn_server_error);
					}
				}

				@Override
				public void onStart() {
					super.onStart();
					progressDialog = DialogUtils.showLoading(context,
							R.string.vpn_account_change_password_doing);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					try {
						if (statusCode == 200) {
							// The stored credentials are replaced only when the server confirms.
							// If result is false, or the status is not 200, nothing is shown.
							if (response.getBoolean("result")) {
								// The hint is stored as progressDialog, so the next request's
								// callbacks can dismiss it.
								progressDialog = DialogUtils.showHint(context,
										R.string.vpn_account_change_hint,
										R.string.vpn_account_change_password_done);
								SharedPreferences sp = context.getSharedPreferences("account",
										context.MODE_PRIVATE);
								SharedPreferences.Editor sp_editor = sp.edit();
								sp_editor.putString("username", username);
								sp_editor.putString("password", password);
								sp_editor.commit();
							}
						}
					} catch (JSONException e) {
						ErrorReporter.reportError(context, 153);
					}

				}
			});

		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}

	}

	// request password
	private void requestPassword(String emailaddress) {
		String url;
		url = AppConfig.baseUrl + "getPassword";
		try {

			AsyncHttpClient client;
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			client.setTimeout(5 * 1000);
			client.setMaxRetriesAndTimeout(3, 5 * 1000);

			JSONObject requestData = new JSONObject();
			requestData.put("emailaddress", emailaddress);

			// Unlike the other requests, this entity uses the single-argument constructor, so it
			// gets HttpClient's default charset. The JSON content type comes only from the post
			// argument.
			StringEntity entity = new StringEntity(requestData.toString());
			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				// The done hint is shown for any success callback, whatever the status code or
				// body.
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_account_find_done);
				}

				// Only the JSONObject form of onFailure is overridden here. Failures that arrive
				// as an array or a plain string show no hint.
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_server_error);
				}
			});

		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}

	}

	// get email bind status
	public JSONObject loadEmailStatus(final Context ctx, final TextView tvEmailStatus) {

		// Fetches account status using the same device info used for registration.
		String url = AppConfig.baseUrl + "getGeneral";

		try {

			AsyncHttpClient client;
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			client.setTimeout(5 * 1000);
			client.setMaxRetriesAndTimeout(3, 5 * 1000);

			JSONObject passData = AppConfig.getDeviceInfo(context);
			SharedPreferences sp = context.getSharedPreferences("account", context.MODE_PRIVATE);
			// An unregistered device sends "unknown" in place of the username inside the device
			// info.
			if (!sp.getBoolean("user_registered", false)) {
				passData.put("username", "unknown");
			}

			JSONObject reqdata = new JSONObject();
			reqdata.put("userdeviceinfo", passData);

			StringEntity entity = new StringEntity(reqdata.toString(), "application/json", "utf-8");

			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					try {
						if (statusCode == 200) {

							// getString throws if either key is missing. The catch below reports
							// it, and the TextView stays hidden.
							String emailvalidate = response.getString("emailvalidate");
							String emailusername = response.getString("emailusername");

							SharedPreferences sp = context.getSharedPreferences("account", context.MODE_PRIVATE);
							SharedPreferences.Editor se = sp.edit();

							// Only the exact string "1" counts as bound. Any other value, for
							// example "0" or "", marks the email as unbound and shows it in red.
							if ("1".equals(emailvalidate)) {
								se.putBoolean("bindemail", true);
								tvEmailStatus.setText(R.string.vpn_acc_security_email_bound);
								tvEmailStatus.setTextColor(ctx.getResources().getColor(R.color.darkgray));
							} else {
								se.putBoolean("bindemail", false);
								tvEmailStatus.setText(R.string.vpn_acc_security_email_unbound);
								tvEmailStatus.setTextColor(ctx.getResources().getColor(R.color.red));
							}
							// The server's username replaces the stored one unless it is
							// "unknown", the same value sent for unregistered devices.
							if (!"unknown".equals(emailusername))
								se.putString("username", emailusername);
							se.commit();
							// The status view becomes visible only after both preferences and text
							// have been updated.
							tvEmailStatus.setVisibility(View.VISIBLE);
						}

					} catch (Exception e) {
						ErrorReporter.reportError(context, 153);
					}
				}
			});

		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}
		// Always returns null. The result is delivered through tvEmailStatus and the "bindemail"
		// preference.
		return null;
	}

	// bind email
	public void bindEmail(String email) {
		// Binding needs a prior registration, because the username sent comes from preferences and
		// not from the caller.
		SharedPreferences sp = context.getSharedPreferences("account", context.MODE_PRIVATE);
		boolean hasRegistered = sp.getBoolean("user_registered", false);
		if (!AppConfig.isNetworkAvailable(context)) {
			// Any dialog already open is closed first, so the network hint replaces it as the
			// tracked dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = DialogUtils.showHint(context,
					R.string.vpn_hint, R.string.vpn_check_network);
		} else if (hasRegistered) {
			String username = sp.getString("username", null);
			sendBindEmail(username, email);
		} else {
			// This hint is stored in progressDialog, so the next request's callbacks will dismiss
			// it.
			progressDialog = DialogUtils.showHint(context, R.string.vpn_hint,
					R.string.vpn_register_first);
		}
	}

	// request to change password
	public void changePassword(String username, String userpasswd) {
		// The same network check as bindEmail, with no registration check. The caller supplies the
		// username.
		if (!AppConfig.isNetworkAvailable(context)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = DialogUtils.showHint(context,
					R.string.vpn_hint, R.string.vpn_check_network);
		} else {
			sendUpdatePassword(username, userpasswd);
		}
	}

	// register
	public void register(String username, String userpasswd, boolean showProgress, Handler mHandler) {

		// Without a network, only a hint is shown. The Handler gets no message in this case.
		if (!AppConfig.isNetworkAvailable(context)) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = DialogUtils.showHint(context,
					R.string.vpn_hint, R.string.vpn_check_network);
		} else {
			sendRegister(username, userpasswd, showProgress, mHandler);
		}
	}

	// request password; the done hint shows once the server has answered
	public void findPassword(String emailaddress) {
		// No network check is done here, unlike the other public requests.
		requestPassword(emailaddress);
	}

	// save the email address given after a failed registration
	public void saveFailedRegisterMail(String user_defined_registration_email_address) {
		// No network check is done here. The request is sent directly with 5 s limits, and the
		// loading dialog is opened from onStart.
		String url = AppConfig.baseUrl + "saveRegisterFailedMail";
		try {

			AsyncHttpClient client;
			if (AppConfig.isProxyEnabled()) {
				client = new AsyncHttpClient(AppConfig.getClientConfig(context));
			} else {
				client = new AsyncHttpClient();
			}

			client.setTimeout(5 * 1000);
			client.setMaxRetriesAndTimeout(3, 5 * 1000);
			
			JSONObject requestData = new JSONObject();
			requestData.put("emailaddress", user_defined_registration_email_address);
			
			// The same single-argument entity as requestPassword, so it uses the default charset.
			StringEntity entity = new StringEntity(requestData.toString());
			client.post(context, url, entity, "application/json", new JsonHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onUserException(Throwable throwable) {
					super.onUserException(throwable);
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
						DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
					}
				}

				@Override
				public void onStart() {
					super.onStart();
					progressDialog = DialogUtils.showLoading(context, R.string.vpn_register_email_doing);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					try {
						if (statusCode == 200) {
							if (response.getBoolean("result")) {
								// A false result shows the same failed hint as the failure
								// callbacks, while a status other than 200 shows nothing.
								progressDialog = DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_do);
							} else {
								progressDialog = DialogUtils.showHint(context, R.string.vpn_hint, R.string.vpn_register_email_failed);
							}
						}
					} catch (JSONException e) {
						ErrorReporter.reportError(context, 153);
					}
				}

			});

		} catch (UnsupportedEncodingException e) {
			ErrorReporter.reportError(context, 153);
		} catch (JSONException e) {
			ErrorReporter.reportError(context, 153);
		}

	}

}
