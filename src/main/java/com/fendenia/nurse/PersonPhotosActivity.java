/*
 * Fetches the current user's photo URLs from the server and shows them in a grid, loading each
 * image through AsyncBitmapLoader. onCreate posts the photo command through a static HttpHandler,
 * onHttpReceive replaces the URL list and refreshes the grid, and onDestroy detaches this activity
 * from the handler. The adapter reads mPhotoUrls directly, so the grid follows the list only after
 * notifyDataSetChanged.
 */
package com.fendenia.nurse;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendenia.network.AsyncBitmapLoader;
import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonActivity;
import com.fendenia.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 相册：向服务器取当前用户的照片，在照片墙中显示
 */
public class PersonPhotosActivity extends CommonActivity implements HttpHandler.HttpHandlerCallback {
	/**
	 * Static, so every instance shares it; each request passes the current value to
	 * HttpHandler.getInstance and keeps the one returned.
	 */
	private static HttpHandler mHandler = null;
	private List<String> mPhotoUrls = new ArrayList<String>();
	/**
	 * One loader per activity, so its memory cache lasts only as long as the activity, while image
	 * files stay in the cache directory.
	 */
	private AsyncBitmapLoader asyncBitmapLoader = new AsyncBitmapLoader();
	private PhotoAdapter mAdapter = new PhotoAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_photos_wall);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);

		((TextView) findViewById(R.id.tv_top_title)).setText("相册");
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_title_right)).setVisibility(View.GONE);
		((GridView) findViewById(R.id.photo_wall)).setAdapter(mAdapter);

		Map<String, String> map = new HashMap<String, String>();
		map.put("command", DatabaseHelper.HGAPP_CMD_PHOTO);
		map.put("id", DatabaseHelper.getCurrentUserId());
		mHandler = HttpHandler.getInstance(mHandler, this);
		mHandler.startHttpByPost(map, true);
	}

	@Override
	public void onHttpReceive(boolean success, String message) {
		// A failed request, or a reply whose result is not true, leaves the grid as it was.
		if (!success || !CommonUtils.getHttpResult(message)) {
			return;
		}
		try {
			JSONArray array = new JSONObject(message).getJSONArray(DatabaseHelper.HGAPP_KEYWORD_ARRAY);
			mPhotoUrls.clear();
			for (int i = 0; i < array.length(); i++) {
				mPhotoUrls.add(array.getJSONObject(i).getString(DatabaseHelper.HGAPP_PHOTO_IMAGE));
			}
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpHandler.detach(mHandler, this);
	}

	private class PhotoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mPhotoUrls.size();
		}

		@Override
		public String getItem(int position) {
			return mPhotoUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled cell when the grid passes one in, and inflates only for a new
			// cell.
			View view = convertView != null ? convertView
					: getLayoutInflater().inflate(R.layout.layout_photoswall, parent, false);
			ImageView photo = (ImageView) view.findViewById(R.id.photo);
			// A downloaded photo is shown by drawing the wall again, whichever view now holds its cell.
			Bitmap bitmap = asyncBitmapLoader.loadBitmap(photo, getItem(position), new AsyncBitmapLoader.ImageCallBack() {
				public void imageLoad(ImageView imageView, Bitmap bitmap) {
					if (bitmap != null) {
						notifyDataSetChanged();
					}
				}
			});
			// A null return means the image is not yet in memory or on file. The placeholder shows
			// until the callback redraws the grid and the next getView finds the image in memory.
			// A failed download leaves the placeholder, and a later redraw tries again.
			if (bitmap != null) {
				photo.setImageBitmap(bitmap);
			} else {
				photo.setImageResource(R.drawable.empty_photo);
			}
			return view;
		}
	}
}
