/*
 * Shows a three-page swipe guide with a row of three dots that follows the current page. The last
 * page holds the login and register buttons. The page views are inflated once and kept in an
 * array, and the pager adapter hands them out directly. A page-change listener keeps the dots in
 * step. Either button clears the first-enter preference, opens the chosen screen and finishes this
 * one.
 */
package com.dd.finance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dd.finance.account.ui.LoginActivity;
import com.dd.finance.account.ui.RegisterActivity;
import com.mitatix.utils.tools.MySharedPreferences;

/**
 * 首次启动的引导页：三页，最后一页进入登录或注册，并结束首次启动
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	MySharedPreferences prefs;
	ViewPager guide_vwp;
	/**
	 * Index i here matches dot i in points, so both arrays must stay the same length for
	 * setCurPoint.
	 */
	View[] pages = new View[3];
	ImageView[] points = new ImageView[3];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_main);
		prefs = new MySharedPreferences(this);

		LayoutInflater inflater = LayoutInflater.from(this);
		pages[0] = inflater.inflate(R.layout.guide_layout1, null);
		pages[1] = inflater.inflate(R.layout.guide_layout2, null);
		pages[2] = inflater.inflate(R.layout.guide_layout3, null);
		// Only the third page has these buttons, so they are the only views that reach onClick.
		pages[2].findViewById(R.id.toLogin).setOnClickListener(this);
		pages[2].findViewById(R.id.toRegister).setOnClickListener(this);

		points[0] = (ImageView) findViewById(R.id.poiont0);
		points[1] = (ImageView) findViewById(R.id.poiont1);
		points[2] = (ImageView) findViewById(R.id.poiont2);

		guide_vwp = (ViewPager) findViewById(R.id.guide_vwp);
		// The adapter's key object is the page View itself, which is why isViewFromObject is an
		// identity check.
		guide_vwp.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The same View instance comes back each time its page is shown again, so
				// destroyItem must have removed it first: a View can have only one parent.
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		guide_vwp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setCurPoint(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// The pager does not report the first page through onPageSelected, so the first dot is
		// highlighted here.
		setCurPoint(0);
	}

	// 当前页的圆点高亮
	private void setCurPoint(int position) {
		for (int i = 0; i < points.length; i++) {
			points[i].setImageResource(i == position ? R.drawable.yck_dot_focused : R.drawable.yck_dot_normal);
		}
	}

	@Override
	public void onClick(View v) {
		prefs.setFirstEnter(false);
		if (v.getId() == R.id.toLogin) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			startActivity(new Intent(this, RegisterActivity.class));
		}
		// Finishing drops the guide from the back stack, so pressing back from login or register
		// does not return here.
		finish();
	}
}
