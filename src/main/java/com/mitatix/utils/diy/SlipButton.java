package com.mitatix.utils.diy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮：点击切换开/关并通知监听者
 */
public class SlipButton extends View {

	public interface OnChangedListener {
		void OnChanged(boolean checked);
	}

	private boolean nowChoose = false;
	private OnChangedListener chgLsn;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public SlipButton(Context context) {
		this(context, null);
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	/**
	 * 设置开关状态（不通知监听者）
	 */
	public void setCheck(boolean isChecked) {
		nowChoose = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener l) {
		chgLsn = l;
	}

	@Override
	public boolean performClick() {
		nowChoose = !nowChoose;
		invalidate();
		if (chgLsn != null) {
			chgLsn.OnChanged(nowChoose);
		}
		return super.performClick();
	}

	// 默认大小 52dp x 30dp
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		// 底：开为绿色，关为灰色
		paint.setColor(nowChoose ? 0xFF43A047 : 0xFFBDBDBD);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		// 滑块：开在右，关在左
		paint.setColor(0xFFFFFFFF);
		float r = h / 2 - 2;
		canvas.drawCircle(nowChoose ? w - h / 2 : h / 2, h / 2, r, paint);
	}
}
