package com.mitatix.utils.diy.imagehandle.meg7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 矩形图片控件（头像等）
 */
public class RectangleImageView extends ImageView {

	public RectangleImageView(Context context) {
		super(context);
	}

	public RectangleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
