/*
 * Sends debug messages according to the compile-time DEBUG_MODEL. They go to logcat under one
 * fixed tag, to log.txt in the directory given by CommonUtils, or nowhere.
 */
package com.fendenia.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 日志调试类
 */

public class Logr {

	public static final int DEBUG_MODEL_NONE = 0;
	public static final int DEBUG_MODEL_STORAGE = 1;
	public static final int DEBUG_MODEL_DEBUG = 2;
	public static final String LOG_FILE = "log.txt";
	/**
	 * Fixed at build time; switch to DEBUG_MODEL_STORAGE to write the file, or DEBUG_MODEL_NONE to
	 * silence output.
	 */
	public static final int DEBUG_MODEL = DEBUG_MODEL_DEBUG;

	/**
	 * 日志输出 DEBUG级别
	 */
	public static void d(String msg) {
		if (msg == null)
			return;
		switch (DEBUG_MODEL) {
		case DEBUG_MODEL_STORAGE:
			writeLog(msg + "\n");
			break;

		case DEBUG_MODEL_DEBUG:
			Log.d("TTpeihu", "" + msg);
			break;

		case DEBUG_MODEL_NONE:
			break;

		default:
			break;
		}
	}

	/**
	 * 日志输出 DEBUG级别
	 */
	public static void d(String format, Object... objs) {

		// format must be non-null, since String.format runs before any check. In debug mode the
		// formatted text goes through d(String), so d("id=%s", 7) logs "id=7". Storage mode writes
		// the text without the newline that d(String) adds.
		switch (DEBUG_MODEL) {
		case DEBUG_MODEL_STORAGE:
			writeLog(String.format(format, objs));
			break;

		case DEBUG_MODEL_DEBUG:
			d(String.format(format, objs));
			break;

		case DEBUG_MODEL_NONE:
			break;

		default:
			break;
		}
	}

	/**
	 * 将字符串写入到文本文件中
	 */
	private static void writeLog(String strcontent) {
		if (strcontent == null) {
			return;
		}

		String absPath = CommonUtils.getAbsoluteLogPath();
		if (absPath == null) {
			return;
		}

		try {
			absPath = absPath + File.separator + LOG_FILE;

			File file = new File(absPath);
			// The stream is opened without append, so each write replaces the file's previous
			// contents. Any I/O failure is only printed.
			FileOutputStream fos = new FileOutputStream(file);

			byte[] bytes = strcontent.getBytes();
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
