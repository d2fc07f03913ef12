/*
 * Collects share fields into one map through its setters. show then lists every ShareSDK platform
 * in a dialog and shares a copy of the map to the one picked. doShare applies the SSO choice,
 * registers this object as the listener and calls share, and the three listener callbacks report
 * the outcome as a toast. The context those toasts use is set only in show.
 */
package com.fendenia.sharesdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fendenia.nurse.R;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * 快捷分享：收集分享内容，列出平台供选择，并分享到所选平台
 */
public class OnekeyShare implements ThemeShareCallback, PlatformActionListener {
	/**
	 * Each setter writes one fixed key, so calling a setter again replaces its earlier value.
	 */
	private HashMap<String, Object> shareParamsMap = new HashMap<String, Object>();
	private boolean disableSSO;
	private Context context;

	public void setTitle(String title) {
		shareParamsMap.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		shareParamsMap.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		shareParamsMap.put("text", text);
	}

	public void setImageUrl(String imageUrl) {
		shareParamsMap.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		shareParamsMap.put("url", url);
	}

	public void setComment(String comment) {
		shareParamsMap.put("comment", comment);
	}

	public void setSite(String site) {
		shareParamsMap.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		shareParamsMap.put("siteUrl", siteUrl);
	}

	/** 不使用SSO授权 */
	public void disableSSOWhenAuthorize() {
		disableSSO = true;
	}

	public void show(Context context) {
		this.context = context;
		final Platform[] platforms = ShareSDK.getPlatformList();
		String[] names = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			// getIdentifier returns 0 when no string resource has the platform's lowercase name,
			// and the platform's own name is shown then.
			int resId = context.getResources().getIdentifier(platforms[i].getName().toLowerCase(), "string",
					context.getPackageName());
			names[i] = resId > 0 ? context.getString(resId) : platforms[i].getName();
		}
		new AlertDialog.Builder(context).setTitle(R.string.share_to)
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						HashMap<Platform, HashMap<String, Object>> shareData = new HashMap<Platform, HashMap<String, Object>>();
						// Shares a copy, so setter calls made after the click do not change what
						// this share sends.
						shareData.put(platforms[which], new HashMap<String, Object>(shareParamsMap));
						doShare(shareData);
					}
				}).show();
	}

	@Override
	public void doShare(HashMap<Platform, HashMap<String, Object>> shareData) {
		for (Map.Entry<Platform, HashMap<String, Object>> entry : shareData.entrySet()) {
			Platform platform = entry.getKey();
			// Passes disableSSO, so disableSSOWhenAuthorize only has effect when called before the
			// share starts.
			platform.SSOSetting(disableSSO);
			platform.setPlatformActionListener(this);
			platform.share(new Platform.ShareParams(entry.getValue()));
		}
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
		toast(R.string.share_completed);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		toast(R.string.share_failed);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		toast(R.string.share_canceled);
	}

	// A platform may report from another thread; the toast is shown on the main thread.
	private void toast(final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Uses the context saved by show, so show must run before any share that reports
				// here.
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
