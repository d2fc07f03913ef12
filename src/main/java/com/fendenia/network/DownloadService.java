/*
 * Runs a bound service that downloads an update APK from the URL saved under the "packageUrl"
 * preference. It shows progress in a custom notification and, once the download ends, installs the
 * file only if it carries this app's package name and signing certificates. A client binds, gets
 * DownloadBinder and calls start(). That sets up the notification and starts a worker thread
 * running mDownloadRunnable. The worker posts progress, install and failure messages to
 * DownloadHandler, so all notification, toast and install work is done there. The binder and the
 * worker share mDownloadCanceled, mDownloadProgress and mLastRate.
 */
package com.fendenia.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.fendenia.nurse.MainActivity;
import com.fendenia.nurse.R;
import com.fendenia.utils.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 功能描述：提供apk的在线下载服务
 */
public class DownloadService extends Service{
	/**
	 * The download loop and installPackage both build the path from this name, so they always
	 * refer to the same file.
	 */
	private static final String mSaveFileName = "ttpeihu_Update.apk";
	/**
	 * Every notify and cancel uses this one id, so each update replaces the same notification
	 * entry.
	 */
	private static final int NOTIFY_ID = 0;
	
	public static final int DOWNLOAD_START = 10;	//开始下载
	public static final int DOWNLOAD_SUCCESS = 11;	//下载成功
	public static final int DOWNLOAD_CANCEL = 12;	//取消下载
	public static final int DOWNLOAD_PROGRESS = 13;	//下载进度
	public static final int DOWNLOAD_INSTALL = 14;
	public static final int DOWNLOAD_FAIL = 15;	//下载失败
	/**
	 * Sets the top of the progress scale: a rate below it updates the bar, while reaching it
	 * switches the notification to its completed form.
	 */
	public static final int PROGRESS_VALUE = 100;
	public static final int TIMER_TIMEOUT = 1000;
	
	Notification mNotification;
	private int mDownloadProgress = 0;
	private NotificationManager mNotificationManager = null;
	private boolean mDownloadCanceled = false;
	private DownloadBinder mBinder = null;
	private Context mServiceContext = this;
	/**
	 * The handler is created when the service object is constructed, so worker-thread messages are
	 * handled on that thread's looper rather than on the download thread.
	 */
	private Handler mServiceHandler = new DownloadHandler(this);
	private Thread downLoadThread = null;
	private int mLastRate = 0;

	/**
	 * Holds the service only weakly, so queued messages do not keep it alive; once it is
	 * collected, messages are silently dropped.
	 */
	public static class DownloadHandler extends Handler {
		private WeakReference<Service> mService;
		public DownloadHandler(Service service) {
			mService = new WeakReference<Service>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DownloadService service = (DownloadService)mService.get();
			if (service != null) {
				service.handleMessage(msg);
			}	
		}
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		//下载取消
		case DOWNLOAD_CANCEL:
			mNotificationManager.cancel(NOTIFY_ID);
			break;
		//下载进度
		case DOWNLOAD_PROGRESS:
			int rate = msg.arg1;
			// Example: a rate of 42 shows "42%" on the bar, while 100 turns the notification into
			// a tap-to-dismiss entry that opens MainActivity with extra "completed"="yes" and
			// stops the service.
			if (rate < PROGRESS_VALUE) {
				RemoteViews contentview = mNotification.contentView;
				contentview.setTextViewText(R.id.tv_progress, rate + "%");
				contentview.setProgressBar(R.id.progressbar, PROGRESS_VALUE, rate, false);
			} else {
			    mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotification.contentView=null;
				Intent intent = new Intent(mServiceContext, MainActivity.class);
				intent.putExtra("completed", "yes");
		        //PendingIntent的使用，就好像你将要执行一个Intent对象，你可以指定是执行一个Activity，还是执行一条广播，还是执行启动一个Service。
		        PendingIntent contentIntent = PendingIntent.getActivity(mServiceContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
				//这里更改的是点击notification之后
				mNotification.setLatestEventInfo(mServiceContext, "下载完成", "文件已下载完毕", contentIntent);
				stopSelf();
			}
			mNotificationManager.notify(NOTIFY_ID, mNotification);
			break;
		//下载完成，安装
		case DOWNLOAD_INSTALL:
            mNotificationManager.cancel(NOTIFY_ID);
            installPackage();
            break;
		//下载失败
		case DOWNLOAD_FAIL:
			// Sets the flag so that DownloadBinder.isCanceled() reports true after a failed
			// download.
			mDownloadCanceled = true;
			mNotificationManager.cancel(NOTIFY_ID);
			Toast.makeText(mServiceContext, "下载失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Does nothing and sends no message when the stored URL is not an HTTP URL or the package path
	 * is null, so the notification stays as it was.
	 */
	private Runnable mDownloadRunnable = new Runnable() {
		
		@Override
		public void run() {
			try{
				String urlVal = CommonUtils.getPreferenceString("packageUrl", null);
				
				if (HttpCommon.isHttpUrl(urlVal)){
					URL myURL = new URL(urlVal);
					HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
					conn.connect();
					int totalLength = conn.getContentLength();
					InputStream is = conn.getInputStream();
					int numread;
					String packagePath = CommonUtils.getAbsolutePackagePath();
					if (packagePath != null) {
						File appPackage = new File(packagePath + File.separator + 
								mSaveFileName);	
						FileOutputStream packageOutStream = new FileOutputStream(appPackage);
						int offset = 0;
						byte[] buf = new byte[1024];
						while (true) {
							numread = is.read(buf);
							offset += numread;
							// Worked example: 51,200 bytes read of 1,024,000 total gives 5. When the
							// server sends no length (totalLength is -1) or a length of 0, the
							// progress stays at 0.
							mDownloadProgress = totalLength > 0 ? (int)((float)offset / totalLength * PROGRESS_VALUE) : 0;
							Message msg = mServiceHandler.obtainMessage();
							msg.what = DOWNLOAD_PROGRESS;
							msg.arg1 = mDownloadProgress;
							// Only posts when progress has grown by at least one point since the
							// last post. With mLastRate at 5, a computed 5 is skipped and 6 is
							// sent, which caps updates at about a hundred.
							if (mDownloadProgress >= (mLastRate + 1)) {
								mServiceHandler.sendMessage(msg);
								mLastRate = mDownloadProgress;
							}
							// A read of zero or fewer bytes is treated as the end of the stream.
							// It requests installation and sets the flag so the binder reports the
							// run as finished.
							if(numread <= 0){
								//下载完成，通知安装
								mServiceHandler.sendEmptyMessage(DownloadService.DOWNLOAD_INSTALL);
								mDownloadCanceled = true;
								break;
							}
							packageOutStream.write(buf, 0, numread);
							// Cancellation is checked only after each 1024-byte chunk is written,
							// so at most one more chunk lands in the file and the partial file is
							// left on disk.
							if (mDownloadCanceled) {
								break;
							}
						}
						packageOutStream.close();
						is.close();
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// Both a bad URL and any I/O error during connect, read or write end up as a
				// DOWNLOAD_FAIL message.
				mServiceHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			} catch (IOException e) {
				e.printStackTrace();
				mServiceHandler.sendEmptyMessage(DOWNLOAD_FAIL);
			}
		}
	};
	
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns the binder made in onCreate, which exists before any bind can arrive.
		return mBinder;
	}

	public class DownloadBinder extends Binder {
		public void start () {
			// A second start() is ignored while the worker thread is alive, which keeps two
			// downloads from writing the same file.
			if (downLoadThread == null || ! downLoadThread.isAlive()) {
				mDownloadProgress = 0;
				mLastRate = 0;
				setUpNotification();
				// This short-lived thread only calls startDownload, which starts the real worker
				// thread, the one kept in downLoadThread.
				new Thread() {
					public void run() {
						startDownload();
					}
				}.start();
			}
		}
		
		public void cancel() {
			mDownloadCanceled = true;
		}
		
		public boolean isCanceled() {
			return mDownloadCanceled;
		}
		
		public void cancelNotification() {
			mServiceHandler.sendEmptyMessage(DOWNLOAD_CANCEL);
		}
	}
	
	@Override
	public void onDestroy () {
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind (Intent intent) {
		return super.onUnbind(intent);
	}
	
	@Override
	public void onRebind (Intent intent) {
		super.onRebind(intent);
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		mBinder = new DownloadBinder();
		mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	private void startDownload () {
		// Clears the flag before the worker starts, so an earlier cancel, completion or failure
		// does not stop the new run at its first chunk.
		mDownloadCanceled = false;
		downloadPackage();
	}
	
	private void setUpNotification() {
		int icon = R.drawable.app_icon;		//通知图标
		CharSequence tickerText = "开始下载";	//通知栏消息
		long when = System.currentTimeMillis();	//通知产生的时间
		
		mNotification = new Notification(icon, tickerText, when);
		// The ongoing flag keeps the user from swiping the notification away while the download
		// runs.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.layout_notification);
		String strUpdate = getResources().getString(R.string.update_downloading);
		contentView.setTextViewText(R.id.name, strUpdate);

		mNotification.contentView = contentView;
		Intent intent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
		mNotificationManager.notify(NOTIFY_ID, mNotification);
	}
	
	private void downloadPackage () {
		downLoadThread = new Thread(mDownloadRunnable);
		downLoadThread.start();
	}
	
	/**
	 * Does nothing when the path or file is missing. A file that fails the signature check is
	 * deleted instead of being offered to the installer.
	 */
	private void installPackage () {
		String packagePath = CommonUtils.getAbsolutePackagePath();
		if (packagePath != null) {
			File appPackage = new File(packagePath + File.separator + 
					mSaveFileName);	
			if (appPackage.exists()) {
				if (!isSignedAsThisApp(appPackage)) {
					appPackage.delete();
					return;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//从Service启动Activity需要新任务
				intent.setDataAndType(Uri.parse("file://" + appPackage.toString()), 
						"application/vnd.android.package-archive");
				mServiceContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Returns true only when the archive can be parsed, has signatures, names this app's package,
	 * and its signature set equals the installed app's set. Order does not matter and duplicates
	 * collapse, so installed {A} against archive {A, B} gives false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null
					&& new HashSet<Signature>(Arrays.asList(installed.signatures))
						.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
}
