/*
 * Drives the login and password-reset screens through AppTestBase's phone. It checks the stored
 * session, the toasts and which activity ends on top, and also calls the phone and reply-result
 * helpers directly.
 */
package com.fendenia.nurse;

import com.fendenia.utils.CommonUtils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

	@Test
	public void logsInWithTheSeededAccount() throws Exception {
		phone.launch();
		assertEquals("登陆", text("tv_top_title"));
		run("type et_login_user 13800000001", "type et_login_passwd 123456", "tap bt_login_login_btn");
		assertTrue(phone.top() instanceof MainActivity);
		// A successful login leaves the user id in DatabaseHelper and in preferences, together
		// with the profile and a device id.
		assertEquals("1001", DatabaseHelper.getCurrentUserId());
		assertEquals("王丽", DatabaseHelper.getInstance().getUserInfoString("name"));
		assertEquals(32, DatabaseHelper.getInstance().getUserInfoInt("age"));
		assertEquals("1001", CommonUtils.getPreferenceString("userId", null));
		assertEquals("nurse-device-1001", CommonUtils.getPreferenceString("deviceID", null));
	}

	@Test
	public void refusesMissingWrongAndBadlyFormedAccounts() throws Exception {
		phone.launch();
		run("tap bt_login_login_btn");
		// reported clears the log it reads, so each check sees only the toasts from the steps just
		// run.
		assertTrue(reported().contains("toast: 帐号或者密码不能为空,请输入后再登录"));
		run("type et_login_user 12345", "type et_login_passwd 123456", "tap bt_login_login_btn");
		assertTrue(reported().contains("toast: 请输入正确的手机号码"));
		run("type et_login_user 13800000001", "type et_login_passwd 654321", "tap bt_login_login_btn");
		assertTrue(reported().contains("toast: 账户不存在或密码错误"));
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		phone.launch();
		run("tap bt_forget_passwd", "type et_mobileNo 13800000001", "type et_reg_passwd 888888",
				"type et_reg_repasswd 888888", "tap btn_submit_secret");
		assertTrue(reported().contains("finished RegisterActivity"));
		// The reset changed the server's account, so within the same test the old password is
		// refused and the new one is accepted.
		run("type et_login_user 13800000001", "type et_login_passwd 123456", "tap bt_login_login_btn");
		assertTrue(reported().contains("toast: 账户不存在或密码错误"));
		run("type et_login_passwd 888888", "tap bt_login_login_btn");
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void resetSendsNothingForUnequalPasswordsOrABadPhone() throws Exception {
		phone.launch();
		run("tap bt_forget_passwd", "type et_mobileNo 13800000001", "type et_reg_passwd 888888",
				"type et_reg_repasswd 777777", "tap btn_submit_secret");
		assertTrue(reported().contains("toast: 两次输入的密码不一致"));
		// Now both passwords match, so the bad phone is what gets reported.
		run("type et_mobileNo 1380", "type et_reg_repasswd 888888", "tap btn_submit_secret");
		assertTrue(reported().contains("toast: 请输入正确的手机号码"));
		assertTrue(phone.top() instanceof RegisterActivity);
		// Nothing was sent, so the original password still logs in.
		run("back", "type et_login_user 13800000001", "type et_login_passwd 123456", "tap bt_login_login_btn");
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void phoneNumbersAndReplyResults() {
		assertTrue(CommonUtils.isMobileNO("13800000001"));
		assertFalse(CommonUtils.isMobileNO("12345"));
		assertFalse(CommonUtils.isMobileNO("23800000001"));
		// Twelve digits fail the length rule.
		assertFalse(CommonUtils.isMobileNO("138000000012"));
		assertTrue(CommonUtils.getHttpResult("{\"result\":true}"));
		assertFalse(CommonUtils.getHttpResult("{\"result\":false}"));
		// A reply without a result key counts as false, as does text that is not JSON.
		assertFalse(CommonUtils.getHttpResult("{\"command\":\"login\"}"));
		assertFalse(CommonUtils.getHttpResult("<html>"));
		assertFalse(CommonUtils.getHttpResult(null));
	}
}
