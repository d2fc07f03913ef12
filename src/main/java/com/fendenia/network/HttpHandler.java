/*
 * Runs HTTP requests as AsyncHttpTasks and collects their results as Handler messages. It shows an
 * optional loading dialog and passes the outcome to a callback held only weakly. getInstance
 * creates the handler or rebinds an existing one to a new callback. startHttpTask launches a
 * request, tracks it in mTaskList and schedules a 15-second timeout. handleMessage turns the
 * message code into a toast, or into the returned data for code 4. detach drops the callback and
 * cancels what is still running.
 */
package com.fendenia.network;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.fendenia.nurse.HGApplication;
import com.fendenia.utils.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：HTTP请求通用处理类
 */
public class HttpHandler extends Handler {
	
	/**
	 * status is true and msgJson is the bundle's "data" string only for message code 4; every
	 * other code delivers false and null.
	 */
	public interface HttpHandlerCallback {
		void onHttpReceive(boolean status, String msgJson);
	}
	
	private WeakReference<HttpHandlerCallback> mCallBack;
	private List<AsyncHttpTask> mTaskList = new ArrayList<AsyncHttpTask>();
	private Dialog mProDlg;
	
	private HttpHandler(HttpHandlerCallback callBack) {
		mCallBack = new WeakReference<HttpHandlerCallback>(callBack);
	}
	
	/**
	 * When an existing handler is passed in, its tasks still in flight will report to the new
	 * callback.
	 */
	public static HttpHandler getInstance(HttpHandler handler, HttpHandlerCallback callBack) {
		HttpHandler thHandler;
		if (handler == null) {
			thHandler = new HttpHandler(callBack);
		} else {
			thHandler = handler;
			thHandler.mCallBack = new WeakReference<HttpHandlerCallback>(callBack);
		}
		return thHandler;
	}
	
	/**
	 * After this, handleMessage finds mCallBack null, so later results show neither a toast nor a
	 * callback.
	 */
	public static void detach(HttpHandler handler, HttpHandlerCallback callBack) {
		if (handler != null) {
			handler.mCallBack = null;
			handler.cancelAllTasks();
		}
	}
	
	/**
	 * Only RUNNING tasks are cancelled, and cancel(false) does not interrupt them; pending tasks
	 * are just dropped from the list.
	 */
	public void cancelAllTasks() {
		for (AsyncHttpTask task : mTaskList) {
			if (isTaskRunning(task)) {
				task.cancel(false);
			}
		}
		mTaskList.clear();
		if(mProDlg != null){
			mProDlg.dismiss();
			mProDlg = null;
		}
		
	}
	
	public void startHttpByPost(Map<String, String> reqMap, boolean showProDlg) {
		startHttpTask(reqMap, 1, showProDlg,null);
	}
	public void startHttpByPost(Map<String, String> reqMap, boolean showProDlg,String msg) {
		startHttpTask(reqMap, 1, showProDlg,msg);
	}
	
	public void startHttpByGet(Map<String, String> reqMap, boolean showProDlg) {
		startHttpTask(reqMap, 2, showProDlg,null);
	}
	
	public void startHttpByGet(Map<String, String> reqMap, boolean showProDlg,String msg) {
		startHttpTask(reqMap, 2, showProDlg,msg);
	}
	
	/**
	 * Type 1 is passed to the task for POST and 2 for GET. A null map, or a command that
	 * getCommandUrl does not resolve, starts nothing and never calls back.
	 */
	public void startHttpTask(Map<String, String> reqMap, int type, boolean showProDlg,String msg) {
		String urlString = null;
		if (reqMap != null) {
			urlString = HttpCommon.getCommandUrl(reqMap.get("command"));
			if (urlString != null) {
				if (showProDlg) {
					mProDlg = CommonUtils.getLoadingDialog(getContext(mCallBack.get()),msg);
					mProDlg.show();
				} else if(mProDlg != null){
					mProDlg.dismiss();
					mProDlg = null;
				}
				
				AsyncHttpTask task = new AsyncHttpTask(reqMap, urlString, this);
				task.execute(type);
				mTaskList.add(task);
				// 超时后取消仍在运行的请求
				this.postDelayed(new TimerRunnable(task), 15000L);
			}
		}
	}
	
	
	/**
	 * Keeps the task only weakly. If it is still RUNNING when the delay ends, it cancels the task
	 * and posts code 3, so the callback gets the timeout toast with false and null.
	 */
	public class TimerRunnable implements Runnable {
		private WeakReference<AsyncHttpTask> mHttpTask;
		public TimerRunnable(AsyncHttpTask task) {
			mHttpTask = new WeakReference<AsyncHttpTask>(task);
		}
		@Override
		public void run() {
			AsyncHttpTask task = mHttpTask.get();
			if (isTaskRunning(task)) {
				task.cancel(false);
				Message msg = new Message();
				msg.what = 3;
				HttpHandler.this.sendMessage(msg);
			}
			mHttpTask = null;
		}
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		String result = null;
		String showMsg = null;
		boolean status = false;
		switch(msg.what) {
		case 0:
			showMsg = "网络未知错误！";
			break;
		case 1:
			showMsg = "网络无法连接！";
			break;
		case 2:
			showMsg = "网络连接异常！";
			break;
		case 3:
			showMsg = "网络连接超时！";
			break;
		case 4:
			showMsg = "获取数据成功！";
			break;
		case 5:
			showMsg = "网络连接失败！";
			break;
		default:
			showMsg = "网络未知错误！";
		}
		
		// Any message closes the loading dialog, even while other tasks are still running.
		if(mProDlg != null){
			mProDlg.dismiss();
			mProDlg = null;
		}
		
		// Finished or cancelled tasks are removed here, so the list only keeps tasks that are
		// still RUNNING.
		for (Iterator<AsyncHttpTask> iter = mTaskList.iterator(); iter.hasNext(); ) {
			AsyncHttpTask task = iter.next();
			if (! isTaskRunning(task)) {
				iter.remove();
			}
		}
		
		if (mCallBack != null) {
			HttpHandlerCallback callBack = mCallBack.get();
			if(callBack != null) {
				if (msg.what != 4) {
					Toast.makeText(getContext(callBack), showMsg, Toast.LENGTH_SHORT).show();
				} else { 
					//从msg中获取数据，并回调
					Bundle bun =msg.getData();
					result = bun.getString("data");
					status = true;
				}
				callBack.onHttpReceive(status, result);
			}
		}
	}
	
	/**
	 * Uses the Activity itself, a Fragment's host activity, or otherwise the application context.
	 */
	public Context getContext(HttpHandlerCallback callBack) {
		return callBack instanceof Activity ? (Activity) callBack : 
				callBack instanceof Fragment ? ((Fragment) callBack).getActivity() : HGApplication.getContext();
	}
	
	/**
	 * PENDING and FINISHED tasks both count as not running.
	 */
	private boolean isTaskRunning(AsyncHttpTask task) {
		return task != null && task.getStatus() == AsyncTask.Status.RUNNING;
	}
}
