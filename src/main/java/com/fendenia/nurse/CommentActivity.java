/*
 * Shows a paged list of customer reviews for the current user, fetched from the server five at a
 * time. Pull-to-refresh asks from offset 0 and load-more from the current item count; both build
 * the same request and send it through a static handler shared by all instances. Each reply stops
 * the list's spinners, is parsed into maps in listItems and updates the empty view and the
 * load-more switch. A reply with start 0 replaces the list, and any other start appends to it.
 */
package com.fendenia.nurse;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.listview.XListView;
import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonActivity;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.Logr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentActivity extends CommonActivity implements
    XListView.IXListViewListener, HttpHandler.HttpHandlerCallback {

  private TextView mTopTitle;
  Button mBtnLeft;
  Button mBtnRight;

  /** XListView **/
  private TextView mEmptyView;
  private XListView mListView;
  private ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
  CommentItemAdapter listItemAdapter;
  
  private static HttpHandler mHandler = null;

  /** onCreate & initView & onDestroy **/
  @Override
  public void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.CustomTheme);
    
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.activity_comment);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
        R.layout.layout_titlebar);
    initView();
    mListView.firstLoadMore();
  }

  private void initView() {
    mTopTitle = (TextView) findViewById(R.id.tv_top_title);
    mTopTitle.setText("客户评价");

    mBtnLeft = (Button) findViewById(R.id.btn_title_left);
    mBtnLeft.setVisibility(View.VISIBLE);
    mBtnLeft.setText("返回");
    mBtnLeft.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        CommentActivity.this.finish();
      }
    });

    mBtnRight = (Button) findViewById(R.id.btn_title_right);
    mBtnRight.setVisibility(View.GONE);

    mEmptyView = (TextView) findViewById(android.R.id.empty);
    mListView = (XListView) findViewById(android.R.id.list);
    mListView.setPullLoadEnable(true);
    mListView.setXListViewListener(this);
    initListView();

  }

  private void initListView() {
    // The keys match the view ids by position ("username" to comment_user, and so on) and must
    // match the keys filled in parseHttpMessage.
    listItemAdapter = new CommentItemAdapter(this, listItems,
        R.layout.list_comment_item, new String[] { "username", "date", "score", "comment" },
        new int[] { R.id.comment_user, R.id.comment_date, R.id.comment_score, R.id.comment_text });
    mListView.setAdapter(listItemAdapter);
  }

  private void onLoad() {
    mListView.stopRefresh();
    mListView.stopLoadMore();
    mListView.setRefreshTime("刚刚");
  }

  @Override
  public void onRefresh() {
    mEmptyView.setVisibility(View.GONE);
    httpRequestComment(0);
  }

  @Override
  public void onLoadMore() {
    mEmptyView.setVisibility(View.GONE);
    // The offset is the number of items already loaded, so with 10 items the request asks for
    // start 10, number 5.
    httpRequestComment(listItems.size());
  }

  private void httpRequestComment(int start) {
    Map<String, String> map = new HashMap<String, String>();
    map.put("command", "comment");
    map.put("id", DatabaseHelper.getCurrentUserId());
    map.put("start", Integer.toString(start));
    map.put("number", Integer.toString(5));
    
    mHandler = HttpHandler.getInstance(mHandler, this);
    mHandler.startHttpByPost(map, false);
  }

  @Override
  public void onHttpReceive(boolean success, String message) {
    // Spinners stop on every reply, failures included.
    onLoad();
    if (success && message != null) {
      parseHttpMessage(message);
    }

    mEmptyView.setVisibility(listItems.size() == 0 ? View.VISIBLE
        : View.GONE);
    // Load-more is turned off while the list is empty; refresh still works.
    mListView.setPullLoadEnable(listItems.size() == 0 ? false : true);
  }
  
  private void parseHttpMessage(String message) {
    boolean result = CommonUtils.getHttpResult(message);

    try {
      JSONObject jsonObject = new JSONObject(message);
      // These fields are read before result is checked, so a failure reply without them ends in
      // the catch block, which shows the same error toast.
      int start = jsonObject.getInt("start");
      int number = jsonObject.getInt("number");
      String array = jsonObject.getString("array");
      JSONArray resultArray = new JSONArray(array);

      if (!result) {
        Toast.makeText(this, "获取订单失败", Toast.LENGTH_SHORT).show();
      } else {
        // A count of zero returns before clearing, so the items already shown are kept.
        if (number == 0) {
          Toast.makeText(this, "已经是最新", Toast.LENGTH_SHORT).show();
          return;
        }

        // Start 0 comes from a refresh, so the new page replaces the old items.
        if (start == 0) {
          listItems.clear();
        }

        // get information for listitem
        for (int i = 0; i < resultArray.length(); ++i) {
          JSONObject subJson = (JSONObject) resultArray.get(i);
          HashMap<String, Object> map = new HashMap<String, Object>();
          map.put("username", subJson.getString("username"));
          map.put("date",subJson.getString("date"));
          map.put("score", subJson.getInt("score"));
          map.put("comment", subJson.getString("comment"));
          listItems.add(map);
        }

        listItemAdapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
      Logr.d("Commnt list exception");
      Toast.makeText(this, "获取订单失败", Toast.LENGTH_SHORT).show();
    }
  }
  

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Detaches this activity from the shared static handler when the screen is destroyed.
    HttpHandler.detach(mHandler, this);
  }
}
