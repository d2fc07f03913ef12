/*
 * SimpleAdapter for order rows. It keeps its list so rows can be removed, and it draws an icon
 * chosen by an integer type instead of treating that integer as a resource id.
 */
package com.fendenia.nurse;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Order rows; the order's type picks its icon (0 home care, 1 hospital care).
 */
public class OrderItemAdapter extends SimpleAdapter {
	private List<? extends Map<String, ?>> mItems;

	public OrderItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		mItems = data;
	}

	@Override
	public void setViewImage(ImageView v, int type) {
		// Type 1 gives the hospital icon; every other value, 0 included, gives the home icon.
		v.setImageResource(type == 1 ? R.drawable.icon_order_hospital : R.drawable.icon_order_home);
	}

	public void removeItem(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}
}
