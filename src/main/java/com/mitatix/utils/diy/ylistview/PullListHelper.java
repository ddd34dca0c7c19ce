/*
 * Runs pull-to-refresh and load-more for any ListView through a small state machine.
 * doPullRefreshing sets refreshPending and posts refreshRunnable, which moves to refreshing and
 * calls the refresh listener. loadMore sets loading and calls the load listener. Callers must
 * invoke onComplete after either, which returns to idle and decides hasMore. The header's height
 * follows the finger during a pull, and updateFooter derives the footer text and visibility from
 * the state after every change.
 */
package com.mitatix.utils.diy.ylistview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、加载更多的公共部分（YListView 与 PullableExpandableListV 共用）：
 * 列表头部在顶部下拉时露出，拉够高度松手即刷新；底部提示栏显示加载状态，
 * 自动加载时滑到底部即加载更多，否则点击底部提示栏加载；
 * 加载更多完成后条数没有增加，即认为数据已全部加载。
 */
public abstract class PullListHelper implements AbsListView.OnScrollListener, View.OnClickListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private ListView listView;
	private TextView headerView;
	private TextView footerView;
	private int headerHeight;
	private int footerHeight;
	/**
	 * Bound to the main looper, so the posted refresh and load-more runnables run on the UI thread
	 * and can be withdrawn with removeCallbacks.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	private String noDataTips = "";
	private String noMoreDataTips = "";
	private boolean autoLoadMore = true;
	private OnRefreshListener refreshListener;
	private OnLoadMoreListener loadListener;

	private boolean refreshPending;// 已安排刷新，尚未回调
	private boolean refreshing;
	private boolean loading;
	private boolean hasMore;
	/**
	 * Data count taken when the last load-more started; onComplete compares the new count against
	 * it.
	 */
	private int countBeforeLoad;

	private int touchSlop;
	/**
	 * tracking is set once a DOWN or first MOVE records a start point. pulling is set once a move
	 * has resized the header, so that UP or CANCEL knows a pull must be resolved.
	 */
	private boolean tracking;
	private boolean pulling;
	private float downY;
	private float lastY;

	public PullListHelper(ListView listView) {
		this.listView = listView;
		float density = listView.getResources().getDisplayMetrics().density;
		// Sizes come from dp: at density 2 the header must reach 120 px to trigger a refresh, and
		// the footer is 100 px tall.
		headerHeight = (int) (60 * density);
		footerHeight = (int) (50 * density);
		touchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
		headerView = newTipsView();
		footerView = newTipsView();
		footerView.setOnClickListener(this);
		listView.addHeaderView(headerView, null, false);
		listView.addFooterView(footerView, null, false);
		// Replaces any scroll listener set earlier. Setting another one on the list later stops
		// onScroll here, and with it auto load-more.
		listView.setOnScrollListener(this);
	}

	/** 列表数据条数（不含头部、底部） */
	protected abstract int getDataCount();

	private TextView newTipsView() {
		TextView tv = new TextView(listView.getContext());
		// Height 0 keeps the view hidden until setHeight gives it a size.
		tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(0xFF999999);
		return tv;
	}

	private void setHeight(View v, int height) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		lp.height = height;
		v.setLayoutParams(lp);
	}

	public void setNoDataTips(String tips) {
		noDataTips = tips == null ? "" : tips;
		updateFooter();
	}

	public void setNoMoreDataTips(String tips) {
		noMoreDataTips = tips == null ? "" : tips;
		updateFooter();
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	public void setOnRefreshListener(OnRefreshListener l) {
		refreshListener = l;
	}

	/** 没有加载更多监听（null）时不加载更多 */
	public void setOnLoadListener(OnLoadMoreListener l) {
		loadListener = l;
	}

	/**
	 * 显示刷新头部，delay 毫秒后回调刷新
	 */
	public void doPullRefreshing(boolean showHeader, long delay) {
		// Withdraws an earlier scheduled refresh, so repeated calls produce one callback. Clearing
		// loading makes a later completion of an in-flight load count as the refresh result rather
		// than as a load result.
		handler.removeCallbacks(refreshRunnable);
		refreshPending = true;
		loading = false;
		headerView.setText("正在刷新...");
		setHeight(headerView, showHeader ? headerHeight : 0);
		updateFooter();
		handler.postDelayed(refreshRunnable, delay);
	}

	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshPending = false;
			refreshing = true;
			hasMore = false;
			updateFooter();
			if (refreshListener != null) {
				refreshListener.onRefresh();
			}
		}
	};

	/**
	 * 刷新或加载更多的数据已到（成功或失败都要调用）
	 */
	public void onComplete() {
		// A queued auto load-more is dropped first. While a refresh is only scheduled, the state
		// is left alone, so a completion arriving then cannot end it; only the footer is redrawn.
		handler.removeCallbacks(loadMoreRunnable);
		if (!refreshPending) {
			int count = getDataCount();
			if (refreshing) {
				refreshing = false;
				// After a refresh, any data means more may follow: 20 rows gives hasMore true, and
				// 0 rows gives false.
				hasMore = count > 0;
				setHeight(headerView, 0);
			} else if (loading) {
				loading = false;
				// Load-more marks the end when it added nothing. With 20 rows before the load, 20
				// rows after sets hasMore false, while 30 keeps it true.
				hasMore = count > countBeforeLoad;
			}
		}
		updateFooter();
	}

	private void loadMore() {
		// Allows one request at a time, and only when more data is expected and a listener is set.
		// An empty list never loads more; only a refresh can fill it.
		if (refreshPending || refreshing || loading || !hasMore || loadListener == null
				|| getDataCount() == 0) {
			return;
		}
		loading = true;
		// Recorded before the callback, so a listener that appends and calls onComplete
		// synchronously still compares against the old count.
		countBeforeLoad = getDataCount();
		updateFooter();
		loadListener.onLoadMore();
	}

	private Runnable loadMoreRunnable = new Runnable() {
		@Override
		public void run() {
			loadMore();
		}
	};

	private void updateFooter() {
		String tips;
		// Checked in priority order: blank during a refresh, then the loading text, then the
		// empty-list tip, then the tap prompt (only when a load listener exists), else the no-more
		// tip. An empty tip collapses the footer to height 0.
		if (refreshPending || refreshing) {
			tips = "";
		} else if (loading) {
			tips = "正在加载...";
		} else if (getDataCount() == 0) {
			tips = noDataTips;
		} else if (hasMore && loadListener != null) {
			tips = "点击加载更多";
		} else {
			tips = noMoreDataTips;
		}
		footerView.setText(tips);
		setHeight(footerView, TextUtils.isEmpty(tips) ? 0 : footerHeight);
	}

	// 点击底部提示栏加载更多
	@Override
	public void onClick(View v) {
		loadMore();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	// 自动加载：底部已显示时加载更多
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires when the last visible position reaches the adapter total, which includes the
		// header and footer. Scroll callbacks arrive in bursts, so the runnable is removed before
		// posting, leaving one queued call that runs after the scroll pass.
		if (autoLoadMore && visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
			handler.removeCallbacks(loadMoreRunnable);
			handler.post(loadMoreRunnable);
		}
	}

	/**
	 * 处理下拉手势，返回 true 表示事件已用于下拉
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			tracking = true;
			downY = lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A MOVE with no recorded start, such as one arriving without a prior DOWN, only
			// records its position.
			if (!tracking) {
				tracking = true;
				downY = lastY = ev.getY();
				break;
			}
			float dy = ev.getY() - lastY;
			lastY = ev.getY();
			// No pulling while a refresh is scheduled or running. lastY is already updated, so a
			// later pull measures from here.
			if (refreshPending || refreshing) {
				break;
			}
			int height = headerView.getLayoutParams().height;
			View first = listView.getChildAt(0);
			// The list is at the top when position 0 is visible and its first child has not
			// scrolled above the top padding; an empty list also counts.
			boolean atTop = listView.getFirstVisiblePosition() == 0
					&& (first == null || first.getTop() >= listView.getPaddingTop());
			// Once the header is open, any move resizes it, even upward. To open it, the move must
			// be downward and the finger more than touchSlop below the DOWN point. Each move adds
			// half its distance, so 40 px down adds 20 px, and closing stops at 0.
			if (atTop && (height > 0 || (dy > 0 && ev.getY() - downY > touchSlop))) {
				// 拉动距离的一半作为头部高度
				height = Math.max(0, height + (int) (dy / 2));
				headerView.setText(height >= headerHeight ? "松开刷新" : "下拉刷新");
				setHeight(headerView, height);
				pulling = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			if (pulling) {
				pulling = false;
				if (ev.getAction() == MotionEvent.ACTION_UP
						&& headerView.getLayoutParams().height >= headerHeight) {
					// Released at full height or more, the refresh is posted with no delay and the
					// header stays open. A CANCEL or a short pull always closes the header.
					doPullRefreshing(true, 0);
				} else {
					setHeight(headerView, 0);
				}
				return true;
			}
			break;
		}
		return false;
	}
}
