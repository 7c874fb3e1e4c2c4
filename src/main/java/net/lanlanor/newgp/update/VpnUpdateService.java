/*
 * Downloads an update package from the URL in the start intent's apk_path extra to a fixed file on
 * external storage, and shows progress in notification 0. onStartCommand resolves the target file,
 * creates a notification channel on Android O and later, posts a 0% notification and starts
 * DownloadRunnable on a new thread. That thread resets the progress counters and runs download. It
 * then posts message 0 on success or 1 on failure to the handler. On the main thread, the handler
 * replaces the notification with one that opens the downloaded file, or with one that reports
 * failure.
 */
package net.lanlanor.newgp.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.activities.MainActivity;

public class VpnUpdateService extends Service {

	/**
	 * apkDir and apkFile stay null when external storage is not mounted.
	 */
	private String apkPath = null;
	private File apkDir = null;
	private File apkFile = null;

	private NotificationManager notificationManager = null;
	private Notification notification = null;
	private Intent mainIntent = null;
	private PendingIntent contentIntent = null;

	/**
	 * Progress counters shared between download and DownloadRunnable; resumeOffset, when positive,
	 * adds a Range request header.
	 */
	int lastNotifiedPercent = 0;
	int resumeOffset = 0;
	long bytesDownloaded = 0;
	int totalBytes = 0;

	/**
	 * Constructed without a Looper, so it binds to the thread creating the service; results from
	 * the download thread are turned into notifications there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				// Message 0 means success: a file Uri with the package-archive MIME type, so
				// tapping the notification opens the download in an installer.
				Uri uri = Uri.fromFile(apkFile);

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				contentIntent = PendingIntent
						.getActivity(VpnUpdateService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
							

				notification = new Notification.Builder(VpnUpdateService.this)
						.setAutoCancel(true)
						.setContentTitle("VPNFree")
						.setContentText(
								getResources().getText(
										R.string.vpn_update_success))
						.setTicker(
								getResources().getText(
										R.string.vpn_update_begin))
						.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.ic_dialog_alert)
						.setWhen(System.currentTimeMillis()).build();
				notificationManager.notify(0, notification);
				// Only success stops the service here; after a failure the service keeps running.
				stopSelf();
				break;
			case 1:

				// contentIntent still holds the MainActivity intent from onStartCommand at this
				// point.
				notification = new Notification.Builder(VpnUpdateService.this)
						.setAutoCancel(true)
						.setContentTitle("VPNFree")
						.setContentText(
								getResources().getText(
										R.string.vpn_update_failed))
						.setTicker(
								getResources().getText(
										R.string.vpn_update_begin))
						.setContentIntent(contentIntent)
						.setSmallIcon(R.drawable.ic_dialog_alert)
						.setWhen(System.currentTimeMillis()).build();
				notificationManager.notify(0, notification);

				break;
			default:
				// Any other what value only stops the service.
				stopSelf();
				break;
			}
		}

	};

	public long download(String address, File outFile) throws IOException {
		URL url = null;
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		FileOutputStream fileout = null;

		try {
			url = new URL(address);

			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("User-Agent", "PacificHttpClient");
			// Asks the server for bytes from resumeOffset onward; DownloadRunnable always sets
			// resumeOffset to 0, so a full download is requested.
			if (resumeOffset > 0) {
				urlConnection.setRequestProperty("RANGE", "bytes="
						+ resumeOffset + "-");
			}
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(30000);
			// getContentLength returns -1 when the server sends no length; this value is the
			// divisor in the percent math below.
			totalBytes = urlConnection.getContentLength();

			// A 404 is reported with code 153 but the method carries on; getInputStream then
			// throws, and DownloadRunnable turns that into failure message 1.
			if (urlConnection.getResponseCode() == 404) {
				ErrorReporter.reportError(this, 153);
			}

			inputStream = urlConnection.getInputStream();
			// false means the file is truncated and written from the start, not appended.
			fileout = new FileOutputStream(outFile, false);

			int byteCount = 0;
			byte[] buffer = new byte[4096];

			while ((byteCount = inputStream.read(buffer)) > 0) {
				fileout.write(buffer, 0, byteCount);
				bytesDownloaded += byteCount;
				// One below the true percent: with totalBytes = 1000 and 505 bytes read, 50500 /
				// 1000 - 1 = 49.
				int localPercent = (int) ((bytesDownloaded * 100) / totalBytes) - 1;
				// Fires on the first chunk and whenever localPercent passes the counter, which
				// advances by one per notification; if a chunk jumps the download from 10% to 40%,
				// the bar moves only to 11 and later chunks catch it up one step each.
				if (lastNotifiedPercent == 0 || localPercent > lastNotifiedPercent) {
					lastNotifiedPercent++;

					notification = new Notification.Builder(
							VpnUpdateService.this)
							.setAutoCancel(true)
							.setContentTitle(
									getResources().getText(
											R.string.vpn_updating))
							.setContentText(
									(int) (bytesDownloaded * 100 / totalBytes)
											+ "%")
							.setTicker(
									getResources().getText(
											R.string.vpn_update_begin))
							.setContentIntent(contentIntent)
							.setSmallIcon(R.drawable.ic_dialog_alert)
							.setWhen(System.currentTimeMillis()).build();
					// The custom layout replaces the builder's content view and shows the title,
					// the text percent and a 0 to 100 bar at lastNotifiedPercent.
					notification.contentView = new RemoteViews(getPackageName(),
							R.layout.notification_item);
					notification.contentView.setTextViewText(
							R.id.notificationTitle,
							getResources().getText(R.string.vpn_updating));
					notification.contentView.setTextViewText(
							R.id.notificationPercent,
							(int) (bytesDownloaded * 100 / totalBytes) + "%");
					notification.contentView.setProgressBar(
							R.id.notificationProgress, 100,
							lastNotifiedPercent, false);
					notificationManager.notify(0, notification);


				}
			}
		} finally {
			// Closed in finally so the connection and file are released even when reading throws;
			// the exception still reaches the caller.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (inputStream != null) {
				inputStream.close();
			}
			if (fileout != null) {
				fileout.close();
			}
		}
		// DownloadRunnable resets bytesDownloaded to 0 before the call, so this equals the bytes
		// written by this call.
		return bytesDownloaded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// apk_path holds the download URL that is later passed to download as the address.
		apkPath = intent.getStringExtra("apk_path");
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			String basePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String vpnPath = basePath + "/vpnfree";
			String apkFilePath = vpnPath + "/vpnfree.apk";
			apkDir = new File(vpnPath);
			apkFile = new File(apkFilePath);
		}

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Notification channels exist only from Android O; this one is created with low
		// importance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "update_id";
            String name = "通知";
            String description = "通知内容";
		int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);

            notificationManager.createNotificationChannel(mChannel);
        }
		
		mainIntent = new Intent(this, MainActivity.class);
		
		// Until a download succeeds, tapping the notification opens MainActivity.
		contentIntent = PendingIntent.getActivity(this, 0, mainIntent,
				PendingIntent.FLAG_IMMUTABLE);
		notification = new Notification.Builder(VpnUpdateService.this)
				.setAutoCancel(true)
				.setContentTitle("VPNFree")
				.setContentText("0%")
				.setTicker(
						getResources().getText(R.string.vpn_update_begin))
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_dialog_alert)
				.setWhen(System.currentTimeMillis()).build();
		notificationManager.notify(0, notification);

		// Network and file I/O run off the main thread, and results return through handler.
		new Thread(new DownloadRunnable()).start();
		// A restart after the system kills the service gets this intent again, with its apk_path.
		return START_REDELIVER_INTENT;

	}

	class DownloadRunnable implements Runnable {
		/**
		 * Obtained when the runnable is built and sent at most once; a zero-byte download sends
		 * nothing, so the last progress notification stays and the service keeps running.
		 */
		Message message = handler.obtainMessage();

		public void run() {
			message.what = 0;
			try {
				// The directory must exist before download opens the file for writing.
				if (!apkDir.exists()) {
					apkDir.mkdirs();
				}
				if (!apkFile.exists()) {
					apkFile.createNewFile();
				}
				// Counters are reset before each download so progress starts from zero.
				lastNotifiedPercent = 0;
				resumeOffset = 0;
				bytesDownloaded = 0;
				totalBytes = 0;
				long size = download(apkPath, apkFile);
				if (size > 0) {
					handler.sendMessage(message);
				}
			} catch (Exception e) {
				// Any exception, including a null apkDir, a 404 or a read timeout, becomes failure
				// message 1.
				message.what = 1;
				handler.sendMessage(message);
			}
		}

	}

}
