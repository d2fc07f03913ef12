package com.fendenia.nurse;

import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendenia.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTestBase {

	private Map<?, ?> row(int n) {
		return (Map<?, ?>) ((ListView) phone.find("list")).getItemAtPosition(n + 1);
	}

	private int rows() {
		return ((HeaderViewListAdapter) ((ListView) phone.find("list")).getAdapter()).getWrappedAdapter().getCount();
	}

	@Test
	public void pagesRefreshesAndDeletesOrders() throws Exception {
		login();
		run("tap tabs:1");
		assertEquals(5, rows());
		assertEquals("张先生 居家陪护 3天", row(0).get("orderinfo"));
		assertEquals("¥780", row(0).get("price"));
		assertEquals("已完成>>", row(0).get("status"));

		run("tap xlistview_footer_content");
		assertEquals(7, rows());
		assertEquals("周老太太 住院陪护 3天", row(6).get("orderinfo"));
		run("tap xlistview_footer_content");
		assertTrue(reported().contains("toast: 已经是最新"));
		assertEquals(7, rows());

		run("pull list");
		assertEquals(5, rows());

		run("longtap list:1", "tap \"删除\"");
		assertEquals(4, rows());
		assertEquals("赵老先生 居家陪护 7天", row(1).get("orderinfo"));
	}

	@Test
	public void rowIconFollowsTheOrderType() {
		OrderItemAdapter adapter = new OrderItemAdapter(Robolectric.buildActivity(MainActivity.class).get(), null, 0, null, null);
		ImageView home = new ImageView(org.robolectric.RuntimeEnvironment.getApplication());
		ImageView hospital = new ImageView(org.robolectric.RuntimeEnvironment.getApplication());
		adapter.setViewImage(home, 0);
		adapter.setViewImage(hospital, 1);
		assertEquals(R.drawable.icon_order_home, shadowOf(home.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_order_hospital, shadowOf(hospital.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void withNoOrdersTheEmptyViewOpensTheNetworkSettings() throws Exception {
		login();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		CommonUtils.putPreferenceValue("serverUrl", "http://127.0.0.1:" + closed.getLocalPort());
		run("tap tabs:1");
		assertTrue(shown("empty"));
		assertFalse(phone.find("xlistview_footer_content").isShown());
		run("tap empty");
		assertTrue(reported().contains("leaves the app: android.settings.WIRELESS_SETTINGS"));
	}

	@Test
	public void commentsLoadFiveAPage() throws Exception {
		login();
		run("tap tabs:2", "tap custom_comment");
		assertTrue(phone.top() instanceof CommentActivity);
		assertEquals(5, rows());
		assertEquals("张先生", row(0).get("username"));
		assertEquals(5, row(0).get("score"));
		run("tap xlistview_footer_content");
		assertEquals(6, rows());
		assertFalse(shown("empty"));
	}
}
