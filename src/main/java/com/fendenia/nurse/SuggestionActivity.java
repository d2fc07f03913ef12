/*
 * Takes a free-text suggestion and posts it through HttpHandler as a "suggestion" command,
 * together with the current user id. It then shows the server's verdict in a toast. The handler
 * sits in a static field that is reused across submissions and instances, and it is detached from
 * this activity in onDestroy.
 */
package com.fendenia.nurse;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonActivity;
import com.fendenia.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public class SuggestionActivity extends CommonActivity implements HttpHandler.HttpHandlerCallback {
	/**
	 * getInstance receives the previous value on every submit, so one handler can serve several
	 * activity instances.
	 */
	private static HttpHandler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_suggestion);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);

		initView();
	}

	private void initView() {
		TextView tvCaption = (TextView) findViewById(R.id.tv_top_title);
		tvCaption.setText("意见反馈");

		TextView btnLeftButton = (Button) findViewById(R.id.btn_title_left);
		btnLeftButton.setText("返回");
		btnLeftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_title_right)).setVisibility(View.GONE);
	}

	public void onSuggestionSubmit(View v) {
		EditText etSuggestion = (EditText) findViewById(R.id.et_suggestion_input);
		String input = etSuggestion.getText().toString();
		// Only zero-length input is rejected; text made only of spaces is sent as it is.
		if (input.length() == 0) {
			Toast.makeText(this, "请输入您的批评与建议", Toast.LENGTH_SHORT).show();
		} else {
			Map<String, String> map = new HashMap<String, String>();
			map.put("command", "suggestion");
			map.put("userid", DatabaseHelper.getCurrentUserId());
			map.put("advice", input);

			mHandler = HttpHandler.getInstance(mHandler, this);
			mHandler.startHttpByPost(map, true);
		}
	}

	@Override
	public void onHttpReceive(boolean ok, String result) {
		// A failed request (ok false) shows no message at all. On success, getHttpResult decides
		// between the thanks toast and the failure toast.
		if (ok) {
			boolean bRet = CommonUtils.getHttpResult(result);
			Toast.makeText(this, bRet ? "感谢您的宝贵意见" : "提交失败", Toast.LENGTH_SHORT)
					.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpHandler.detach(mHandler, this);
	}
}
