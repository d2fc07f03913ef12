/*
 * Shows one month as a grid whose cells DayAdapter builds from mMonth as "yyyy-MM-dd" strings,
 * with marks kept in mMarks under the same key. The arrow buttons move mMonth by one month and
 * then tell the listener, while day taps go through onDayTapped, which changes mMarks and redraws.
 * setCalendarRange must run before any day can be tapped or returned by getMonthState, since
 * isInRange is false while mMinDate is null.
 */
package com.fendenia.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fendenia.nurse.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One month of days. Days inside the range (setCalendarRange) can be tapped: an unmarked day
 * becomes IDLE, a marked one toggles between IDLE and BUSY.
 */
public class CalendarView extends LinearLayout {

	/** The ordinal is what the calendar table and the server store. */
	public enum DateState {
		IDLE, BUSY
	}

	public interface OnMonthChangedListener {
		void onChangedToPreMonth(Date dateOfMonth);

		void onChangedToNextMonth(Date dateOfMonth);
	}

	private OnMonthChangedListener mMonthListener;
	/**
	 * Kept on the first day of the shown month by showMonth; DayAdapter counts its cells from it.
	 */
	private Calendar mMonth = DateUtils.getCalendarInstance();
	/**
	 * Inclusive range bounds as date strings, null until setCalendarRange.
	 */
	private String mMinDate;
	private String mMaxDate;
	/** Marked days by "yyyy-MM-dd", which sorts in date order. */
	private TreeMap<String, DateState> mMarks = new TreeMap<String, DateState>();
	private Button mBtnPre;
	private Button mBtnNext;
	private TextView mTitle;
	private DayAdapter mAdapter = new DayAdapter();

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.calendar_month, this, true);
		mTitle = (TextView) findViewById(R.id.title);
		mBtnPre = (Button) findViewById(R.id.btn_pre_month);
		mBtnNext = (Button) findViewById(R.id.btn_next_month);
		mBtnPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The month moves before the listener runs, so the listener gets the first day of
				// the newly shown month.
				showMonth(-1);
				if (mMonthListener != null) {
					mMonthListener.onChangedToPreMonth(mMonth.getTime());
				}
			}
		});
		mBtnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMonth(1);
				if (mMonthListener != null) {
					mMonthListener.onChangedToNextMonth(mMonth.getTime());
				}
			}
		});
		GridView grid = (GridView) findViewById(R.id.calendar_grid);
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Blank leading cells give null, which onDayTapped ignores.
				onDayTapped(mAdapter.getItem(position));
			}
		});
		// Moves the current date to the first of its month and draws that month.
		showMonth(0);
	}

	public void setOnMonthChangedListener(OnMonthChangedListener listener) {
		mMonthListener = listener;
	}

	public void setMonthChangeEnable(boolean pre, boolean next) {
		mBtnPre.setEnabled(pre);
		mBtnNext.setEnabled(next);
	}

	public void setCalendarRange(Calendar min, Calendar max) {
		mMinDate = DateUtils.getDateString(min.getTime());
		mMaxDate = DateUtils.getDateString(max.getTime());
		// Shows the month holding the range's first day; showMonth then moves it to the first of
		// that month.
		mMonth.setTime(min.getTime());
		showMonth(0);
	}

	/** Marks the given days (null only redraws). */
	public void setMonthState(List<Pair<Calendar, DateState>> states) {
		if (states != null) {
			for (Pair<Calendar, DateState> pair : states) {
				// A later pair for the same day replaces an earlier one; marks outside the shown
				// month are kept as well.
				mMarks.put(DateUtils.getDateString(pair.first.getTime()), pair.second);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	public void resetMonthState(List<Pair<Calendar, DateState>> states) {
		// Unlike setMonthState, this drops every earlier mark, including taps not yet read back.
		mMarks.clear();
		setMonthState(states);
	}

	/** A new list of the marked days inside the range, in date order. */
	public List<Pair<Calendar, DateState>> getMonthState() {
		List<Pair<Calendar, DateState>> states = new ArrayList<Pair<Calendar, DateState>>();
		for (Map.Entry<String, DateState> mark : mMarks.entrySet()) {
			// Marks outside the range stay in mMarks but are left out of the result.
			if (isInRange(mark.getKey())) {
				Calendar day = DateUtils.getCalendarInstance();
				// Keys come from getDateString, so they parse back, giving midnight of that day.
				day.setTime(DateUtils.getDate(mark.getKey()));
				states.add(new Pair<Calendar, DateState>(day, mark.getValue()));
			}
		}
		return states;
	}

	private boolean isInRange(String date) {
		// Plain string comparison works because the fixed "yyyy-MM-dd" form sorts as dates do.
		return mMinDate != null && date.compareTo(mMinDate) >= 0 && date.compareTo(mMaxDate) <= 0;
	}

	private void onDayTapped(String date) {
		if (date == null || !isInRange(date)) {
			return;
		}
		// An unmarked day gets null from the map, which is not IDLE, so it becomes IDLE; IDLE
		// becomes BUSY and BUSY becomes IDLE.
		mMarks.put(date, mMarks.get(date) == DateState.IDLE ? DateState.BUSY : DateState.IDLE);
		mAdapter.notifyDataSetChanged();
	}

	private void showMonth(int offset) {
		// Setting day 1 before adding keeps a day such as the 31st from being clamped into a
		// shorter month.
		mMonth.set(Calendar.DAY_OF_MONTH, 1);
		mMonth.add(Calendar.MONTH, offset);
		mTitle.setText(mMonth.get(Calendar.YEAR) + "年" + (mMonth.get(Calendar.MONTH) + 1) + "月");
		mAdapter.notifyDataSetChanged();
	}

	/** Blank cells up to the month's first weekday, then one cell a day. */
	private class DayAdapter extends BaseAdapter {
		private int getLeadingBlanks() {
			// Sunday is the first column: a month starting on a Wednesday (DAY_OF_WEEK 4) gets 4 -
			// 1 = 3 blanks.
			return mMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		}

		@Override
		public int getCount() {
			// That month with 31 days has 3 + 31 = 34 cells.
			return getLeadingBlanks() + mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		@Override
		public String getItem(int position) {
			// In that month, position 3 gives offset 0, the first of the month, and positions 0 to
			// 2 are blanks.
			int day = position - getLeadingBlanks();
			if (day < 0) {
				return null;
			}
			Calendar cal = (Calendar) mMonth.clone();
			cal.add(Calendar.DAY_OF_MONTH, day);
			return DateUtils.getDateString(cal.getTime());
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused, so every property is set again on each call.
			TextView cell = convertView != null ? (TextView) convertView : new TextView(getContext());
			cell.setGravity(Gravity.CENTER);
			cell.setPadding(0, 8, 0, 8);
			String date = getItem(position);
			// The shown number is the offset plus one, so position 3 shows 1.
			cell.setText(date == null ? "" : String.valueOf(position - getLeadingBlanks() + 1));
			DateState state = date == null ? null : mMarks.get(date);
			cell.setBackgroundResource(state == DateState.IDLE ? R.drawable.icon_status_idle
					: state == DateState.BUSY ? R.drawable.icon_status_busy : 0);
			cell.setTextColor(getResources().getColor(date != null && isInRange(date)
					? R.color.calendar_text_active : R.color.calendar_text_unselectable));
			return cell;
		}
	}
}
