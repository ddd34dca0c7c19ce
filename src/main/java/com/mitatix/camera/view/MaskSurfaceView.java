/*
 * Stacks a camera preview surface under a transparent overlay that darkens everything outside a
 * centred rectangle and outlines that rectangle. The constructor reads the screen size, picks a
 * default rectangle and registers this view with the CameraHelper singleton. When the surface
 * changes, its size is stored and the camera is opened; when the surface is destroyed, the camera
 * is released. The overlay's onDraw reads the shared mask and surface fields, so changes to them
 * show on its next redraw.
 */
package com.mitatix.camera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.mitatix.camera.utils.CameraHelper;

public class MaskSurfaceView extends FrameLayout{
	private int surfaceHeight;
	private int surfaceWidth;
	private MaskView imageView;
	private MSurfaceView surfaceView;
	private int screenHeight;
	private int screenWidth;
	private int maskHeight;
	private int maskWidth;
	private final static String TAG=MaskSurfaceView.class.getSimpleName();
	
	public MaskSurfaceView(Context context, AttributeSet attrs){
		super(context, attrs);
		surfaceView=new MSurfaceView(context);//初始化SurfaceView
		imageView=new MaskView(context);
		addView(surfaceView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		addView(imageView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenHeight=display.getHeight();
		screenWidth=display.getWidth();
		
		Log.e(TAG, "screenWidth="+screenWidth+",screenHeight="+screenHeight);
		
		// With a 1080 pixel wide screen, maskWidth is 1000 and maskHeight is 1000*3/4 = 750, using
		// integer division.
		maskWidth=screenWidth-80;
		maskHeight=maskWidth*3/4;
		Log.e(TAG, "maskWidth="+maskWidth+",maskHeight="+maskHeight);
		
		CameraHelper.getInstance().setMaskSurfaceView(this);//初始化CmaeraHelper
	}
	
	/**
	 * 设置子窗口的宽度和高度
	 * @param width
	 * @param height
	 */
	public void setMaskSize(Integer width, Integer height){
		// Unboxing a null width or height throws NullPointerException; the overlay is not
		// invalidated here, so the new size appears on its next draw.
		maskHeight=height;
		maskWidth=width;
	}
	
	/**
	 * 获取子窗口的尺寸信息
	 * @return
	 */
	public int[] getMaskSize(){
		// The array is ordered {maskWidth, maskHeight, surfaceWidth, surfaceHeight}; the surface
		// values stay 0 until surfaceChanged has run.
		return new MaskSize().size;
	}
	
	/**
	 * 拍摄图片用的SurfaceView
	 */
	private class MSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
		private SurfaceHolder holder;
		private Context ctx;

		public MSurfaceView(Context context){
			super(context);
			ctx = context;
			holder = getHolder();// 获得SurfaceHolder对象
			holder.setFormat(PixelFormat.TRANSPARENT);
			// Camera preview surfaces needed the push-buffer type before Android 3.0; later
			// versions set it automatically.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			holder.addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h){
			// These sizes are what the overlay uses to place its bands, so they must be stored
			// before the overlay next draws.
			surfaceWidth=w;
			surfaceHeight=h;
			CameraHelper.getInstance().openCamera(ctx, holder, format, surfaceWidth, surfaceHeight, screenWidth, screenHeight);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder){}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder){
			// The camera is tied to this surface, so it is released whenever the surface goes
			// away.
			CameraHelper.getInstance().releaseCamera();
		}
	}
	
	/**
	 * 子窗口遮罩层View
	 */
	private class MaskView extends View{
		private Paint linePaint ;
		private Paint rectPaint;

		public MaskView(Context context){
			super(context);
			linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			linePaint.setColor(Color.WHITE);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(2f);
			linePaint.setAlpha(100);
			
			rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			rectPaint.setColor(Color.BLACK);
			rectPaint.setStyle(Paint.Style.FILL);
			rectPaint.setAlpha(50);
		}

		@Override
		protected void onDraw(Canvas canvas){
			/** 子窗口尺寸均为0时不绘制 **/
			if(maskHeight == 0 && maskWidth == 0 ) {
				return;
			}
			// 子窗口高或宽与SurfaceView相同时不绘制
			if(maskHeight == surfaceHeight || maskWidth == surfaceWidth){
				return;
			}
			
			// With a 1080x1920 surface and a 1000x750 mask, top = (1920-750)/2 = 585 and left =
			// (1080-1000)/2 = 40. The four filled bands then surround the outlined rectangle
			// exactly.
			int top= Math.abs((surfaceHeight-maskHeight)/2);
			int left= Math.abs((surfaceWidth-maskWidth)/2);
			
			//绘制顶遮罩层
			canvas.drawRect(0, 0, surfaceWidth, top, rectPaint);
			//绘制右遮罩层
			canvas.drawRect(surfaceWidth-left, top, surfaceWidth, surfaceHeight-top, rectPaint);
			//绘制底遮罩层
			canvas.drawRect(0, surfaceHeight-top, surfaceWidth, surfaceHeight, rectPaint);
			//绘制左遮罩层
			canvas.drawRect(0, top, left, maskHeight+top, rectPaint);
			//绘制中间的矩形
			canvas.drawRect(left, top, maskWidth+left, maskHeight+top, linePaint);
			super.onDraw(canvas);
		}
	}
	
	/**
	 * 保存子窗口的宽高的动态变量
	 */
	private class MaskSize{
		/**
		 * The initializer copies the outer fields when the object is built, so each getMaskSize
		 * call returns a new snapshot that later changes do not alter.
		 */
		private int[] size={maskWidth,maskHeight,surfaceWidth,surfaceHeight};
	}
}
