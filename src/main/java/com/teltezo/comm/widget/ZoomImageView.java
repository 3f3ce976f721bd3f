/*
 * ImageView that pans and pinch-zooms its image through one Matrix. Each image or size change
 * resets the matrix to fit the view; pinches scale it around the focus point within 1 to mMaxZoom,
 * moves translate it by the change in the finger centroid, and applyMatrix then shifts it so the
 * image stays centered or covers the view edges.
 */
package com.teltezo.comm.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动浏览的ImageView。图片更换或视图尺寸改变时恢复为居中完整显示。
 */
public class ZoomImageView extends ImageView {
	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private float mZoom = 1.0f; // 相对完整显示时的放大倍数
	private float mMaxZoom = 3.0f;
	private float mLastX, mLastY;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom is relative to the fitted size: at mZoom 2.5 with gesture factor 1.5 and
				// max 3, zoom clamps to 3 and the matrix scales by 3 / 2.5 = 1.2.
				float zoom = Math.max(1.0f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * 设置最大放大倍数
	 */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitCenter();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		fitCenter();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitCenter();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mScaleDetector.onTouchEvent(ev);

		// 以仍按下的各手指的中心点计算拖动
		int action = ev.getActionMasked();
		// On ACTION_POINTER_UP the lifting finger is left out, so the stored centroid already
		// matches the remaining fingers and the next move causes no jump.
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < ev.getPointerCount(); i++) {
			if (action == MotionEvent.ACTION_POINTER_UP && i == ev.getActionIndex())
				continue;
			x += ev.getX(i);
			y += ev.getY(i);
			n++;
		}
		x /= n;
		y /= n;
		// Down and pointer events only record the centroid; only moves translate the image.
		if (action == MotionEvent.ACTION_MOVE) {
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	/**
	 * 按视图大小居中完整显示图片
	 */
	private void fitCenter() {
		Drawable d = getDrawable();
		// The mMatrix check covers calls that arrive before this class's fields are initialized,
		// as an override invoked from the superclass constructor would.
		if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		mZoom = 1.0f;
		setImageMatrix(mMatrix);
	}

	/**
	 * 限制拖动范围：图片小于视图时居中，否则边缘不离开视图
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d != null) {
			RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(r);
			mMatrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
		}
		setImageMatrix(mMatrix);
	}

	private static float offset(float start, float end, int size) {
		// An image 900 wide spanning -100 to 800 in a 1000-wide view gets (1000 - 800 + 100) / 2 =
		// 150 and lands at 50 to 950.
		if (end - start <= size)
			return (size - end - start) / 2;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
