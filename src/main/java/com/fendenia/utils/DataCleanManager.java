/*
 * Measures and empties the app's internal cache directory, downloaded images included, and formats
 * the size in KB or MB.
 */
package com.fendenia.utils;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 功能描述：缓存大小的计算与清除（应用的缓存目录，含下载的图片）
 */
public class DataCleanManager {

	public static String getTotalCacheSize(Context context) throws Exception {
		return getFormatSize(getFolderSize(context.getCacheDir()));
	}

	public static void cleanApplicationData(Context context) {
		deleteContents(context.getCacheDir());
	}

	private static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (!file.isDirectory()) {
			return file.length();
		}
		long size = 0;
		// listFiles is null for an unreadable folder, which then counts as 0.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	private static void deleteContents(File dir) {
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// Children are emptied first so that each folder is empty when deleted; the cache
			// folder itself is kept.
			deleteContents(child);
			child.delete();
		}
	}

	private static String getFormatSize(long size) {
		double kiloByte = size / 1024.0;
		// Example: under 1024 bytes gives "0 KB", 1536 bytes gives "1.50 KB", and 3145728 bytes
		// gives "3.00 MB". Locale.US keeps a point as the decimal sign.
		if (kiloByte < 1) {
			return "0 KB";
		}
		if (kiloByte < 1024) {
			return String.format(Locale.US, "%.2f KB", kiloByte);
		}
		return String.format(Locale.US, "%.2f MB", kiloByte / 1024);
	}
}
