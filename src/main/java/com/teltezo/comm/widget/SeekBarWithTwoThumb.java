/*
 * Draws a horizontal range bar with two draggable thumbs and reports each thumb's position as a
 * whole percent of the track. init() sets up static paints and bitmaps once per process and resets
 * both thumbs. onMeasure calls initDimensions whenever the height changes; that method computes
 * the track geometry and moves the thumbs to the two ends. onTouchEvent clamps the touch point,
 * picks the thumb on press, and drags it while keeping left not past right. calculateThumbValue
 * then turns pixel positions into percents, and the listener fires only when a percent changes.
 */
package com.teltezo.comm.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltezo.comm.R;

/**
 * 提供一种滑动条，实现一个滑动条和一对滑块，支持界面化的设置区间。
 * 该ImageView的高度应该设置为WRAP_CONTENT或者直接指明高度，否则会出现意想不到的效果。
 */
public class SeekBarWithTwoThumb extends ImageView
{
	/**
	 * 利用百分点来监视滑块的当前值
	 */
	public interface SeekBarChangeListener
	{
		/**
		 * 当两个滑块有一个移动时，进行该回调动作
		 * 
		 * @param percentLeft
		 *            左侧滑块的横坐标所对应到整个进度条的百分点
		 * @param percentRight
		 *            右侧滑块的横坐标所对应到整个进度条的百分点
		 */
		void SeekBarValueChanged(int percentLeft, int percentRight);
	}

	/**
	 * x is the pixel centre of the thumb on the track; percent is derived from x by
	 * calculateThumbValue.
	 */
	private class Thumb
	{
		public Bitmap image;
		public int percent;
		public int x;
	}

	private SeekBarChangeListener mListener;
	/**
	 * Set on ACTION_DOWN and reset on ACTION_UP; MOVE events move a thumb only while this is 0 or
	 * 1.
	 */
	private int mIndex; // 0 左滑块，1 右滑块，-1 非操作中
	private Thumb[] mThumbs;

	// 以下系列变量的值还取决于高度
	private int xheight; // 进度条区域高度，并代表整个ImageView的高度
	/**
	 * View width minus one thumb width, and the divisor for percents; init sets it to 1 before the
	 * real size is known.
	 */
	private int xwidth; // 一对滑块之间的活动区域宽度
	private int xleft; // 进度条区域的左边位置
	private int xright; // 进度条区域的右边位置
	private int xtop; // 进度条区域的顶部位置
	private int xbottom; // 进度条区域的底部位置
	private int xthumbtop; // 滑块图标的顶部位置

	/**
	 * The bitmaps, paints and thumb width are static, so they are loaded once from the first
	 * instance's resources and shared by all instances.
	 */
	private static int thumbW; // 滑块的宽度(像素单位)，左右各占一半
	private static Bitmap[] images; // 滑块两种图片，0未拿起，1拿起状态
	private static Paint bkpaint; // 默认背景画笔
	private static Paint bkpaintx; // 选择区背景画笔

	public SeekBarWithTwoThumb(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public SeekBarWithTwoThumb(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public SeekBarWithTwoThumb(Context context)
	{
		super(context);
		init();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// xheight starts at 0, so nothing happens until the view has a nonzero laid-out height; a
		// change in width alone does not trigger a recompute.
		if (getHeight() != xheight)
			initDimensions();
	}

	// 进行各项资源的初始化
	private void init()
	{
		// 实例化一些通用成员，仅执行一次
		if (bkpaint == null)
		{
			bkpaint = new Paint();
			bkpaintx = new Paint();
			// The track is faint translucent white and the selected band is a more opaque white.
			bkpaint.setColor(0x20ffffff);
			bkpaint.setStyle(Paint.Style.FILL);
			bkpaintx.setColor(0x60ffffff);
			bkpaintx.setStyle(Paint.Style.FILL);

			images = new Bitmap[2];
			images[0] = BitmapFactory.decodeResource(getResources(),
					R.drawable.mp_seek_thumb_normal);
			images[1] = BitmapFactory.decodeResource(getResources(),
					R.drawable.mp_seek_thumb_pressed);
			thumbW = images[0].getWidth();
		}

		// 通用成员外的初始化
		xheight = 0;
		xthumbtop = 0;
		// Starting percents of 0 and 100 mean the first report comes only when a computed percent
		// differs from these.
		mThumbs = new Thumb[] { new Thumb(), new Thumb() };

		mThumbs[0].x = 0;
		mThumbs[0].percent = 0;
		mThumbs[0].image = images[0];

		mThumbs[1].x = 0;
		mThumbs[1].percent = 100;
		mThumbs[1].image = images[0];

		xwidth = 1; // 防止初始化过程可能的除0异常
	}

	/**
	 * 获取和计算和进度条有关的尺寸，当窗口尺寸变化时调用，为本对象的第一次显示准备参数，必须运行在本类的onMeasure时才起作用
	 */
	private void initDimensions()
	{
		xheight = getHeight();
		// Example: a width of 300 and thumbW of 40 give xwidth 260, xleft 20 and xright 280.
		xwidth = getWidth() - thumbW;

		// 确定一下高度，不要让滑块图标显示不全
		int h1 = images[0].getHeight();
		if (h1 > xheight)
		{
			// 把自身尺寸调大一下
			ViewGroup.LayoutParams lp = getLayoutParams();
			// Only the layout params are changed here; xheight keeps the current height for this
			// pass.
			lp.height = h1;
		}

		// 背景条的高度为滑块图标高度的1/2
		int h2 = h1 / 2;

		// Example: xheight 60 and a thumb height of 40 give xthumbtop 10, h2 20, xtop 20 and
		// xbottom 40.
		xthumbtop = (xheight - h1) / 2;

		// 背景条的左右位置会退后半个滑块宽度的位置，同时进度条区域也会缩短
		// 一个滑块宽度的长度
		xleft = thumbW >> 1;
		xright = xleft + xwidth;
		xtop = (xheight - h2) / 2;
		xbottom = xtop + h2;

		// 在确定了进度条基准位置和宽度之后对滑块的横坐标进行映射
		mThumbs[0].x = xleft;
		mThumbs[1].x = xright;

		invalidate(); // 重绘一次
	}

	/**
	 * 设置该ImageView的滑块值变化监听器
	 * 
	 * @param listener
	 *            被设置的对象
	 */
	public void setSeekBarChangeListener(SeekBarChangeListener listener)
	{
		mListener = listener;
	}

	/**
	 * 执行自定义的绘图动作
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// 主进度条，左对齐
		canvas.drawRect(xleft, xtop, xright, xbottom, bkpaint);
		canvas.drawRect(mThumbs[0].x, xtop, mThumbs[1].x, xbottom, bkpaintx); // 选择区

		// 滑块图，直接按图形的居中位画
		canvas.drawBitmap(mThumbs[0].image, mThumbs[0].x - xleft, xthumbtop,
				null);
		canvas.drawBitmap(mThumbs[1].image, mThumbs[1].x - xleft, xthumbtop,
				null);
	}

	/**
	 * 针对滑块的点击进行处理
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Clamping to [xleft, xright] keeps both thumbs on the track and every percent within
		// 0..100.
		int mx = (int) event.getX();
		mx = Math.max(mx, xleft);
		mx = Math.min(mx, xright);

		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			mIndex = nearestThumb(mx);
			mThumbs[mIndex].image = images[1];
			// On press the chosen thumb jumps straight to the touch point, so a report can fire
			// before any drag.
			mThumbs[mIndex].x = mx;
			break;
		case MotionEvent.ACTION_UP:
			mIndex = -1;
			mThumbs[0].image = images[0];
			mThumbs[1].image = images[0];
			break;
		case MotionEvent.ACTION_MOVE:
			if (mIndex == 0)
			{
				// 左滑块移动时带动右滑块，右滑块不会位于左滑块的左侧
				mThumbs[0].x = mx;
				// Dragging the left thumb past the right one pushes the right thumb along with it.
				mThumbs[1].x = Math.max(mx, mThumbs[1].x);
			} else if (mIndex == 1)
			{
				mThumbs[1].x = mx;
				mThumbs[0].x = Math.min(mx, mThumbs[0].x);
			}
			break;
		}

		// 重新绘制并抛出值变化信息
		invalidate();
		if (mListener != null)
		{
			// 仅在数字百分点有改变的情况下才触发
			if (calculateThumbValue())
				mListener.SeekBarValueChanged(mThumbs[0].percent,
						mThumbs[1].percent);
		}

		return true;
	}

	/**
	 * 计算指定点距离哪个滑块最近，返回基于mThumbs的下标, 当两个位置同距离时，选左滑块
	 */
	private int nearestThumb(int x)
	{
		int index = 1;
		int dist0 = Math.abs(x - mThumbs[0].x);
		int dist1 = Math.abs(x - mThumbs[1].x);

		// 位于左滑块左侧或落在左滑块宽度范围内时选左滑块
		if (x < mThumbs[0].x || dist0 < thumbW)
			index = 0;
		else if (x <= mThumbs[1].x && dist1 >= thumbW && dist1 >= dist0)
			index = 0;

		return index;
	}

	/**
	 * 依据mThumbs数据计算两个百分点结果，若有新的值产生，则返回true
	 */
	private boolean calculateThumbValue()
	{
		boolean changed = false;
		// Integer division truncates: x=150 with xleft 20 and xwidth 260 gives 130*100/260 = 50.
		int pleft = ((mThumbs[0].x - xleft) * 100) / xwidth;
		int pright = ((mThumbs[1].x - xleft) * 100) / xwidth;
		// Both percents are written together, and the method returns true if either one changed.
		if (mThumbs[0].percent != pleft || mThumbs[1].percent != pright)
		{
			mThumbs[0].percent = pleft;
			mThumbs[1].percent = pright;
			changed = true;
		}
		return changed;
	}
}
