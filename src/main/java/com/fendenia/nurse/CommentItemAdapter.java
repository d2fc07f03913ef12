/*
 * Adds nothing to SimpleAdapter: each row map's values under the from keys fill the views in to,
 * pair by pair.
 */
package com.fendenia.nurse;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * Comment rows: user, date, score and text.
 */
public class CommentItemAdapter extends SimpleAdapter {

	public CommentItemAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
