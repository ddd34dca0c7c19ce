/*
 * Fills a plain text list with years, counting down from the newest, for picking an entry year or
 * a graduation year.
 */
package com.dd.finance.activation.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Calendar;

/**
 * 入学/毕业年份列表
 */
public class DegreeTimeListAdapter extends ArrayAdapter<String> {
	/** 入学年份最多往前推的年数 */
	private static final int YEARS_BACK = 10;
	/** 学制最长年数，毕业年份最多到今年之后这么多年 */
	private static final int STUDY_YEARS_MAX = 5;

	public DegreeTimeListAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	/**
	 * @param type 0:入学年份(今年往前10年) 1:毕业年份(今年往后5年到10年前)，近的年份在前
	 */
	public void setData(int type) {
		// The list is emptied first, so calling setData again replaces the rows instead of
		// appending to them.
		clear();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// Any type other than 0 is treated as graduation. For current year Y, type 0 gives Y down
		// to Y-10 (11 rows), and type 1 gives Y+5 down to Y-10 (16 rows).
		int first = type == 0 ? year : year + STUDY_YEARS_MAX;
		for (int y = first; y >= year - YEARS_BACK; y--) {
			add(String.valueOf(y));
		}
	}
}
