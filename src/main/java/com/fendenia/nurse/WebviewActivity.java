/*
 * Opens a web page in an embedded WebView under the app's custom title bar. The address comes from
 * the "open_url" extra of the launching intent. If there are no extras or the key is absent, the
 * app's default site is used. JavaScript is enabled, downloads are handed to an external app, and
 * the back key walks back through the page history before it leaves the activity.
 */
package com.fendenia.nurse;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fendenia.utils.CommonActivity;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends CommonActivity {

	private WebView mWebView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_webview);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_titlebar);

		Bundle bData = getIntent().getExtras();
		// Checking for null extras keeps an intent with no bundle from throwing here.
		String urlPath = bData != null ? bData.getString("open_url") : null;
		if(null == urlPath){	
			urlPath = "http://www.carehome.example";
		}
		
		// 加载网页的方法
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.loadUrl(urlPath);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Only http and https links are passed on, as an ACTION_VIEW intent for whichever
				// installed app handles them; other schemes are ignored.
				if (url != null
						&& (url.startsWith("http://") || url
								.startsWith("https://"))) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(url)));
				}
			}
		});

		// 返回按钮的响应
		initView();
	}

	private void initView() {
		TextView tv_title = (TextView) findViewById(R.id.tv_top_title);
		tv_title.setText("消息");
		Button btnRight = (Button) findViewById(R.id.btn_title_right);
		Button btnLeft = (Button) findViewById(R.id.btn_title_left);
		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		btnRight.setVisibility(View.GONE);
	}

	/**
	 * Returning true without adding any items leaves the options menu empty.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/*
	 * 点击返回上一页面而不是退出浏览器
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When there is history, Back goes to the previous page and consumes the key. With no
		// history, or for any other key, the default handling runs, so Back then closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
