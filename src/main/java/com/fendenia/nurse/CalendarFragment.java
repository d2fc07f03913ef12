/*
 * Lets the user mark a schedule over a fixed number of days starting today, keeps it in the local
 * DatabaseHelper table and exchanges it with the server through HttpHandler. View creation limits
 * the calendar to that window and fills it from stored entries. The submit button saves the shown
 * states and posts them. Server replies arrive in onHttpReceive and are routed by their command
 * field: a successful submit saves again and updates the last-submit label, and a successful
 * update rebuilds the states from the reply, stores them and redraws. The static handler is shared
 * by every instance and released in onDetach.
 */
package com.fendenia.nurse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.calendar.CalendarView;
import com.fendenia.calendar.DateUtils;
import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.Logr;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CalendarFragment extends Fragment implements
    HttpHandler.HttpHandlerCallback {

  private CalendarView calendar;

  private View rootView;

  private static HttpHandler mHandler = null;

  private TextView tvLastSubmit;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // The inflated view is reused across calls, so it is first removed from its old parent; a view
    // can belong to only one parent when it is returned again.
    if (rootView != null) {
      ViewGroup parent = (ViewGroup) rootView.getParent();
      if (parent != null) {
        parent.removeView(rootView);
      }
    } else {
      rootView = inflater.inflate(R.layout.fragment_calendar, null);
      initView(rootView);
    }
    return rootView;
  }

  private void initView(View view) {
    Button btnSubmit = (Button) view
        .findViewById(R.id.calendar_btn_submit);
    btnSubmit.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        onSubmitCalendar();
      }
    });

    tvLastSubmit = (TextView) view
        .findViewById(R.id.calendar_last_submit_time);

    calendar = (CalendarView) view.findViewById(R.id.calendar_view);
    calendar.setOnMonthChangedListener(new CalendarView.OnMonthChangedListener() {

      @Override
      public void onChangedToPreMonth(Date dateOfMonth) {
        // Arguments are (previous allowed, next allowed). The window spans at most two months, so
        // after one step in either direction only the way back stays open.
        calendar.setMonthChangeEnable(false, true);
        calendar.setMonthState(null);
      }

      @Override
      public void onChangedToNextMonth(Date dateOfMonth) {
        calendar.setMonthChangeEnable(true, false);
        calendar.setMonthState(null);
      }
    });

    Calendar min = DateUtils.getCalendarInstance();
    Calendar max = DateUtils.getCalendarInstance();
    // max is today plus DEFAULT-1 days, so the range holds DEFAULT days including today. For
    // example, with 7 days and today the 28th of a 30-day month, max is the 4th of the next month
    // and forward navigation is enabled.
    max.add(Calendar.DAY_OF_MONTH, DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT - 1);

    calendar.setMonthChangeEnable(false, min.get(Calendar.MONTH) != max
        .get(Calendar.MONTH));
    calendar.setCalendarRange(min, max);

    initCalendarsOfMonth();
  }

  void initCalendarsOfMonth() {
    List<Pair<Calendar, CalendarView.DateState>> calListPair = getCalendarsOfMonth();
    if (calListPair != null) {
      calendar.setMonthState(calListPair);
      calListPair.clear();
    }
  }

  /**
   * The label shows the first stored entry's date before trimming. Only leading entries are
   * dropped: the loop stops at the first one dated today or later.
   */
  private List<Pair<Calendar, CalendarView.DateState>> getCalendarsOfMonth() {
    DatabaseHelper db = DatabaseHelper.getInstance();
    List<Pair<Calendar, CalendarView.DateState>> calListPair = db.getCalendarTable();

    if (calListPair.size() > 0) {
      Calendar today = DateUtils.getCalendarInstance();

      tvLastSubmit.setText(DateUtils.getDateString(calListPair.get(0).first
          .getTime()));

      // drop the entries before today
      while (calListPair.size() > 0) {
        Pair<Calendar, CalendarView.DateState> pair = calListPair.get(0);
        // before() compares instants, so an entry from earlier on today's date would count as
        // past; sameDate keeps it.
        if (!pair.first.before(today)
            || DateUtils.sameDate(pair.first, today)) {
          return calListPair;
        }
        calListPair.remove(0);
      }
    }
    return calListPair;
  }

  /**
   * Does nothing without a logged-in user; the reply is handled by the "calendarupdate" branch of
   * onHttpReceive.
   */
  public void onRefreshCalendar() {
    if (DatabaseHelper.getCurrentUserId() == null) {
      return;
    }

    Map<String, String> map = new HashMap<String, String>();
    map.put("command", "calendarupdate");
    map.put("id", DatabaseHelper.getCurrentUserId());
    mHandler = HttpHandler.getInstance(mHandler, this);
    mHandler.startHttpByPost(map, true);
  }

  @Override
  public void onHttpReceive(boolean success, String message) {
    // Failed or empty replies are dropped without any toast.
    if (success == false || message == null) {
      return;
    }
    String cmd;
    try {
      final JSONObject jsonObject = new JSONObject(message);
      cmd = jsonObject.getString("command");
      // The reply's command field tells which request it answers. Unknown commands are ignored,
      // and malformed JSON is only logged.
      boolean result = CommonUtils.getHttpResult(message);

      if (cmd.equals("calendarsubmit")) {
        Toast.makeText(getActivity(),
            result ? "提交日程成功" : "提交日程失败",
            Toast.LENGTH_SHORT).show();
        if (result) {
          onUpdateDatabase();
        }
      } else if (cmd.equals("calendarupdate")) {
        Toast.makeText(getActivity(),
            result ? "更新日程成功" : "更新日程失败",
            Toast.LENGTH_SHORT).show();
        if (result) {
          onUpdateCalendar(jsonObject);
        }
      }
    } catch (Exception e) {
      Logr.d("exception");
    }
  }

  public void onUpdateCalendar(JSONObject jsonObject) {
    if (jsonObject == null) {
      return;
    }

    try {
      int days = jsonObject.getInt("days");
      // The reply must cover exactly the default number of days; otherwise nothing is stored.
      if (DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT != days) {
        Logr.d("invalid dates" + Integer.toString(days));
        return;
      }

      String dateString = jsonObject.getString("begindate");
      Date beginDate = DateUtils.getDate(dateString);
      if (beginDate == null) {
        Logr.d("invalid date format");
        return;
      }

      List<Pair<Calendar, CalendarView.DateState>> calListPair = new ArrayList<Pair<Calendar, CalendarView.DateState>>();

      Calendar cal = DateUtils.getCalendarInstance();
      cal.setTime(beginDate);

      // Builds one entry per day from begindate. Day i's state is read under key
      // HGAPP_ARRAY_CALENDAR[i] as a DateState ordinal, so with begindate on the 1st, i = 2 gives
      // the 3rd. A bad ordinal throws before the insert, leaving the table unchanged.
      for (int i = 0; i < days; ++i) {
        Calendar oneDay = DateUtils.getCalendarInstance();
        // The date is copied before cal advances, so each pair holds its own Calendar.
        oneDay.setTime(cal.getTime());

        cal.add(Calendar.DAY_OF_MONTH, 1);

        int state = jsonObject
            .getInt(DatabaseHelper.HGAPP_ARRAY_CALENDAR[i]);
        CalendarView.DateState dateState = CalendarView.DateState.values()[state];

        calListPair.add(new Pair<Calendar, CalendarView.DateState>(oneDay,
            dateState));
      }

      DatabaseHelper db = DatabaseHelper.getInstance();
      db.insertCalendarTable(calListPair);
      calListPair.clear();

      // Reloading from the table trims past days and refreshes the last-submit label.
      calListPair = getCalendarsOfMonth();
      calendar.resetMonthState(calListPair);
    } catch (Exception e) {
    }
  }

  public void onSubmitCalendar() {
    List<Pair<Calendar, CalendarView.DateState>> calListPair = calendar
        .getMonthState();
    // The submit goes ahead only when the view holds a state for every day of the window.
    if (calListPair.size() != DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT) {
      Toast.makeText(getActivity(),
          "请选择今天起" + Integer.toString(DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT) + "日程安排",
          Toast.LENGTH_SHORT).show();
      Logr.d("Calendar size is sbubmit %s",
          Integer.toString(calListPair.size()));

      return;
    }

    DatabaseHelper db = DatabaseHelper.getInstance();
    // The table is written before the request is sent, so local data changes even if the submit
    // later fails.
    db.insertCalendarTable(calListPair);

    String submitDay = DateUtils
        .getDateString(calListPair.get(0).first.getTime());
    Map<String, String> map = new HashMap<String, String>();

    map.put("command", "calendarsubmit");
    map.put("id", DatabaseHelper.getCurrentUserId());

    map.put("begindate", submitDay);
    map.put("days", Integer.toString(DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT));

    // Each day's state is sent as its ordinal under the same key onUpdateCalendar reads it from.
    for (int i = 0; i < DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT; ++i) {
      map.put(DatabaseHelper.HGAPP_ARRAY_CALENDAR[i],
          Integer.toString(calListPair.get(i).second.ordinal()));
    }

    mHandler = HttpHandler.getInstance(mHandler, this);
    mHandler.startHttpByPost(map, true);

    calListPair.clear();
  }

  // called while calendar submitted sucessfully
  public void onUpdateDatabase() {
    List<Pair<Calendar, CalendarView.DateState>> calListPair = calendar
        .getMonthState();
    if (calListPair.size() != DatabaseHelper.HGAPP_CALENDAR_DAY_DEFAULT) {
      return;
    }

    DatabaseHelper db = DatabaseHelper.getInstance();
    db.insertCalendarTable(calListPair);

    String submitDay = DateUtils
        .getDateString(calListPair.get(0).first.getTime());
    tvLastSubmit.setText(submitDay);
    calListPair.clear();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Releases this fragment from the shared static handler once it leaves its activity.
    HttpHandler.detach(mHandler, this);
  }
}
