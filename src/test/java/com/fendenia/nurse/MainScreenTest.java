package com.fendenia.nurse;

import android.app.Activity;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTestBase {

	private int tabColor(Activity main, int tab) {
		TabWidget tabs = (TabWidget) main.findViewById(android.R.id.tabs);
		return ((TextView) tabs.getChildAt(tab).findViewById(R.id.tv_tab)).getCurrentTextColor();
	}

	@Test
	public void tabsFollowTheTitleAndTheRefreshButton() throws Exception {
		Activity main = login();
		int selected = main.getResources().getColor(R.color.app_main_color);
		int plain = main.getResources().getColor(R.color.black);
		assertEquals("日程", text("tv_top_title"));
		assertEquals(selected, tabColor(main, 0));
		assertTrue(shown("btn_title_right"));

		run("tap tabs:1");
		assertEquals("历史订单", text("tv_top_title"));
		assertFalse(shown("btn_title_right"));
		assertEquals(selected, tabColor(main, 1));
		assertEquals(plain, tabColor(main, 0));

		run("tap tabs:2");
		assertEquals("我的", text("tv_top_title"));
		run("tap tabs:0");
		assertEquals("刷新", text("btn_title_right"));
		assertTrue(shown("btn_title_right"));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		Activity main = login();
		run("tap \"以后再说\"");
		reported();
		Phone.catchExit();
		try {
			run("back", "wait 2.5", "back");
			assertEquals(2, reported().split("toast: 再按一次退出程序").length - 1);
			assertFalse(phone.exited);
			run("wait 1", "back");
			assertTrue(phone.exited);
			assertTrue(main.isFinishing());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
