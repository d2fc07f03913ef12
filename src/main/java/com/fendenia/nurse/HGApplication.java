/*
 * Application subclass that keeps a static reference to itself, so code without a Context, such as
 * DatabaseHelper, can reach the application context. On start it configures crash reporting with a
 * channel, the app's version name and a 5000 ms report delay. It also tracks open activities so
 * that exit can finish them all and end the process.
 */
package com.fendenia.nurse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.fendenia.utils.CommonUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HGApplication extends Application {

	private static HGApplication mInstance;

	/**
	 * Weak references let closed activities be collected even if removeActivity is never called;
	 * exit skips entries that have already been cleared.
	 */
	private List<WeakReference<Activity>> list = new ArrayList<WeakReference<Activity>>();

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		Context context = getApplicationContext();
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
		strategy.setAppChannel("ttpeihu"); //设置渠道
		String appVersion = CommonUtils.getVerName(getApplicationContext());
		strategy.setAppVersion(appVersion);
		strategy.setAppReportDelay(5000);
		CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
	}

	public static HGApplication getApplication() {
		return mInstance;
	}


	/**
	 * ApplicationContext上下文
	 */
	public static Context getContext() {
		return getApplication().getApplicationContext();
	}

	public static void addActivity(Activity activity) {
		getApplication().list.add(new WeakReference<Activity>(activity));
	}

	/**
	 * Matches by identity and removes every entry that refers to this activity.
	 */
	public static void removeActivity(Activity activity) {
		Iterator<WeakReference<Activity>> iter = mInstance.list.iterator();
		while (iter.hasNext()) {
			WeakReference<Activity> refActivity = iter.next();
			if (refActivity.get() == activity) {
				iter.remove();
			}
		}
	}

	public static void exit() {
		Iterator<WeakReference<Activity>> iter = mInstance.list.iterator();
		while (iter.hasNext()) {
			WeakReference<Activity> refActivity = iter.next();
			Activity activity = refActivity.get();
			if (activity != null) {
				activity.finish();
			}
			iter.remove();
		}
		System.exit(0);
	}
}
