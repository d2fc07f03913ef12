/*
 * Polls the server for the logged-in user's new messages while the service runs, stores each one
 * in the message table and raises one notification. A main-thread Handler drives the loop:
 * onCreate posts the poll runnable at once, and each run queues a MessageTask and reposts itself
 * 60 seconds later. The task fetches in the background and parses on the main thread. onDestroy
 * sets mStopped and removes the pending runnable, so a reply that lands after the stop is dropped.
 */
package com.fendenia.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.fendenia.nurse.DatabaseHelper;
import com.fendenia.nurse.PersonMessageActivity;
import com.fendenia.nurse.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能描述：消息推送服务，每分钟向服务器询问当前用户的新消息，存入消息表并通知
 */
public class AsynPushService extends Service {
	private static final int NOTIFY_ID = 1;
	private static final long POLL_INTERVAL = 60 * 1000L;

	/**
	 * Created with the service on the main thread, so the runnable, and every execute call it
	 * makes, run there, which AsyncTask requires.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Read by onPostExecute so that a request still in flight when the service stops neither
	 * writes messages nor notifies.
	 */
	private boolean mStopped = false;

	public static void actionStart(Context context) {
		context.startService(new Intent(context, AsynPushService.class));
	}

	public static void actionStop(Context context) {
		context.stopService(new Intent(context, AsynPushService.class));
	}

	private Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			String userId = DatabaseHelper.getCurrentUserId();
			// With nobody logged in, the poll is skipped but still rescheduled, so messages start
			// to arrive once a user logs in.
			if (userId != null) {
				new MessageTask().execute(userId);
			}
			// Reposting from inside run keeps the loop going; the removeCallbacks in onDestroy is
			// what ends it.
			mHandler.postDelayed(this, POLL_INTERVAL);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler.post(mPollRunnable);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mStopped = true;
		mHandler.removeCallbacks(mPollRunnable);
	}

	private class MessageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... userId) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("command", DatabaseHelper.HGAPP_CMD_MESSAGE);
			map.put("id", userId[0]);
			try {
				return HttpCommon.request(HttpCommon.getCommandUrl(DatabaseHelper.HGAPP_CMD_MESSAGE), map, true);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String reply) {
			if (mStopped || reply == null) {
				return;
			}
			try {
				JSONArray array = new JSONObject(reply).getJSONArray(DatabaseHelper.HGAPP_KEYWORD_ARRAY);
				// Ends as the text of the last message in the array; it stays null for an empty
				// array, and then no notification is raised.
				String text = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject json = array.getJSONObject(i);
					Map<String, Object> message = new HashMap<String, Object>();
					message.put(DatabaseHelper.HGAPP_MESSAGE_DATE, json.getString(DatabaseHelper.HGAPP_MESSAGE_DATE));
					text = json.getString(DatabaseHelper.HGAPP_MESSAGE_TEXT);
					message.put(DatabaseHelper.HGAPP_MESSAGE_TEXT, text);
					message.put(DatabaseHelper.HGAPP_MESSAGE_URL, json.getString(DatabaseHelper.HGAPP_MESSAGE_URL));
					DatabaseHelper.getInstance().insertMessageTable(message);
				}
				if (text != null) {
					notifyMessage(text);
				}
			} catch (Exception e) {
				// A malformed entry stops the loop: entries stored before it stay in the table,
				// and no notification is shown.
				e.printStackTrace();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void notifyMessage(String text) {
		Notification notification = new Notification(R.drawable.app_icon, text, System.currentTimeMillis());
		// FLAG_AUTO_CANCEL removes the notification once it is tapped, which opens the message
		// list. NOTIFY_ID is fixed, so each batch replaces the previous notification instead of
		// adding another.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(this, PersonMessageActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(this, getString(R.string.app_name), text, contentIntent);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, notification);
	}
}
