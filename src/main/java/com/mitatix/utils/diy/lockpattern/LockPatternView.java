package com.mitatix.utils.diy.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 九宫格手势密码控件：每格的中心为 ((列+0.5)*宽/3, (行+0.5)*高/3)
 */
public class LockPatternView extends View {

	/**
	 * 九宫格中的一格，实例缓存，同一位置总是同一对象
	 */
	public static class Cell {
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 3; j++) {
					sCells[i][j] = new Cell(i, j);
				}
			}
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		static Cell of(int row, int column) {
			return sCells[row][column];
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	/**
	 * 显示模式：正确(蓝色)、错误(红色)
	 */
	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_NORMAL = 0xFFBDBDBD;
	private static final int COLOR_CORRECT = 0xFF1E88E5;
	private static final int COLOR_WRONG = 0xFFE53935;

	private OnPatternListener mOnPatternListener;
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	private boolean mPatternInProgress = false;
	private boolean mInputEnabled = true;
	private boolean mEnableHapticFeedback = false;
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;

	private Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path mCurrentPath = new Path();

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
		mEnableHapticFeedback = tactileFeedbackEnabled;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		mPatternDrawLookup = new boolean[3][3];
		mPatternDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	public void disableInput() {
		mInputEnabled = false;
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	// 宽高取较小者，保持正方形
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	private float getCenterXForColumn(int column) {
		return (column + 0.5f) * getWidth() / 3f;
	}

	private float getCenterYForRow(int row) {
		return (row + 0.5f) * getHeight() / 3f;
	}

	private float getRadius() {
		return Math.min(getWidth(), getHeight()) / 3f * 0.3f;
	}

	/**
	 * 找出手指所在的格子（距中心一个半径内），未连过则加入，跳过的中间格一并加入
	 */
	private void detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			if (Math.abs(dRow) != 1 && Math.abs(dColumn) != 1) {
				Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
				if (!mPatternDrawLookup[middle.row][middle.column]) {
					addCellToPattern(middle);
				}
			}
		}
		addCellToPattern(cell);
		if (mEnableHapticFeedback) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
							| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}

	private Cell checkForNewHit(float x, float y) {
		float radius = Math.min(getWidth(), getHeight()) / 3f * 0.35f;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float dx = x - getCenterXForColumn(j);
				float dy = y - getCenterYForRow(i);
				if (dx * dx + dy * dy <= radius * radius) {
					return mPatternDrawLookup[i][j] ? null : Cell.of(i, j);
				}
			}
		}
		return null;
	}

	private void addCellToPattern(Cell newCell) {
		mPatternDrawLookup[newCell.row][newCell.column] = true;
		mPattern.add(newCell);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCellAdded(mPattern);
		}
	}

	private void startPattern() {
		mPatternInProgress = true;
		mPatternDisplayMode = DisplayMode.Correct;
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternStart();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			clearPattern();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (checkForNewHit(x, y) != null) {
				startPattern();
				detectAndAddHit(x, y);
			} else if (mPatternInProgress) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i <= event.getHistorySize(); i++) {
				float hx = i < event.getHistorySize() ? event.getHistoricalX(i) : x;
				float hy = i < event.getHistorySize() ? event.getHistoricalY(i) : y;
				if (!mPatternInProgress && checkForNewHit(hx, hy) != null) {
					startPattern();
				}
				detectAndAddHit(hx, hy);
			}
			mInProgressX = x;
			mInProgressY = y;
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(mPattern);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mPatternInProgress) {
				mPatternInProgress = false;
				clearPattern();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;
		float radius = getRadius();

		// 连线：已连的格子之间，以及最后一格到手指
		if (!mPattern.isEmpty()) {
			mCurrentPath.rewind();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				float cx = getCenterXForColumn(cell.column);
				float cy = getCenterYForRow(cell.row);
				if (i == 0) {
					mCurrentPath.moveTo(cx, cy);
				} else {
					mCurrentPath.lineTo(cx, cy);
				}
			}
			if (mPatternInProgress) {
				mCurrentPath.lineTo(mInProgressX, mInProgressY);
			}
			mPathPaint.setColor(color);
			mPathPaint.setAlpha(160);
			mPathPaint.setStrokeWidth(radius / 3f);
			canvas.drawPath(mCurrentPath, mPathPaint);
		}

		// 圆圈：未选中为灰色空心圆，选中为带实心点的彩色圆
		mCirclePaint.setStrokeWidth(radius / 10f);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				float cx = getCenterXForColumn(j);
				float cy = getCenterYForRow(i);
				boolean selected = mPatternDrawLookup[i][j];
				mCirclePaint.setColor(selected ? color : COLOR_NORMAL);
				mCirclePaint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle(cx, cy, radius, mCirclePaint);
				if (selected) {
					mCirclePaint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(cx, cy, radius / 3f, mCirclePaint);
				}
			}
		}
	}
}
