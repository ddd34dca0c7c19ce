/*
 * Gives a plain ListView pull-to-refresh and load-more. The constructor builds a PullListHelper,
 * and the setters and commands are passed through to it. The helper sees each touch before the
 * list does, and events it uses for a pull reach the list only as a cancel.
 */
package com.mitatix.utils.diy.ylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 下拉刷新、加载更多的列表（带一个头部，条目位置需减 1）
 */
public class YListView extends ListView {

	public interface OnRefreshListener extends PullListHelper.OnRefreshListener {
	}

	public interface OnLoadMoreListener extends PullListHelper.OnLoadMoreListener {
	}

	private PullListHelper mHelper;

	public YListView(Context context) {
		this(context, null);
	}

	public YListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHelper = new PullListHelper(this) {
			@Override
			protected int getDataCount() {
				ListAdapter adapter = getAdapter();
				// getAdapter returns the wrapper that also counts header and footer rows, so those
				// are subtracted. For example, 10 data rows plus the helper's header and footer
				// give 12 − 1 − 1 = 10.
				return adapter == null ? 0
						: adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
			}
		};
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		mHelper.setOnRefreshListener(l);
	}

	public void setOnLoadListener(OnLoadMoreListener l) {
		mHelper.setOnLoadListener(l);
	}

	public void setNoDataTips(String tips) {
		mHelper.setNoDataTips(tips);
	}

	public void setNoMoreDataTips(String tips) {
		mHelper.setNoMoreDataTips(tips);
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mHelper.setAutoLoadMore(autoLoadMore);
	}

	public void doPullRefreshing(boolean showHeader, long delay) {
		mHelper.doPullRefreshing(showHeader, delay);
	}

	public void onComplete() {
		mHelper.onComplete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When the helper reports a pull, the list gets a cancelled copy instead of the event, so
		// no item click fires at the end of a pull.
		if (mHelper.onTouchEvent(ev)) {
			// 下拉中：列表本身收到取消，不再当作点击或滚动
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
