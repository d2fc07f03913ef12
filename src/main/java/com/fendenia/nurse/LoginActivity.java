/*
 * Login screen. It checks that phone and password are filled in and that the phone is a mobile
 * number, then posts a login command. On a positive reply it parses the profile JSON and stores it
 * through DatabaseHelper, which makes it the current user. It then opens MainActivity and closes
 * itself. A negative result shows a toast. The static HTTP handler is shared by all instances and
 * detached from this one in onDestroy.
 */
package com.fendenia.nurse;

import android.content.Intent;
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

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends CommonActivity implements HttpHandler.HttpHandlerCallback{
	private EditText mUser;
	private EditText mPassword;
	//static member
	private static HttpHandler mHandler = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_login);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);
		mUser = (EditText)findViewById(R.id.et_login_user);
		mPassword = (EditText)findViewById(R.id.et_login_passwd);
		initView();
	}
	private void initView(){
		TextView title = (TextView) findViewById(R.id.tv_top_title);
		title.setText("登陆");
		Button btRight = (Button) findViewById(R.id.btn_title_right);
		btRight.setVisibility(View.GONE);
		Button btLeft = (Button) findViewById(R.id.btn_title_left);
		btLeft.setVisibility(View.GONE);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpHandler.detach(mHandler, this);
	}
	
	void onNetworkLogin(){
		Map<String, String> map = new HashMap<String, String>();
		map.put("command", DatabaseHelper.HGAPP_CMD_LOGIN);
		map.put("phone", mUser.getText().toString());
		map.put("password", mPassword.getText().toString());
		// The existing handler and this callback are passed in, and the returned handler is kept
		// so onDestroy can detach it.
		mHandler = HttpHandler.getInstance(mHandler, this);
		mHandler.startHttpByPost(map, true, "正在登陆...");
	}
	@Override
	public void onHttpReceive(boolean success, String message) {
		if(success){
			if(CommonUtils.getHttpResult(message)) {
				// If parsing fails, no user row is written and the login screen stays.
				Map<String, Object> personInfo = parseHttpMessage(message);
				if (personInfo == null) {
					Toast.makeText(this, "登陆失败", Toast.LENGTH_SHORT).show();
					return;
				}
				DatabaseHelper dbHelper = DatabaseHelper.getInstance();
				dbHelper.insertUserInfoTable(personInfo);
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				// Finishing removes the login screen, so Back from MainActivity does not return to
				// it.
				finish();
			}else{
				Toast.makeText(this, "账户不存在或密码错误", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void onMainLogin(View v) {
		// Empty fields are checked first, so the format check below only runs on a non-empty phone
		// number.
		if(("".equals(mUser.getText().toString()))||("".equals(mPassword.getText().toString()))){
			Toast.makeText(this, "帐号或者密码不能为空,请输入后再登录", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!CommonUtils.isMobileNO(mUser.getText().toString())){
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		onNetworkLogin();
	}
	
	public void onForgetPassword(View v){
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, RegisterActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Returns null if any field is missing or has the wrong type, because getString and getInt
	 * throw JSONException. deviceID and userId are written to preferences before the remaining
	 * fields are read. So they stay saved even when a later field fails and no user row is stored.
	 */
	private Map<String, Object> parseHttpMessage(String message) {
		Map<String, Object> personInfo = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(message);
			/*
			 * id	符号
			 *name	字符型
			 *sex	符号
			 *age	数值型
			 *location	字符型
			 *phone	符号
			 *standing	数值型
			 *skill	字符型
			 *hospital	字符型
			 *image	字符型
			 *salary	字符型
			 * */
			personInfo.put(DatabaseHelper.HGAPP_USER_ID, obj.getString(DatabaseHelper.HGAPP_USER_ID));
			personInfo.put(DatabaseHelper.HGAPP_USER_DEVICEID, obj.getString(DatabaseHelper.HGAPP_USER_DEVICEID));
			CommonUtils.putPreferenceValue("deviceID", obj.getString(DatabaseHelper.HGAPP_USER_DEVICEID));
			CommonUtils.putPreferenceValue("userId", obj.getString(DatabaseHelper.HGAPP_USER_ID));
			personInfo.put(DatabaseHelper.HGAPP_USER_NAME, obj.getString(DatabaseHelper.HGAPP_USER_NAME));
			// age and standing are read as ints to match the INTEGER columns; the other fields are
			// read as text.
			personInfo.put(DatabaseHelper.HGAPP_USER_AGE, obj.getInt(DatabaseHelper.HGAPP_USER_AGE));
			personInfo.put(DatabaseHelper.HGAPP_USER_SEX, obj.getString(DatabaseHelper.HGAPP_USER_SEX));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_LOCATION, obj.getString(DatabaseHelper.HGAPP_USER_LOCATION));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_PHONE, obj.getString(DatabaseHelper.HGAPP_USER_PHONE));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_STANDING, obj.getInt(DatabaseHelper.HGAPP_USER_STANDING));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_HOSPITAL, obj.getString(DatabaseHelper.HGAPP_USER_HOSPITAL));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_SALARY, obj.getString(DatabaseHelper.HGAPP_USER_SALARY));
			
			personInfo.put(DatabaseHelper.HGAPP_USER_SKILL, obj.getString(DatabaseHelper.HGAPP_USER_SKILL));
		
			personInfo.put(DatabaseHelper.HGAPP_USER_IMAGE, obj.getString(DatabaseHelper.HGAPP_USER_IMAGE));
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return personInfo;
	}

}
