/*
 * Builds an auto-scrolling banner: a ViewPager fed by BannerPagerListAdapter, plus a row of dot
 * ImageViews, one per BannerBean, whose drawables follow the selected page. A Handler on the main
 * thread advances one page every sleepTime ms and wraps back to the first. Touches pause that
 * loop: down or move clears the queue, and up posts a resume message that restarts the cycle.
 * onStart and onStop let the host start or stop the loop. Only the constructor that takes a list
 * builds the view; the attribute-set constructor leaves it empty.
 */
package com.mitatix.utils.diy.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dd.finance.R;
import com.mitatix.utils.tools.MyLog;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends LinearLayout {

	private static final String TAG = BannerView.class.getSimpleName();
	/**
	 * Delay in milliseconds between automatic page changes.
	 */
	private int sleepTime = 3000;
	/**
	 * isRun and isDown decide, inside the handler, whether the next advance gets queued; onStart,
	 * onStop and dispatchTouchEvent set them.
	 */
	public boolean isRun = false;
	public boolean isDown = false;
	private List<ImageView> points = new ArrayList<ImageView>();
	private int oldPosition = 0;// 记录上一次点的位置
	private BannerPagerListAdapter adapter;
	private LinearLayout layout_point;
	private ViewPager banner_vwp;
	private MyPageChangeListener myPageChangeListener;
	Context ctx;
	private ArrayList<BannerBean> datas;

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerView(Context context, ArrayList<BannerBean> list) {
		super(context);
		MyLog.e(TAG, "BannerView");
		this.ctx = context;
		points.clear();
		this.datas = list;
		initView();
	}

	public void initView() {
		MyLog.e(TAG, "initView");
		// Inflating with this as the root adds the layout's children directly to this
		// LinearLayout.
		LayoutInflater.from(getContext()).inflate(R.layout.yck_diy_banner, this);

		banner_vwp = (ViewPager) this.findViewById(R.id.banner_vwp);
		layout_point = (LinearLayout) this.findViewById(R.id.layout_point);
		banner_vwp.removeAllViews();
		layout_point.removeAllViews();

		// The dot list has the same size as the data, which setFaceCurPage relies on when it
		// indexes by page.
		for (int i = 0; i < datas.size(); i++) {
			ImageView pointView = new ImageView(ctx);
			pointView.setBackgroundResource(R.drawable.yck_dot_focused);
			LayoutParams lp = new LayoutParams(15, 15);
			lp.setMargins(5, 5, 5, 5);
			pointView.setLayoutParams(lp);
			points.add(pointView);
			layout_point.addView(pointView);
		}
		adapter = new BannerPagerListAdapter(ctx);
		adapter.setData(datas);
		banner_vwp.setAdapter(adapter);
		myPageChangeListener = new MyPageChangeListener();
		banner_vwp.setOnPageChangeListener(myPageChangeListener);
		// Needs at least one item, because with an empty list points.get(0) throws.
		setFaceCurPage(0);
		this.onStart();
	}

	/**
	 * Gives page's dot yck_dot_normal and sets the previous dot back to yck_dot_focused, so
	 * exactly one dot differs from the rest; page must be in 0..points.size()-1.
	 */
	public void setFaceCurPage(int page) {

		points.get(oldPosition).setBackgroundResource(
				R.drawable.yck_dot_focused);
		points.get(page).setBackgroundResource(R.drawable.yck_dot_normal);
		oldPosition = page;

	}

	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// 事件当前滚动状态state [0:stop,1:dragging,2:settle]

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			setFaceCurPage(position);

		}
	}

	public void onStart() {
		MyLog.e(TAG, "onStart");
		isRun = true;
		// Queues the first advance; without onStart no page changes on its own.
		handler.sendEmptyMessageDelayed(0, sleepTime);
	}

	public void onStop() {
		MyLog.e(TAG, "onStop");
		isRun = false;
		// Removing all messages cancels both pending advances and any pending resume.
		handler.removeCallbacksAndMessages(null);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Wraps around: with 3 items and current item 2, page becomes 3, which is >= 3, so
				// it goes back to 0.
				int page = banner_vwp.getCurrentItem() + 1;
				if (page >= datas.size())
					page = 0;
				banner_vwp.setCurrentItem(page);
				// The page still moves once even if the loop was stopped after this message was
				// queued; only the next advance is skipped.
				if (!isRun || isDown)
					return;
				handler.sendEmptyMessageDelayed(0, sleepTime);
				break;
			// Resume message sent when a touch is released; it only schedules an advance, so the
			// next page change comes about 500 + 3000 ms after the finger lifts.
			case 1:
				if (!isRun || isDown)
					return;
				handler.sendEmptyMessageDelayed(0, sleepTime);
				break;

			}
		}

	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			System.out
					.println("InfiniteLoopViewPager onInterceptTouchEvent =====>>> ACTION_DOWN");
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			System.out
					.println("InfiniteLoopViewPager onInterceptTouchEvent =====>>> ACTION_MOVE");
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			System.out
					.println("InfiniteLoopViewPager onInterceptTouchEvent =====>>> ACTION_UP");
		}

		// Only logs; interception is left to LinearLayout.
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Handled here rather than in onTouchEvent, so the pause also holds while the ViewPager
		// child consumes the gesture; other actions leave the flags unchanged.
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			isRun = false;
			isDown = true;
			handler.removeCallbacksAndMessages(null);
		} else if (action == MotionEvent.ACTION_MOVE) {
			isDown = true;
			isRun = false;
			handler.removeCallbacksAndMessages(null);
		} else if (action == MotionEvent.ACTION_UP) {
			isRun = true;
			isDown = false;
			handler.removeCallbacksAndMessages(null);
			// Any advance queued earlier was just cleared, so only this resume message remains.
			handler.sendEmptyMessageDelayed(1, 500);
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			System.out
					.println("InfiniteLoopViewPager onTouchEvent =====>>> ACTION_DOWN");
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			System.out
					.println("InfiniteLoopViewPager onTouchEvent =====>>> ACTION_UP");
		}
		return super.onTouchEvent(ev);
	}

}
