package com.fendenia.nurse;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;

import com.fendenia.listview.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
	private XListView list;
	private int refreshes;
	private int loads;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new XListView(activity, null);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a" }));
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
	}

	private void pull(int distance) {
		long now = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
		for (int y = 10; y <= distance; y += 10) {
			list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, distance, 0));
	}

	@Test
	public void refreshesOnlyWhenPulledPastTheHeader() {
		pull(60);
		assertEquals(0, refreshes);
		pull(300);
		assertEquals(1, refreshes);
		pull(300);
		assertEquals(1, refreshes);
		list.stopRefresh();
		pull(300);
		assertEquals(2, refreshes);
	}

	@Test
	public void footerLoadsOnceAtATimeAndNotWhenDisabled() {
		list.setPullLoadEnable(false);
		list.firstLoadMore();
		assertEquals(0, loads);
		list.setPullLoadEnable(true);
		list.firstLoadMore();
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(1, loads);
		list.stopLoadMore();
		list.findViewById(R.id.xlistview_footer_content).performClick();
		assertEquals(2, loads);
	}
}
