/*
 * Shows the current user's rows from the message table in a pull-to-refresh list, and each refresh
 * reloads from the database, not the server. Tapping a row opens WebviewActivity on the URL stored
 * with that row.
 */
package com.fendenia.nurse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.fendenia.listview.XListView;
import com.fendenia.utils.CommonActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 消息：列出消息表中当前用户的消息，点击打开消息链接
 */
public class PersonMessageActivity extends CommonActivity implements XListView.IXListViewListener {
	private XListView mListView;
	private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate. The custom title feature must be requested
		// before setContentView, and the title layout is attached after it.
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_message);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);

		((TextView) findViewById(R.id.tv_top_title)).setText("消息");
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_title_right)).setVisibility(View.GONE);

		mListView = (XListView) findViewById(R.id.xListView);
		// Paging is off, so onLoadMore only ends the footer's loading state.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mAdapter = new SimpleAdapter(this, listItems, R.layout.list_message_item,
				new String[] { DatabaseHelper.HGAPP_MESSAGE_DATE, DatabaseHelper.HGAPP_MESSAGE_TEXT, DatabaseHelper.HGAPP_MESSAGE_URL },
				new int[] { R.id.message_date, R.id.message_text, R.id.message_url });
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row map comes from the adapter, and its URL is passed on as the "open_url"
				// extra.
				Map<?, ?> item = (Map<?, ?>) parent.getItemAtPosition(position);
				Intent intent = new Intent(PersonMessageActivity.this, WebviewActivity.class);
				intent.putExtra("open_url", (String) item.get(DatabaseHelper.HGAPP_MESSAGE_URL));
				startActivity(intent);
			}
		});
		onRefresh();
	}

	@Override
	public void onRefresh() {
		// The adapter holds listItems itself, so the list is refilled in place; assigning a new
		// list would leave the adapter showing the old rows.
		listItems.clear();
		listItems.addAll(DatabaseHelper.getInstance().getUserMessage());
		mAdapter.notifyDataSetChanged();
		mListView.stopRefresh();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		mListView.stopLoadMore();
	}
}
