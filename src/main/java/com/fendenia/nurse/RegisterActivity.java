/*
 * Resets the password for a phone number. onSubmitSecret checks the phone format and that both new
 * passwords match, then posts the reset command with phone and password through a static
 * HttpHandler. onHttpReceive finishes the screen on a true result and reports failure otherwise,
 * and onDestroy detaches the activity from the handler.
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

/**
 * 忘记密码：输入手机号码与两次新密码，向服务器重置密码
 */
public class RegisterActivity extends CommonActivity implements HttpHandler.HttpHandlerCallback {
	private static HttpHandler mHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.CustomTheme);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_register);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_titlebar);

		((TextView) findViewById(R.id.tv_top_title)).setText("忘记密码");
		findViewById(R.id.btn_title_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		((Button) findViewById(R.id.btn_title_right)).setVisibility(View.GONE);
	}

	public void onSubmitSecret(View v) {
		String phone = ((EditText) findViewById(R.id.et_mobileNo)).getText().toString();
		String password = ((EditText) findViewById(R.id.et_reg_passwd)).getText().toString();
		String again = ((EditText) findViewById(R.id.et_reg_repasswd)).getText().toString();
		// The checks run in order, so a bad phone is reported before any password problem, and
		// nothing is sent until both pass.
		if (!CommonUtils.isMobileNO(phone)) {
			Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}
		// An empty password also gets the mismatch message, even when both fields are empty.
		if ("".equals(password) || !password.equals(again)) {
			Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("command", DatabaseHelper.HGAPP_CMD_RESET_PASSWORD);
		map.put(DatabaseHelper.HGAPP_ACCOUNT_PHONE, phone);
		map.put(DatabaseHelper.HGAPP_ACCOUNT_PASSWORD, password);
		mHandler = HttpHandler.getInstance(mHandler, this);
		mHandler.startHttpByPost(map, true, "正在提交...");
	}

	@Override
	public void onHttpReceive(boolean success, String message) {
		// When success is false, nothing is shown here.
		if (success) {
			if (CommonUtils.getHttpResult(message)) {
				Toast.makeText(this, "密码重置成功，请重新登录", Toast.LENGTH_SHORT).show();
				// Finishing returns to the screen below, where the new password is the one that
				// works.
				finish();
			} else {
				Toast.makeText(this, "密码重置失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HttpHandler.detach(mHandler, this);
	}
}
