package com.mitatix.utils.diy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条：灰色圆环上画进度弧，中间显示百分比（最大值 100）
 */
public class RoundProgressBar extends View {
	private static final int MAX = 100;

	private int progress;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();

	public RoundProgressBar(Context context) {
		this(context, null);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * 设置进度，超出 0~100 时取边界值
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(MAX, progress));
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		float roundWidth = 8 * density;
		float centre = Math.min(getWidth(), getHeight()) / 2f;
		float radius = centre - roundWidth / 2;

		// 圆环
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(0xFFE0E0E0);
		canvas.drawCircle(centre, centre, radius, paint);

		// 进度弧，从顶部顺时针
		paint.setColor(0xFF1E88E5);
		oval.set(centre - radius, centre - radius, centre + radius, centre + radius);
		canvas.drawArc(oval, -90, 360f * progress / MAX, false, paint);

		// 百分比
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setTextSize(radius / 2);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		canvas.drawText(progress + "%", centre, centre - (fm.ascent + fm.descent) / 2, paint);
	}
}
