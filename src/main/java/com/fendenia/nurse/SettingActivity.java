/*
 * Shows the settings screen and turns each option tap into an action: inviting friends through the
 * ShareSDK one-key share sheet, opening the suggestion or about screens, checking for a new
 * version, clearing cached data and quitting the app. The cache size label is filled in when the
 * view is set up and filled in again after every clean. The share SDK is initialised on each share
 * request and stopped when the activity is destroyed.
 */
package com.fendenia.nurse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.fendenia.network.AsyncUpdateTask;
import com.fendenia.sharesdk.OnekeyShare;
import com.fendenia.utils.CommonActivity;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.DataCleanManager;

public class SettingActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate. The custom title feature is requested before
		// setContentView because Android refuses a window feature request once content has been
		// set. setFeatureInt then installs the title bar layout.
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_setting);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar);

		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("设置");
		Button btnLeft = (Button) findViewById(R.id.btn_title_left);
		btnLeft.setVisibility(View.VISIBLE);
		btnLeft.setText("返回");
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		Button btnRight = (Button) findViewById(R.id.btn_title_right);
		btnRight.setVisibility(View.GONE);
		TextView tvVersion = (TextView) findViewById(R.id.setting_curver);
		tvVersion.setText("当前版本  "+ CommonUtils.getVerName(this));
		initCacheSize();
	}

	private void showShare() {

		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();
		// 关闭sso授权
		oks.disableSSOWhenAuthorize();
		// title标题
		oks.setTitle("我在使用天天陪护手机客户端");
		// titleUrl跳转链接
		oks.setTitleUrl("http://www.carehome.example");
		// text是分享文本
		oks.setText("我在使用天天陪护手机客户端，随时更新我的日程安排、我的订单");
		// imageUrl网络图片路径
		oks.setImageUrl("http://www.carehome.example/images/app_icon.png");
		// url链接
		oks.setUrl("http://www.carehome.example");
		// comment是我对这条分享的评论
		oks.setComment("我在使用天天陪护手机客户端，随时更新我的日程安排、我的订单");
		// 分享这条信息的分享名称
		oks.setSite(getString(R.string.app_name));
		// siteUrl分享这条信息的跳转地址
		oks.setSiteUrl("http://www.carehome.example");
		oks.show(this);
	}
	
	/**
	 * The handlers from here down each take a single View, which fits a layout onClick attribute,
	 * and each one ignores that argument.
	 */
	public void onInviteFriend(View v) {
		showShare();
	}

	public void onSubmitSuggestion(View v) {
		Intent intent = new Intent();
		intent.setClass(this, SuggestionActivity.class);
		startActivity(intent);
	}

	public void onAboutUs(View v) {
		Intent intent = new Intent();
		intent.setClass(this, AboutUsActivity.class);
		startActivity(intent);
	}

	public void onCheckVersion(View v) {
		checkAppVersion();
	}

	public void onCleanCache(View v) {
		// Reading the size again right after the clean makes the label show the total left
		// afterwards.
		DataCleanManager.cleanApplicationData(HGApplication.getContext());
		initCacheSize();
	}

	public void onAppExit(View v) {
		HGApplication.exit();
	}

	public void initCacheSize() {
		TextView tvCache = (TextView) findViewById(R.id.setting_cache);
		// If measuring the cache throws anything, the label shows "0 KB", so the screen still
		// opens.
		try {
			tvCache.setText(DataCleanManager
					.getTotalCacheSize(HGApplication.getContext()));
		} catch (Exception e) {
			tvCache.setText("0 KB");
		}
	}

	public void checkAppVersion() {

		// 启动异步更新任务
		AsyncUpdateTask updateTask = new AsyncUpdateTask(this, false);
		updateTask.execute(0);
	}
	
	@Override
	protected void onDestroy() {	
		super.onDestroy();
		ShareSDK.stopSDK(this);
	}
}
