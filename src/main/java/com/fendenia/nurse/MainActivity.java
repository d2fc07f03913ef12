/*
 * Builds a three-tab home screen on FragmentTabHost and keeps a custom title bar in step with the
 * selected tab. Each tab takes the same index from the fragment, icon and title arrays. onCreate
 * sets up the window and tabs, starts a version check and the push service, and registers the
 * activity with HGApplication; onDestroy stops the push service and closes the database helper.
 * mCurTab is shared by the tab listener and the right title button, which refreshes the calendar
 * only while tab 0 is shown. The back key is intercepted so that two presses within two seconds
 * exit the app.
 */
package com.fendenia.nurse;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.network.AsynPushService;
import com.fendenia.network.AsyncUpdateTask;
import com.fendenia.utils.CommonUtils;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.List;

public class MainActivity extends FragmentActivity implements
 View.OnClickListener {
	
	private FragmentTabHost mTabHost;
	private LayoutInflater mLayoutInflater;
	/**
	 * The fragment, icon and title arrays are read with one shared index and the loops run to
	 * mTabTitle.length, so all three must keep the same length and order.
	 */
	private Class<?> mFragmentArray[] = {
			CalendarFragment.class, 
			OrderFragment.class,
			MyFragment.class 
	};
	private int mIconArray[] = {
			R.drawable.tab_calendar_btn,
			R.drawable.tab_order_btn, 
			R.drawable.tab_aboutme_btn
	};
	private int mTabTitle[] = {
			R.string.main_schedule,
			R.string.main_history_oder, 
			R.string.tab_main_aboutme };
	/**
	 * Index of the selected tab. The tab-change listener writes it and onClick reads it to decide
	 * whether the refresh button applies.
	 */
	private int mCurTab;
	private TextView mTopTitle;
	Button mBtnLeft;
	Button mBtnRight;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		
		// Android requires requestWindowFeature before setContentView and throws otherwise;
		// setFeatureInt must come after it to attach the title bar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);
        
        initView();
        checkAppVersion();
        
        // The stored device ID becomes the crash-report user ID, so crash reports can be grouped
        // per device.
        String userName = CommonUtils.getPreferenceString("deviceID","deviceID");
        CrashReport.setUserId(userName);
		AsynPushService.actionStart(MainActivity.this);
		HGApplication.addActivity(this);
		

	}

	@SuppressWarnings("deprecation")
	private void initView() {

		// 实例化布局对象
		mLayoutInflater = LayoutInflater.from(this);
		mTopTitle = (TextView)this.findViewById(R.id.tv_top_title);
		// Tab 0 is selected first, so the title bar and right button start out in its state;
		// initTabTitle keeps the button in step after that.
		mTopTitle.setText(this.getApplication().getString(mTabTitle[0]));
		mBtnRight = (Button)this.findViewById(R.id.btn_title_right);
		mBtnRight.setVisibility(View.VISIBLE);
		mBtnRight.setOnClickListener(this);
		mBtnRight.setText("刷新");
		mBtnLeft = (Button)this.findViewById(R.id.btn_title_left);
		mBtnLeft.setVisibility(View.GONE);
		mBtnLeft.setOnClickListener(this);
		 
		mCurTab = 0;
		// 实例化TabHost对象，得到TabHost
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before addTab. Tab fragments are placed in the realtabcontent container.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		// 添加各个Tab
		for (int i = 0; i < mTabTitle.length; i++) {
			// The tab tag is the localized title, and the change listener later receives this tag
			// as tabName and shows it in the title bar.
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(this.getApplication().getString(mTabTitle[i]))
					.setIndicator(getTabItemView(i));

			mTabHost.addTab(tabSpec, mFragmentArray[i], null);
		}
		
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabName) {
				// Every tab label is recolored on each change: the selected one gets the app main
				// color and the rest black. This relies on each indicator having been inflated
				// from layout_tabitem with a tv_tab view.
				mCurTab = mTabHost.getCurrentTab();
				initTabTitle(mCurTab);
				TabWidget tabWidget = mTabHost.getTabWidget();
				  // TabHost内部自带的TabWidget
		        for (int i = 0; i < mTabTitle.length; i++) {
		        	View v = tabWidget.getChildAt(i);
		        	TextView tv = (TextView) v.findViewById(R.id.tv_tab);
		        	tv.setTextColor(getResources().getColor((i==mCurTab)?R.color.app_main_color:R.color.black));  
		        }
		        mTopTitle.setText(tabName);
			}
		});
		
		// The change listener is not called for the tab selected at setup, so the first label is
		// colored here by hand.
		TabWidget tabWidget = mTabHost.getTabWidget();  // TabHost内部自带的TabWidget
	    View v = tabWidget.getChildAt(0);
	    TextView tv = (TextView) v.findViewById(R.id.tv_tab);
	    tv.setTextColor(getResources().getColor(R.color.app_main_color));  
	        
	}		

	/**
	 * Only tab 0 has a refresh action. Any other index hides the right button.
	 */
	private void initTabTitle(int index) {
		switch (index) {
		case 0:
	        mBtnRight.setText("刷新");
	        mBtnRight.setVisibility(View.VISIBLE);
	        break;
		default:
			mBtnRight.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * 获取当前可见的Fragment
	 * @return
	 */
	public Fragment getCurrentFragment() {   
	    // Returns the first visible fragment the manager holds, or null if none is visible.
	    FragmentManager manager = getSupportFragmentManager();  
	    List<Fragment> fragmentList = manager.getFragments();  
	    Fragment result = null;  
	    for (Fragment fragment : fragmentList) {  
	            if(fragment != null && fragment.isVisible()){  
	                result = fragment;  
	                break;  
	            }  
	    }  
	    return result;  
	} 

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_title_right:
			if (mCurTab == 0) {
				// The cast depends on tab 0 holding CalendarFragment and on that fragment being
				// the visible one whenever mCurTab is 0.
				CalendarFragment f = (CalendarFragment)this.getCurrentFragment();
				if (f != null) {
					f.onRefreshCalendar();	
				}
			}
			break;
		
			default:
			break;
		}
	}

	/**
	 * 给Tab按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		// The view is inflated without a parent because the tab host attaches the indicator
		// itself.
		View view = mLayoutInflater.inflate(R.layout.layout_tabitem, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.iv_tab);
		imageView.setImageResource(mIconArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.tv_tab);
		textView.setText(this.getApplication().getString(mTabTitle[index]));
		
		return view;
	}

	// 启动网络设置界面
	public void onSetNetwork(View v) {
		Intent intent;
		// Above API 10 the system wireless-settings action is used. Older devices open the
		// settings app's WirelessSettings class by name.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			intent = new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS);
		} else {
			intent = new Intent();
			intent.setClassName("com.android.settings",
					"com.android.settings.WirelessSettings");
		}
		startActivity(intent);
	}

	public void checkAppVersion() {
		AsyncUpdateTask update = new AsyncUpdateTask(this);
		update.execute(0);
	}
	
	
	/**
	 * Time of the last back press. Because it starts at 0, the first press always shows the toast.
	 */
	private long mPressedTime = 0;  
	
	@Override  
	public boolean dispatchKeyEvent(KeyEvent event) {  
	    boolean result = false;  
	  
	    // Only the back key's down event is consumed, and returning true keeps the default back
	    // handling from running for it. All other events go through normal dispatch.
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  
	            && event.getAction() == KeyEvent.ACTION_DOWN) {  
	        // 监控/拦截/屏蔽返回键  
	        onDoubleClickExit(event);  
	        result = true;  
	    } else {  
	        result = super.dispatchKeyEvent(event);  
	    }  
	  
	    return result;  
	}  
	
	public void onDoubleClickExit(KeyEvent event) {  
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {  
	        long nowTime = System.currentTimeMillis();  
	  
	        // Example: a press at 10000 ms shows the toast and stores 10000. A press at 11500
	        // gives 1500, which is not above 2000, so the app exits. A press at 12500 would
	        // instead show the toast again.
	        if ((nowTime - mPressedTime) > 2000) {  
	            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();  
	            mPressedTime = nowTime;  
	        } else {  
	            HGApplication.exit();
	        }  
	    }  
	}  
	  
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the push service started in onCreate. The database helper is closed here, so later
		// callers need a fresh instance.
		AsynPushService.actionStop(MainActivity.this);
		DatabaseHelper.closeInstance();
	}

}
