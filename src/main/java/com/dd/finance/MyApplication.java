/*
 * Holds app-wide state that is reached through the static instance. That state is a list of
 * activities that can be finished together, a Volley request queue built lazily, and one
 * LockPatternUtils object.
 */
package com.dd.finance;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.mitatix.utils.diy.lockpattern.LockPatternUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：管理打开的界面、网络请求队列和手势密码
 */
public class MyApplication extends Application {
	private static final String TAG = MyApplication.class.getSimpleName();
	public static MyApplication myApp;
	public static Activity topActivity;

	/**
	 * Entries leave this list only when exitActManager clears all of it, and an activity added
	 * twice appears twice.
	 */
	private List<Activity> activityList = new LinkedList<Activity>();
	private RequestQueue mRequestQueue;
	private LockPatternUtils mLockPatternUtils;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, so getInstance returns null until the Application's onCreate has run.
		myApp = this;
		mLockPatternUtils = new LockPatternUtils(this);
	}

	public static MyApplication getInstance() {
		return myApp;
	}

	public LockPatternUtils getLockPatternUtils() {
		return mLockPatternUtils;
	}

	/**
	 * 记录打开的界面
	 */
	public void addActManager(Activity activity) {
		activityList.add(activity);
	}

	/**
	 * 关闭所有打开的界面
	 */
	public void exitActManager() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityList.clear();
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Built from the application context on first use, so the queue does not hold on to an
			// activity.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// A null or empty tag falls back to TAG, the class's simple name, so all such requests can
		// be cancelled together with that one tag.
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	public void cancelPendingRequests(Object tag) {
		// If no request was ever queued, there is no queue and nothing to cancel.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
