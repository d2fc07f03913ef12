/*
 * Runs one HttpCommon.request off the main thread and sends the outcome to an HttpHandler as a
 * message whose what is a numeric code. The reply text rides in the message's bundle only on
 * success.
 */
package com.fendenia.network;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * 功能描述：异步HTTP请求，结果以 HttpHandler 的消息码送回（4 成功，数据在 "data"）
 */
public class AsyncHttpTask extends AsyncTask<Integer, Void, Integer> {
	/** execute(1) posts the form, execute(2) gets it. */
	private static final int TYPE_GET = 2;

	private Map<String, String> mReqMap;
	private String mUrl;
	private HttpHandler mHandler;
	private String mReply;

	public AsyncHttpTask(Map<String, String> reqMap, String url, HttpHandler handler) {
		mReqMap = reqMap;
		mUrl = url;
		mHandler = handler;
	}

	@Override
	protected Integer doInBackground(Integer... type) {
		try {
			mReply = HttpCommon.request(mUrl, mReqMap, type[0] != TYPE_GET);
			// Gives 5 when the server answered with a non-200 status, because request returns null
			// then.
			return mReply == null ? 5 : 4;
		} catch (ConnectException e) {
			// Connect and unknown-host failures both give 1. They must be caught before
			// IOException, their supertype, which gives 2; anything else gives 0.
			return 1;
		} catch (UnknownHostException e) {
			return 1;
		} catch (IOException e) {
			return 2;
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	protected void onPostExecute(Integer code) {
		Message msg = mHandler.obtainMessage(code);
		if (code == 4) {
			Bundle data = new Bundle();
			data.putString("data", mReply);
			msg.setData(data);
		}
		mHandler.sendMessage(msg);
	}
}
