/*
 * Static helpers over the application context: the installed version name, folders on external
 * storage, default shared preferences, reply-result parsing, phone number checks and a loading
 * dialog.
 */
package com.fendenia.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.nurse.HGApplication;
import com.fendenia.nurse.R;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述：通用工具类（版本、路径、偏好设置、应答解析、加载对话框）
 */
public class CommonUtils {

	/**
	 * Eleven digits: a 1, then 3 to 9, then nine more. "13800000001" matches; "23800000001" and
	 * "12345" do not.
	 */
	private static final Pattern MOBILE_NO = Pattern.compile("^1[3-9]\\d{9}$");

	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty name instead of an exception.
			return "";
		}
	}

	public static String getAbsoluteLogPath() {
		return getAbsolutePath("log");
	}

	public static String getAbsolutePackagePath() {
		return getAbsolutePath("download");
	}

	// The app's folder on external storage, or null while that storage is unavailable.
	private static String getAbsolutePath(String name) {
		File dir = HGApplication.getContext().getExternalFilesDir(name);
		return dir == null ? null : dir.getAbsolutePath();
	}

	/**
	 * The reply's boolean "result"; false for null or unparsable text.
	 */
	public static boolean getHttpResult(String message) {
		if (message == null) {
			return false;
		}
		try {
			// A reply without "result", or with a value that is not boolean, also throws
			// JSONException and so gives false.
			return new JSONObject(message).getBoolean("result");
		} catch (JSONException e) {
			return false;
		}
	}

	public static boolean isMobileNO(String mobiles) {
		return mobiles != null && MOBILE_NO.matcher(mobiles).matches();
	}

	public static void putPreferenceValue(String key, String value) {
		// commit writes synchronously, so the value is stored by the time this returns.
		PreferenceManager.getDefaultSharedPreferences(HGApplication.getContext()).edit()
				.putString(key, value).commit();
	}

	public static String getPreferenceString(String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(HGApplication.getContext())
				.getString(key, defValue);
	}

	public static Dialog getLoadingDialog(Context context, String msg) {
		Dialog dialog = new Dialog(context, R.style.loading_dialog);
		dialog.setContentView(R.layout.layout_loading);
		// Back cannot dismiss it, so the caller has to dismiss it.
		dialog.setCancelable(false);
		ImageView image = (ImageView) dialog.findViewById(R.id.loading_image);
		image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_loading));
		// A null message keeps the tip text set in the layout.
		if (msg != null) {
			((TextView) dialog.findViewById(R.id.loading_tip)).setText(msg);
		}
		return dialog;
	}
}
