/*
 * Supplies a ViewPager with one full-size ImageView per BannerBean, loads each image from its URL
 * with AQuery, and opens CommonWebViewActivity at the bean's URL when the image is tapped. setData
 * must be given a non-null list before the pager calls getCount. Each page object handed back to
 * the pager is the ImageView itself, which isViewFromObject and destroyItem rely on.
 */
package com.mitatix.utils.diy.banner;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.dd.finance.me.ui.CommonWebViewActivity;
import com.mitatix.utils.tools.MyLog;
import com.mitatix.utils.tools.MySharedPreferences;

import java.util.ArrayList;

public class BannerPagerListAdapter extends PagerAdapter {

	private static final String TAG = BannerPagerListAdapter.class.getSimpleName();
	Context ctx;
	AQuery aq;
	LayoutInflater mInflater;
	MySharedPreferences prefs;
	ArrayList<BannerBean> list;

	public BannerPagerListAdapter(Context context) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		aq = new AQuery(context);
		prefs = new MySharedPreferences(context);
	}

	public void setData(ArrayList<BannerBean> datas) {
		this.list = datas;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(ctx);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		final BannerBean bean = list.get(position);
		MyLog.e(TAG, "bean.getImg()="+bean.getImg());
		// Uses memory and file caching, gives no target width, hides the view if loading fails and
		// fades in only network loads; the last argument is AQuery's height-to-width ratio, so the
		// image is one third as tall as it is wide.
		aq.id(imageView).image(bean.getImg(), true, true, 0,
				AQuery.INVISIBLE,
				null, AQuery.FADE_IN_NETWORK,
				0.33333334f);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// bean is final, so each listener keeps the item of its own position.
				toForwordBanner(bean);
			}
		});
		((ViewPager) container).addView(imageView, 0);
		return imageView;
	}
	
	private void toForwordBanner(BannerBean bean) {
		// Passes a fixed title and the bean's URL under "homeUrl"; ctx is the context given to the
		// constructor.
		Intent itt = new Intent(ctx, CommonWebViewActivity.class);
		itt.putExtra("title", "星河理财");
		itt.putExtra("homeUrl", bean.getUrl());
		ctx.startActivity(itt);
	}
}
