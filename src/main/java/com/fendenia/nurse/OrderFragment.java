/*
 * Shows the order history tab as a paged XListView filled by HTTP posts. Pull-to-refresh asks for
 * items from offset 0, and load-more asks from the current list size, five at a time. Both replies
 * arrive in onHttpReceive, which stops the list indicators, parses the JSON into listItems and
 * toggles the empty view and load-more. The view is built once and reused. A long-press menu
 * offers delete and view.
 */
package com.fendenia.nurse;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.listview.XListView;
import com.fendenia.network.HttpHandler;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.Logr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderFragment extends Fragment implements XListView.IXListViewListener, HttpHandler.HttpHandlerCallback{
	private View rootView;
	private XListView mListView;
	/**
	 * Backing list shared with the adapter. Each map holds the five keys bound in initListView,
	 * plus "id".
	 */
	private ArrayList<HashMap<String, Object>> listItems=new ArrayList<HashMap<String, Object>>();
	OrderItemAdapter mOrderAdapter;
	public TextView mEmptyView;
	/**
	 * Static, so it is shared by every instance. getInstance receives the current handler and this
	 * callback, and onDetach hands both to detach.
	 */
	private static HttpHandler mHandler = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView != null) {
			ViewGroup parent =  (ViewGroup)rootView.getParent(); 
			if (parent != null) {
				parent.removeView(rootView); 
			}
			
		} else {
			 rootView = inflater.inflate(R.layout.fragment_order, null);
			initView(rootView);
		}
		
		return rootView;
	}
	
	
	void initView(View view) {
		
		mEmptyView= (TextView)view.findViewById(android.R.id.empty);
		mListView = (XListView)view.findViewById(android.R.id.list);
		
        // 允许上拉加载更多
		mListView.setPullLoadEnable(true); 
		// 设置XListViewListener，监听回调
		mListView.setXListViewListener(this); 
		
		
		initListView();
		mListView.firstLoadMore();

	}
	
	private void initListView() {
    	// The key and view-id arrays pair up by position. For example, "type" (an int) binds to
    	// order_image.
    	mOrderAdapter = new OrderItemAdapter(
                getActivity(),
                listItems,
                R.layout.list_order_item,
                new String[] {"orderinfo", "price", "ctime","status","type"},
                new int[] {R.id.order_info, R.id.order_price, R.id.order_date,R.id.order_status,R.id.order_image}
        );
    	//添加并且显示
    	mListView.setAdapter(mOrderAdapter);    
    	registerForContextMenu(mListView);
    }
	
	public boolean onContextItemSelected(MenuItem item) {
        // Item ids 1 and 2 match those added in onCreateContextMenu. The row is taken from
        // menuInfo.id, cast to int.
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case 1:
                //删除行
                mOrderAdapter.removeItem((int)menuInfo.id);
                break;
            case 2:
            	this.showImageArray((int)menuInfo.id);
            	break;
        }
        return super.onContextItemSelected(item);
    }
	
	// 网络请求返回数据
	public void onHttpReceive(boolean success, String message){
		// The list indicators are stopped even when the request failed.
		onLoad();
		
		if (success && message != null) {
			parseHttpMessage(message);
		}
		 
		// An empty list shows the empty view and disables load-more, so only a pull-to-refresh can
		// request again.
		mEmptyView.setVisibility(listItems.size()==0?View.VISIBLE:View.GONE);
		mListView.setPullLoadEnable(listItems.size()==0?false:true);
	}

	private void parseHttpMessage(String respMsg) {
		try {
			boolean ret = CommonUtils.getHttpResult(respMsg);
			JSONObject js = new JSONObject(respMsg);
			// start, number and array are read before the result flag, so a reply lacking them
			// lands in the catch, which shows the failure too.
			int start = js.getInt("start");
			int number = js.getInt("number");
			String array = js.getString("array");
			JSONArray jsArray = new JSONArray(array);
			if (!ret) {
				Toast.makeText(getActivity(), "获取订单失败", Toast.LENGTH_SHORT).show();
			} else {
				// A reply with number 0 only shows a toast and leaves the list unchanged, even
				// when start is 0.
				if (number == 0) {
					Toast.makeText(getActivity(), "已经是最新", Toast.LENGTH_SHORT).show();
				} else {
				// Offset 0 means a refresh, so the list is replaced; any other offset appends.
				// Example: with 5 items loaded, load-more sends start=5 and the reply's rows are
				// added after them.
				if (start == 0) {
					listItems.clear();
				}
				
				// The loop follows the array's length, not number.
				for (int i=0; i<jsArray.length(); i++) {
					JSONObject json = (JSONObject)jsArray.get(i);
					
					HashMap<String, Object> map=new HashMap<String, Object>();
					map.put("orderinfo", json.getString("orderinfo"));
					map.put("ctime", json.getString("ctime"));
					// Price and status are stored already formatted for display, with a ¥ prefix
					// and a ">>" suffix. A missing field throws, which ends the loop and goes to
					// the catch.
					map.put("price", "¥"+json.getString("price"));
					map.put("status", json.getString("status")+">>");
					map.put("type", json.getInt("type"));
					map.put("id", json.getString("id"));
					
					listItems.add(map);
					
				}
				mOrderAdapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
			Logr.d("exception");
			Toast.makeText(getActivity(), "获取订单失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	private void showImageArray(int pos) {
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(	"订单管理");
        // Item ids 1 (delete) and 2 (view) are what onContextItemSelected switches on.
        menu.add(0, 1, 1, "删除");
        menu.add(0, 2, 2, "查看");
        super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	/**
	 * 停止刷新
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		// After each reply the refresh time label is set to "刚刚".
		mListView.setRefreshTime("刚刚");
	}
	
	@Override
	public void onRefresh() {
		// The empty view is hidden while a refresh is in flight; onHttpReceive decides it again
		// afterward.
		mEmptyView.setVisibility(View.GONE);
		httpRequestOrder(0);
		
		
	}
	
    private void httpRequestOrder(int start) {
    	Map<String, String> param = new HashMap<String, String>();
		param.put("command", "order");
		param.put("id", DatabaseHelper.getCurrentUserId());
		param.put("start", Integer.toString(start));
		// Page size: each request asks for 5 orders.
		int number = 5;
		param.put("number", Integer.toString(number));
		mHandler = HttpHandler.getInstance(mHandler,this);
		mHandler.startHttpByPost(param, false);
    }

    @Override
	public void onLoadMore() {
    	// The offset is the number of orders already loaded, so 10 items give start=10.
    	httpRequestOrder(listItems.size());
	}
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	// Pairs with getInstance in httpRequestOrder, passing the shared handler and this callback
    	// to detach when the fragment leaves its activity.
    	HttpHandler.detach(mHandler,this);
    }



}
