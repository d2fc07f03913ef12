package com.fendenia.nurse;

import android.util.Pair;

import com.fendenia.calendar.CalendarView;
import com.fendenia.calendar.CalendarView.DateState;
import com.fendenia.calendar.DateUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScheduleTest extends AppTestBase {

	/** Taps the day that is today plus the offset, moving to the next month when the day lies there. */
	private void tapDay(int offset) throws Exception {
		Calendar day = DateUtils.getCalendarInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		if (day.get(Calendar.MONTH) != DateUtils.getCalendarInstance().get(Calendar.MONTH)
				&& !text("title").endsWith((day.get(Calendar.MONTH) + 1) + "月")) {
			run("tap btn_next_month");
		}
		Calendar first = (Calendar) day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		run("tap calendar_grid:" + (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1));
	}

	private List<Pair<Calendar, DateState>> shownStates() {
		return ((CalendarView) phone.find("calendar_view")).getMonthState();
	}

	@Test
	public void marksSubmitsAndRefreshesTheWeek() throws Exception {
		login();
		for (int i = 0; i < 7; i++) {
			tapDay(i);
		}
		tapDay(0);
		run("tap calendar_btn_submit");
		assertTrue(reported().contains("toast: 提交日程成功"));
		String today = DateUtils.getDateString(DateUtils.getCalendarInstance().getTime());
		assertEquals(today, text("calendar_last_submit_time"));
		List<Pair<Calendar, DateState>> stored = DatabaseHelper.getInstance().getCalendarTable();
		assertEquals(7, stored.size());
		assertEquals(DateState.BUSY, stored.get(0).second);
		assertEquals(DateState.IDLE, stored.get(6).second);

		tapDay(6);
		assertEquals(DateState.BUSY, shownStates().get(6).second);
		run("tap btn_title_right");
		assertTrue(reported().contains("toast: 更新日程成功"));
		assertEquals(DateState.BUSY, shownStates().get(0).second);
		assertEquals(DateState.IDLE, shownStates().get(6).second);
	}

	@Test
	public void refusesToSubmitFewerThanSevenDays() throws Exception {
		login();
		tapDay(0);
		run("tap calendar_btn_submit");
		assertTrue(reported().contains("toast: 请选择今天起7日程安排"));
		assertTrue(DatabaseHelper.getInstance().getCalendarTable().isEmpty());
	}

	@Test
	public void reopeningShowsTheStoredDaysFromTodayOn() throws Exception {
		login();
		List<Pair<Calendar, DateState>> week = new ArrayList<Pair<Calendar, DateState>>();
		for (int i = -3; i < 4; i++) {
			Calendar day = DateUtils.getCalendarInstance();
			day.add(Calendar.DAY_OF_MONTH, i);
			week.add(new Pair<Calendar, DateState>(day, i == 0 ? DateState.BUSY : DateState.IDLE));
		}
		DatabaseHelper.getInstance().insertCalendarTable(week.subList(0, 6));
		assertTrue(DatabaseHelper.getInstance().getCalendarTable().isEmpty());
		DatabaseHelper.getInstance().insertCalendarTable(week);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		CalendarView calendar = (CalendarView) main.findViewById(R.id.calendar_view);
		List<Pair<Calendar, DateState>> shown = calendar.getMonthState();
		assertEquals(4, shown.size());
		assertEquals(DateState.BUSY, shown.get(0).second);
		assertTrue(DateUtils.sameDate(DateUtils.getCalendarInstance(), shown.get(0).first));
		assertEquals(DateUtils.getDateString(week.get(0).first.getTime()),
				((android.widget.TextView) main.findViewById(R.id.calendar_last_submit_time)).getText().toString());
	}

	@Test
	public void monthButtonsMoveOnlyBetweenTheWeeksMonths() throws Exception {
		login();
		Calendar last = DateUtils.getCalendarInstance();
		last.add(Calendar.DAY_OF_MONTH, 6);
		boolean spans = last.get(Calendar.MONTH) != DateUtils.getCalendarInstance().get(Calendar.MONTH);
		assertFalse(phone.find("btn_pre_month").isEnabled());
		assertEquals(spans, phone.find("btn_next_month").isEnabled());
		if (spans) {
			run("tap btn_next_month");
			assertTrue(phone.find("btn_pre_month").isEnabled());
			assertFalse(phone.find("btn_next_month").isEnabled());
		}
	}

	@Test
	public void calendarMarksOnlyDaysInItsRange() {
		CalendarView view = new CalendarView(Robolectric.buildActivity(MainActivity.class).get(), null);
		Calendar min = DateUtils.getCalendarInstance();
		min.setTime(DateUtils.getDate("2026-12-28"));
		Calendar max = (Calendar) min.clone();
		max.add(Calendar.DAY_OF_MONTH, 6);
		view.setCalendarRange(min, max);
		android.widget.GridView grid = (android.widget.GridView) view.findViewById(R.id.calendar_grid);
		// December 2026 starts on a Tuesday: two blank cells come first.
		grid.performItemClick(null, 2 + 26, 0);
		grid.performItemClick(null, 2 + 27, 0);
		grid.performItemClick(null, 2 + 28, 0);
		grid.performItemClick(null, 2 + 28, 0);
		grid.performItemClick(null, 0, 0);
		List<Pair<Calendar, DateState>> states = view.getMonthState();
		assertEquals(2, states.size());
		assertEquals("2026-12-28", DateUtils.getDateString(states.get(0).first.getTime()));
		assertEquals(DateState.IDLE, states.get(0).second);
		assertEquals(DateState.BUSY, states.get(1).second);

		List<Pair<Calendar, DateState>> outside = new ArrayList<Pair<Calendar, DateState>>();
		Calendar before = (Calendar) min.clone();
		before.add(Calendar.DAY_OF_MONTH, -1);
		outside.add(new Pair<Calendar, DateState>(before, DateState.BUSY));
		view.resetMonthState(outside);
		assertTrue(view.getMonthState().isEmpty());
	}

	@Test
	public void datesThatDoNotParseGiveNull() {
		assertNull(DateUtils.getDate("12/28/2026"));
		assertNull(DateUtils.getDate("2026-13-40"));
		assertNull(DateUtils.getDate(null));
		assertNull(DateUtils.getTimestamp("2026-12-28"));
		assertEquals("2026-12-28 00:00:00", DateUtils.getTimestamp(DateUtils.getDate("2026-12-28")));
	}
}
