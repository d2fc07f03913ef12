package com.fendenia.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.fendenia.nurse.HGApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 功能描述：异步加载网络图片，保存在内存与应用缓存目录的文件中
 */
public class AsyncBitmapLoader {

	public interface ImageCallBack {
		void imageLoad(ImageView imageView, Bitmap bitmap);
	}

	private Map<String, Bitmap> mImageCache = new HashMap<String, Bitmap>();
	/** URLs being downloaded, so that each is fetched once at a time. */
	private Set<String> mLoading = new HashSet<String>();

	/**
	 * Returns the bitmap at once when memory or a cache file holds it; otherwise returns null and
	 * hands the downloaded bitmap to the callback (once, while the same URL is still loading).
	 */
	public Bitmap loadBitmap(final ImageView imageView, final String imageURL,
			final ImageCallBack imageCallBack) {
		// A null or non-http URL returns null at once, and its callback is never called.
		if (!HttpCommon.isHttpUrl(imageURL)) {
			return null;
		}
		Bitmap bitmap = mImageCache.get(imageURL);
		if (bitmap != null) {
			return bitmap;
		}
		final File file = getCacheFile(imageURL);
		// A cache file that fails to decode falls through to a fresh download, which overwrites
		// it.
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			if (bitmap != null) {
				mImageCache.put(imageURL, bitmap);
				return bitmap;
			}
		}
		// While the same URL is loading, later callers get null and their callbacks are never
		// called. Only the first caller's callback gets the result.
		if (!mLoading.add(imageURL)) {
			return null;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					byte[] bytes = HttpCommon.readAll(new URL(imageURL).openStream());
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					out.write(bytes);
					out.close();
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				} catch (IOException e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// The URL is freed before the callback runs, so a callback that asks again finds
				// the cached bitmap, or starts a new download after a failure.
				mLoading.remove(imageURL);
				if (result != null) {
					mImageCache.put(imageURL, result);
				}
				// The callback also runs with null when the download or decoding failed.
				imageCallBack.imageLoad(imageView, result);
			}
		}.execute();
		return null;
	}

	private static File getCacheFile(String imageURL) {
		File dir = new File(HGApplication.getContext().getCacheDir(), "images");
		// The file name is the URL's hashCode in hex, at most 8 characters.
		return new File(dir, Integer.toHexString(imageURL.hashCode()));
	}
}
