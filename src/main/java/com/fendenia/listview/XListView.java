/*
 * Keeps the pull and load states in two flags. onTouchEvent grows the header while the first row
 * is at the top, and when the finger lifts past the full height it sets mPullRefreshing and calls
 * onRefresh. A footer click sets mPullLoading and calls onLoadMore. The owner ends each state with
 * stopRefresh or stopLoadMore, and until then further refreshes or loads are ignored.
 * setHeaderHeight is the only place that sets the header's arrow, progress and hint, always
 * together with its height.
 */
package com.fendenia.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendenia.nurse.R;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling the list down past the
 * header's height and releasing calls onRefresh; a tap on the footer calls onLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The finger moves this many pixels for one pixel of header. */
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListener;
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	/**
	 * -1 while no drag is in progress; every event other than down and move resets it.
	 */
	private float mLastY = -1;
	private boolean mPullRefreshing = false;
	private boolean mPullLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Added as not selectable; as a header row it shifts the data's positions to start at 1.
		addHeaderView(header, null, false);
		// The header starts collapsed to zero height.
		setHeaderHeight(0);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	/** Shows or hides the footer that loads the next page. */
	public void setPullLoadEnable(boolean enable) {
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** Starts the first load, as a tap on the footer would. */
	public void firstLoadMore() {
		startLoadMore();
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			// The flag is cleared before resizing so that setHeaderHeight shows the arrow and the
			// normal hint again.
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.INVISIBLE);
			mFooterHint.setVisibility(View.VISIBLE);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getResources().getString(R.string.xlistview_header_last_time) + time);
	}

	private void startLoadMore() {
		// Ignores a second load while one runs, and any load while setPullLoadEnable(false) has
		// hidden the footer.
		if (mPullLoading || mFooterContent.getVisibility() != View.VISIBLE) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setVisibility(View.INVISIBLE);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private int getHeaderFullHeight() {
		// 60 density-independent pixels, for example 120 pixels at density 2.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0, while ready still uses the
		// unclamped value.
		mHeaderContent.getLayoutParams().height = Math.max(height, 0);
		mHeaderContent.requestLayout();
		boolean ready = height > getHeaderFullHeight();
		mHeaderArrow.setVisibility(mPullRefreshing ? View.INVISIBLE : View.VISIBLE);
		mHeaderProgress.setVisibility(mPullRefreshing ? View.VISIBLE : View.INVISIBLE);
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Acts only while not refreshing and with the first row at the top; an upward drag
			// also shrinks a header that is open.
			if (!mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Each 40-pixel step of a drag adds (int)(40 / 1.8) = 22 pixels.
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
				// Keeps the header in view, and returning true skips ListView's own scrolling for
				// this move.
				setSelection(0);
				return true;
			}
			break;
		default:
			mLastY = -1;
			// Up, cancel and any other action end the drag.
			if (!mPullRefreshing && getHeaderHeight() > 0) {
				// Without a listener, the header collapses and no refresh starts.
				if (getHeaderHeight() > getHeaderFullHeight() && mListener != null) {
					mPullRefreshing = true;
					// Snaps to the full height while the refresh runs.
					setHeaderHeight(getHeaderFullHeight());
					mListener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
