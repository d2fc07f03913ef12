package com.fendenia.nurse;

import android.os.Looper;

import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestFailureTest extends AppTestBase {
	/** The handler holds its callback weakly. */
	private HttpHandler.HttpHandlerCallback callback;

	@Test
	public void noServerListeningShowsTheConnectToast() throws Exception {
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		CommonUtils.putPreferenceValue("serverUrl", "http://127.0.0.1:" + closed.getLocalPort());
		phone.launch();
		run("type et_login_user 13800000001", "type et_login_passwd 123456", "tap bt_login_login_btn");
		assertTrue(reported().contains("toast: 网络无法连接！"));
		assertTrue(phone.top() instanceof LoginActivity);
	}

	@Test
	public void aReplyLaterThanFifteenSecondsTimesOut() throws Exception {
		ServerSocket silent = new ServerSocket(0);
		try {
			CommonUtils.putPreferenceValue("serverUrl", "http://127.0.0.1:" + silent.getLocalPort());
			phone.launch();
			run("type et_login_user 13800000001", "type et_login_passwd 123456");
			phone.find("bt_login_login_btn").performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
			assertNull(ShadowToast.getTextOfLatestToast());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals("网络连接超时！", ShadowToast.getTextOfLatestToast());
		} finally {
			silent.close();
		}
	}

	@Test
	public void anotherStatusThanOkFailsWithoutData() throws Exception {
		final Object[] received = new Object[2];
		callback = new HttpHandler.HttpHandlerCallback() {
			@Override
			public void onHttpReceive(boolean status, String msgJson) {
				received[0] = status;
				received[1] = msgJson;
			}
		};
		HttpHandler handler = HttpHandler.getInstance(null, callback);
		Map<String, String> map = new HashMap<String, String>();
		map.put("command", "files/none");
		handler.startHttpByGet(map, false);
		phone.settle();
		assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
		assertFalse((Boolean) received[0]);
		assertNull(received[1]);

		map.put("command", "checkversion");
		handler.startHttpByGet(map, false);
		phone.settle();
		assertTrue((Boolean) received[0]);
		assertTrue(CommonUtils.getHttpResult((String) received[1]));
	}
}
