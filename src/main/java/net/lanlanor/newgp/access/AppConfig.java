/*
 * Process-wide static state and helpers: the base address every request is built on, the stored
 * session, pay and display settings filled from server replies, and checks for network, context,
 * packages and VPN state. baseUrl moves through a cycle. initSession sets it from the encrypted
 * stored value, StartupHelper.startSession can switch it to the session host, and prepareRegister
 * and updateSession put it back to a bootstrap address. initSession also copies the tunnel program
 * and then probes the base host on a new thread, answering the handler with 8192 or 12288.
 */
package net.lanlanor.newgp.access;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.core.VpnStatus;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONObject;

/**
 * The app's settings and the small helpers every screen shares.
 */
public class AppConfig {

	/** Bootstrap server address (stored encrypted as prefs user_id). */
	public static String appUserId = "http://127.0.0.1:18080/";
	/** This install's device id (stored encrypted as prefs device_id on the first start). */
	public static String appDeviceId = UUID.randomUUID().toString();
	/** Key of CryptoUtil for every stored id. */
	public static String secretKey = "net.lanlanor.newgp/ids";
	public static String packageName = "net.lanlanor.newgp";

	/** Base of every request: the bootstrap address, then the session's address. */
	public static String baseUrl = appUserId;
	/** Stored session (decrypted session_id / session_id2), set by SplashActivity. */
	public static String serverHost = null;
	public static String serverPort = null;

	/**
	 * Built once from appUserId at class load, so it does not follow later changes to baseUrl.
	 */
	public static String downloadAddress = appUserId + "download";
	public static String shareUrl = "";
	public static boolean recommendFlag = false;
	public static String recommendAddress = "";

	/** md5 hex of a tunnel program that takes the extra arguments; none here. */
	public static String tunnelSignature = "";
	public static boolean vpnStopping = false;
	public static int ssServerPort = 443;
	public static String obfsMethodMd5 = "";
	/**
	 * Cached pool: threads are created as needed and reused, for background work shared across
	 * screens.
	 */
	public static ExecutorService executor = Executors.newCachedThreadPool();

	/** Pay settings from getBitPlanList ("0" = off). */
	public static String supportAlipay = "0", supportWeixinPay = "0", supportPaypal = "0", supportUnionPay = "0",
			supportYohntlPay = "0", supportShoppingPay = "0", supportJdPay = "0", supportQqPay = "0",
			supportOtherPay = "0", supportRoyalPayAlipay = "0", supportRoyalPayWechat = "0",
			supportRoyalPayAlisdkPay = "0", supportGooglePay = "0";
	public static String paySuccessText = "", payFailedText = "", unionPayUrl = "", unionPayTitle = "",
			paypalClientId = "", noGpWeixinAppId = "", gpWeixinAppId = "", noPayMethodAlert = "", otherPayUrl = "";
	public static String unknownErrorMessage = "Unknown error";
	/** "max hint id,show flag" of the recharge tab badge. */
	public static String rechargeHint = "0,0";
	public static boolean purchaseHidden = false;
	public static boolean purchaseAvailable = true;

	/**
	 * Written only by setActive and read by isSilentMode. It is false until setActive(true) is
	 * called.
	 */
	private static boolean active = false;

	public static void setActive(boolean isActive) {
		active = isActive;
	}

	/** While the splash screen is in front, requests run without a loading dialog. */
	public static boolean isSilentMode() {
		return active;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no ConnectivityManager or no active network. Only a connected active
		// network gives true.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** A fresh body of device fields, with username/password once registered. */
	public static JSONObject getDeviceInfo(Context ctx) {
		JSONObject info = new JSONObject();
		try {
			info.put("platform", "android");
			info.put("model", Build.MODEL);
			info.put("osversion", Build.VERSION.RELEASE);
			info.put("appversion", getAppVersion(ctx));
			info.put("channel", getChannel(ctx));
			info.put("language", Locale.getDefault().toString());
			// Credentials are added only once user_registered is true. Before that the body
			// carries device fields only.
			SharedPreferences sp = ctx.getSharedPreferences("account", Context.MODE_PRIVATE);
			if (sp.getBoolean("user_registered", false)) {
				info.put("username", sp.getString("username", ""));
				info.put("password", sp.getString("password", ""));
			}
		} catch (Exception e) {
			// Any failure is logged as code 153, and the partly filled object is still returned.
			ErrorReporter.reportError(ctx, 153);
		}
		return info;
	}

	/** No proxy in this build: requests use the library's default client. */
	public static boolean isProxyEnabled() {
		return false;
	}

	/**
	 * Plain sockets on port 80 and the library's default TLS factory on 443, in a new registry on
	 * every call.
	 */
	public static SchemeRegistry getClientConfig(Context ctx) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	public static boolean isContextValid(Context ctx) {
		// For an Activity, valid means neither finishing nor destroyed. Any other non-null context
		// counts as valid.
		if (ctx instanceof Activity) {
			Activity a = (Activity) ctx;
			return !a.isFinishing() && !a.isDestroyed();
		}
		return ctx != null;
	}

	public static boolean shouldDismissLoading(Context ctx) {
		return isContextValid(ctx);
	}

	public static String getChannel(Context ctx) {
		// Fixed value whatever the context; getDeviceInfo sends it as "channel".
		return "googleplay";
	}

	/** Rating is offered once the backend named a store address (getGeneral). */
	public static boolean isScoreEnabled(Context ctx) {
		// A missing key and an empty score_store_address both mean rating is off.
		return !"".equals(ctx.getSharedPreferences("account", Context.MODE_PRIVATE).getString("score_store_address", ""));
	}

	public static String getAppVersion(Context ctx) {
		try {
			// GuideActivity keys its first-start flag by this versionName. The lookup returns
			// empty when package info cannot be found.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A new session: the base address is the bootstrap one stored in user_id. Answers 8192 (start
	 * the session, then move on) when that server is reachable, else 12288 (only move on).
	 */
	public static void initSession(final Context ctx, final Handler handler) {
		try {
			String userId = ctx.getSharedPreferences("account", Context.MODE_PRIVATE).getString("user_id", "");
			baseUrl = CryptoUtil.buildServerUrl(secretKey, userId);
		} catch (Exception e) {
			// A decoding failure is reported as 153 and answered with 12288 at once, so the tunnel
			// copy and the probe are skipped.
			ErrorReporter.reportError(ctx, 153);
			handler.sendEmptyMessage(12288);
			return;
		}
		// The tunnel copy runs on the calling thread and finishes before the probe thread starts.
		new StartupHelper(ctx).runPostInit();
		final URI uri = URI.create(baseUrl);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A URI without an explicit port reports -1, so 80 is probed. A base with ":8080"
				// probes 8080.
				int port = uri.getPort() < 0 ? 80 : uri.getPort();
				// The message is sent from this background thread and handled on the handler's own
				// looper.
				handler.sendEmptyMessage(checkServerReachable(uri.getHost(), String.valueOf(port)) ? 8192 : 12288);
			}
		}).start();
	}

	/** Creates the account (register) with the stored name, if any; answers the handler 8 / 2. */
	public static void initAccount(Context ctx, boolean showProgress, Handler handler) {
		SharedPreferences sp = ctx.getSharedPreferences("account", Context.MODE_PRIVATE);
		// A missing stored name or password is sent as an empty string.
		new AccountService(ctx).register(sp.getString("username", ""), sp.getString("password", ""), showProgress, handler);
	}

	/** Before the first register: the bootstrap address is the base until a session is given. */
	public static void prepareRegister(Context ctx) {
		baseUrl = AccountService.serverUrl;
	}

	/** After the first register was sent: nothing to undo, its reply sets the session. */
	public static void finishRegister(Context ctx) {
	}

	/** A register that failed leaves no session: the next one starts from the bootstrap address. */
	public static void updateSession(String sessionUrl, Context ctx) {
		// Both stored session keys are removed with apply, which writes in the background, and the
		// base returns to appUserId.
		ctx.getSharedPreferences("account", Context.MODE_PRIVATE).edit().remove("session_id").remove("session_id2").apply();
		baseUrl = appUserId;
	}

	public static void handleRequestFailure(Context ctx) {
		// A connected network means the server failed, so the server-error text is shown; no
		// network gives the check-network text.
		Toast.makeText(ctx, isNetworkAvailable(ctx) ? R.string.vpn_server_error : R.string.vpn_check_network,
				Toast.LENGTH_LONG).show();
	}

	/** Whether a TCP connection to ip:port opens within 3 s (blocking: call off the main thread). */
	public static boolean checkServerReachable(String ip, String port) {
		Socket socket = new Socket();
		try {
			// A non-numeric port, an unknown host or a timeout all fall into the catch and give
			// false.
			socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 3000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				// The socket is closed in every case, and an error from close is ignored.
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	public static String getVoteBaseUrl() {
		// Plain concatenation, so baseUrl has to end with '/' for the path to be well formed.
		return baseUrl + "vote/";
	}

	public static boolean isAppInstalled(Context ctx, String pkg) {
		try {
			ctx.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isVpnRunning() {
		// Only LEVEL_CONNECTED counts; connecting and every other level give false.
		return VpnStatus.getConnectionLevel() == VpnStatus.ConnectionLevel.LEVEL_CONNECTED;
	}

	/** The switch is done once the VPN that ran under the old account is down. */
	public static boolean isAccountSwitched(Context ctx) {
		return !isVpnRunning();
	}
}
