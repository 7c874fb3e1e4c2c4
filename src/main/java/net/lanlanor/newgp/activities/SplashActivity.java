/*
 * Splash screen that secures VPN permission, sets up stored identifiers and a server session, then
 * forwards to either a guide screen or the main screen. onCreate checks permission through
 * VpnPermissionHelper. With permission it calls initialize at once. Otherwise initialize runs
 * later, from onActivityResult for request 119 or from onResume when pendingPermissionCheck is
 * set. initialize binds PingService, may show a custom splash image, and writes encrypted user and
 * device ids into the "account" preferences when they are absent. It then either requests a
 * session through AppConfig.initSession or restores host and port from the stored session values.
 * Only splashHandler navigates, reacting to messages 1000, 8192 and 12288.
 */
package net.lanlanor.newgp.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.access.StartupHelper;
import net.lanlanor.newgp.access.VpnPermissionHelper;
import net.lanlanor.newgp.core.CryptoUtil;
import net.lanlanor.newgp.ping.PingService;

public class SplashActivity extends BaseActivity2 implements VpnPermissionHelper.VpnReadyListener {

	/**
	 * Delay before navigating when no session request is made: 3000 ms.
	 */
	private static long splashDelayMillis = 3000;
	
	/**
	 * Replaced in initialize by the "isFirstIn" flag for the current app version, which defaults
	 * to true. Each new version therefore reads as a first launch and goes to the guide until that
	 * key is stored; this class only reads it.
	 */
	boolean firstIn = true;
	
	private Handler splashHandler = new Handler(){
		public void handleMessage(Message msg) {
			// A session reply that arrives after the user has left this screen is dropped.
			if (isFinishing() || isDestroyed()) return;
			// Every handled code ends in goToGuide or goToMain, so the first of these messages to
			// arrive closes the splash.
			switch (msg.what) {
			case 1000:
				if (firstIn) goToGuide(); else goToMain();
				break;
			// 8192 is the only code that also starts the VPN session before navigating.
			case 8192:
				startVpnSession();
				if (firstIn) goToGuide(); else goToMain();
				break;
			case 12288:	
				if (firstIn) goToGuide(); else goToMain();
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Null until the binding connects, and set again on each connection.
	 */
	private PingService pingService = null;
    private ServiceConnection pingConnection = new ServiceConnection () {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PingService.PingBinder binder = (PingService.PingBinder) service;
            pingService = binder.getService();
            // Starts the ping work only when the service is not already running, so binding again
            // on a later launch does not restart it.
            if(!pingService.isRunning()) pingService.start();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
	
	ImageView logoView;
	TextView initTextView;
	
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
	}
	
	/**
	 * Tries an app-store intent first. If startActivity throws, for example when no store app
	 * handles the intent, it opens the fallback URL instead.
	 */
	private void openMarket(String clickUrl,String clickMarketFailUrl) {
		try {
    		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
    		marketIntent.addCategory(Intent.CATEGORY_APP_MARKET);
    		marketIntent.setData(Uri.parse(clickUrl));
    		startActivity(marketIntent);
        } catch (Exception e2) {
        	openUrl(clickMarketFailUrl);
        }
	}
	
	/**
	 * Runs once the permission flow is done. It repeats the view lookups and setupWindow from
	 * onCreate, binds the ping service first, and finishes by fetching general info on every path.
	 */
	private void initialize(){
		bindPingService();

	    initTextView = (TextView) findViewById(R.id.textview_splash_init);

	    setupWindow();

	    logoView = (ImageView) findViewById(R.id.splash_logo);
	    SharedPreferences accountPrefs = this.getSharedPreferences("account", Context.MODE_PRIVATE);
	    String showCustomSplashImgFlag = accountPrefs.getString("show_custom_splash_img", "0");
	    File splashImgFile = new File(getFilesDir()+"/splash_img.jpg");
	    boolean isSplashImgExist = splashImgFile.exists();
	    // The custom image shows only when the flag is "1" and splash_img.jpg exists. The centre
	    // layout is hidden so that only the image is visible.
	    if ("1".equals(showCustomSplashImgFlag)&&isSplashImgExist) {
		    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.splash_center_layout);
		    linearLayout.setVisibility(View.INVISIBLE);

		    // Disk and memory caching are both off, so a replaced splash_img.jpg is read fresh on
		    // each launch.
		    Glide.with(this)
	    		.load(splashImgFile)
	    		.diskCacheStrategy(DiskCacheStrategy.NONE)
	             .skipMemoryCache(true)
	    		.into(logoView);

		    // Launch Page Click Event
		    String clickUrl = this.getSharedPreferences("account", Context.MODE_PRIVATE).getString("splashclickurl", "no");
		    logoView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                // "no" is the default when no click URL is stored, so a tap does nothing. A
	                // URL starting with neither "market" nor "http" is also ignored.
	                if ("no".equals(clickUrl)) {
						return;
					} else if (clickUrl.startsWith("market")) {
						// Reads the same "splashclickurl" key again instead of reusing clickUrl,
						// along with the fallback URL used if no store can open it.
						String splashclickurl = SplashActivity.this.getSharedPreferences("account", Context.MODE_PRIVATE).getString("splashclickurl", "no");
						String splashclickmarketfailurl = SplashActivity.this.getSharedPreferences("account", Context.MODE_PRIVATE).getString("splashclickmarketfailurl", "no");
						openMarket(splashclickurl, splashclickmarketfailurl);
					} else if (clickUrl.startsWith("http")) {
						String splashclickurl = SplashActivity.this.getSharedPreferences("account", Context.MODE_PRIVATE).getString("splashclickurl", "no");
						openUrl(splashclickurl);
					}
	            }
	        });
		}

		SharedPreferences settings = getSharedPreferences("account", 0);
		SharedPreferences.Editor editor = settings.edit();
		// The key includes the app version, so the first-launch check resets per version.
		firstIn = settings.getBoolean("isFirstIn"+AppConfig.getAppVersion(this), true);
		String user_id = settings.getString("user_id", "");
		// An id is generated only when the stored one is empty. If encrypt throws, the hex literal
		// is stored instead.
		if ("".equals(user_id) || user_id == null) {
			String appUserid="BCA5A30738C577CA0503408DEB63E43BDCDCB95ABF1A693C6A9FB7C2F621AFDB65D82F1D4CDBCA7D5627";
        	try { appUserid = CryptoUtil.encrypt(AppConfig.secretKey, AppConfig.appUserId); } catch (Exception e) {}
			editor.putString("user_id", appUserid);
			// commit writes synchronously, so the id is on disk before the session steps below.
			editor.commit();
		}
		String device_id = settings.getString("device_id", ""); 
		if ("".equals(device_id) || device_id == null) {
			String device_id_value="1C4C1B6DF4F348CDFB42EACB779D64BF3509726EF9C974039BFEA81BCBDD7DAF7A0690307D5F09D778481EC71E61C5676F8A59DF697FF2A6E39C4B9269AD3E7CD948E846AD816B80BADF4EE87E848FE9";
        	try { device_id_value = CryptoUtil.encrypt(AppConfig.secretKey, AppConfig.appDeviceId); } catch (Exception e) {}
			editor.putString("device_id", device_id_value);
			editor.commit();
		}

		String sessionId = settings.getString("session_id", "");
        String sessionId2 = settings.getString("session_id2", "");

        // With no stored session and a network, the init text is shown and initSession receives
        // the handler to reply through. With no network, the screen just navigates after the
        // delay, without a session.
        if ("".equals(sessionId)) {
            boolean isNetworkAvailable = AppConfig.isNetworkAvailable(this);
            if (isNetworkAvailable){
                initTextView.setVisibility(View.VISIBLE);
                AppConfig.initSession(this, splashHandler);
            } else {
            	splashHandler.sendEmptyMessageDelayed(1000, splashDelayMillis);
            }
        } else {
        	// Defaults used if decryption throws. If only the second decrypt throws, serverHost
        	// already holds the decrypted host and only the port keeps its default.
        	String serverHost="www.baidu.com";
        	String serverPort="8091";
        	try {
                serverHost = CryptoUtil.decrypt(AppConfig.secretKey, sessionId);
                serverPort = CryptoUtil.decrypt(AppConfig.secretKey, sessionId2);
    	    } catch (Exception e) {}
        	
        	// Stored on AppConfig before startVpnSession runs on the next line.
        	AppConfig.serverHost=serverHost;
            AppConfig.serverPort=serverPort;
            
            startVpnSession();
            splashHandler.sendEmptyMessageDelayed(1000, splashDelayMillis);
            // Runs right after the delayed navigation is queued, so it starts before the screen
            // closes.
            new StartupHelper(this).runPostInit();
        }
        ServerRequests serverRequests = new ServerRequests(this);
	    serverRequests.fetchGeneralInfo();
	}
	
	/**
	 * Creates a new StartupHelper on each call; this class keeps no reference to it.
	 */
	private void startVpnSession(){
	    StartupHelper startupHelper = new StartupHelper(this);
	    startupHelper.startSession();
	}
	
	private void goToGuide(){
		Intent guideIntent = new Intent(SplashActivity.this, GuideActivity.class);
		startActivity(guideIntent);
	    // finish drops the splash from the back stack, so Back from the next screen does not
	    // return here.
	    finish(); 
	}
	private void goToMain(){
		
		Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(mainIntent);
	    finish(); 
	}
	
	/**
	 * Static so that it can be set from outside an instance. onResume runs the permission check
	 * once when it is true and then clears it.
	 */
	public static boolean pendingPermissionCheck = false;
	
	private void bindPingService(){
		// Binds only when VpnService.prepare returns null, which means VPN permission is already
		// granted. Otherwise the ping service is not started in this run.
		if (VpnService.prepare(this) == null) {
			Intent pingIntent = new Intent(this, PingService.class);
			startService(pingIntent);
			bindService(pingIntent, pingConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Setting the connection to null makes a second call a no-op. The IllegalArgumentException
	 * that unbindService throws when the service was never bound, as when bindPingService skipped
	 * binding, is swallowed.
	 */
	private void unbindPingService(){
		if (pingConnection != null) {
            try {
                unbindService(pingConnection);
            } catch (IllegalArgumentException ex) {
            	//ignore
            }
            pingConnection = null;
        }
	}

	/**
	 * 权限申请回调
	 */
	@Override
	public void onVpnReady() {
		// Called through the listener that onCreate registers on VpnPermissionHelper.
		initialize();
	}
	
	/**
	 * 申请完权限
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 119 is handled, and initialize runs whether or not permission was granted.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 119) {
			// The toast only reports the outcome; both branches continue to initialize.
			if (VpnPermissionHelper.checkGrantResult(this)){
	    		Toast.makeText(SplashActivity.this, R.string.notification_success_tip,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(SplashActivity.this, R.string.notification_fail_tip,
						Toast.LENGTH_LONG).show();
			}
			initialize();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash);
		
		// Marks the app active; onPause sets it back to false.
		AppConfig.setActive(true);
		
		initTextView = (TextView) findViewById(R.id.textview_splash_init);

	    setupWindow();

	    logoView = (ImageView) findViewById(R.id.splash_logo);
	    
	    VpnPermissionHelper authorizeVpn = new VpnPermissionHelper();
	    authorizeVpn.setListener(this);
	    
	    // With permission already held, setup starts at once. Otherwise initialize waits for the
	    // request's result.
	    if (VpnPermissionHelper.hasPermission(this)) {
	    	initialize();
		} else {
			VpnPermissionHelper.requestPermission(this);
		}
	    
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only message 1000 is removed here; handleMessage drops the session replies (8192, 12288)
		// that arrive after this screen is left.
		splashHandler.removeMessages(1000);
		unbindPingService();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		AppConfig.setActive(false);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// One-shot check: the flag is cleared whichever branch runs, so later resumes skip it.
		if(pendingPermissionCheck){
			if (VpnPermissionHelper.hasPermission(this)) {
		    	initialize();
			} else {
				VpnPermissionHelper.requestPermission(this);
			}	
			pendingPermissionCheck = false;
		}
	}

	
}
