/*
 * Shows a static "about us" screen under a custom title bar whose left button closes the screen
 * and whose right button is hidden.
 */
package com.fendenia.nurse;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fendenia.utils.CommonActivity;

/** 关于我们界面 **/

public class AboutUsActivity extends CommonActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set with setFeatureInt after the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_aboutus);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar);
		
		initView();
	}

	private void initView() {
		TextView tvTopTitle = (TextView) findViewById(R.id.tv_top_title);
		tvTopTitle.setText("关于我们");

		Button mBtnLeft = (Button) findViewById(R.id.btn_title_left);
		mBtnLeft.setVisibility(View.VISIBLE);
		mBtnLeft.setText("返回");
		mBtnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				AboutUsActivity.this.finish();
			}
		});

		Button mBtnRight = (Button) findViewById(R.id.btn_title_right);
		mBtnRight.setVisibility(View.GONE);
	}
}
