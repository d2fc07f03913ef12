/*
 * Asks the server for the newest version, compares its version code with the installed one and,
 * when the server's is higher, offers an update in a dialog. Accepting saves the package URL to
 * preferences and binds DownloadService, then starts the download once the binder connects. The
 * single-argument constructor makes the check silent, so the "already newest" toast appears only
 * for a check built with silent set to false.
 */
package com.fendenia.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import com.fendenia.nurse.DatabaseHelper;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.MessageDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能描述：检查新版本；有新版本时询问用户，确认后由 DownloadService 下载
 */
public class AsyncUpdateTask extends AsyncTask<Integer, Void, String> {
	private Context mContext;
	/** The check on start says nothing when the app is already newest. */
	private boolean mSilent;

	public AsyncUpdateTask(Context context) {
		this(context, true);
	}

	public AsyncUpdateTask(Context context, boolean silent) {
		mContext = context;
		mSilent = silent;
	}

	@Override
	protected String doInBackground(Integer... params) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("command", DatabaseHelper.HGAPP_CMD_CHKVER);
		try {
			return HttpCommon.request(HttpCommon.getCommandUrl(DatabaseHelper.HGAPP_CMD_CHKVER), map, true);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String reply) {
		// Null, unparsable or result-false replies end here without any message, even when the
		// check is not silent.
		if (!CommonUtils.getHttpResult(reply)) {
			return;
		}
		try {
			JSONObject json = new JSONObject(reply);
			// Example: server code 12 against installed 11 shows the dialog; equal codes count as
			// up to date.
			int current = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
			if (json.getInt(DatabaseHelper.HGAPP_CHKVER_VERCODE) > current) {
				showUpdateDialog(json.getString(DatabaseHelper.HGAPP_CHKVER_VERNAME),
						json.getString(DatabaseHelper.HGAPP_CHKVER_TEXT), json.getString(DatabaseHelper.HGAPP_CHKVER_URL));
			} else if (!mSilent) {
				Toast.makeText(mContext, "当前已是最新版本", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showUpdateDialog(String verName, String text, final String url) {
		MessageDialog dialog = new MessageDialog(mContext, "发现新版本 " + verName, text);
		dialog.setNegativeButton("以后再说", null);
		dialog.setPositiveButton("立即更新", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saved with a synchronous commit before the bind, so the value is stored by the
				// time the service connects.
				CommonUtils.putPreferenceValue("packageUrl", url);
				Intent intent = new Intent(mContext, DownloadService.class);
				// Bound through the application context rather than the dialog's context.
				// BIND_AUTO_CREATE creates the service if it is not running, and start is called
				// only after the connection arrives.
				mContext.getApplicationContext().bindService(intent, new ServiceConnection() {
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						((DownloadService.DownloadBinder) service).start();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
			}
		});
		dialog.show();
	}
}
