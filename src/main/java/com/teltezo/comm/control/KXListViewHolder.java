/*
 * Adds pull-to-refresh and load-more-at-the-bottom behaviour to a ListView by putting an inflated
 * header above its rows and temporarily adding a footer below them. The header is hidden by a
 * negative top margin equal to its measured height. Touch moves change that margin, and after
 * release, timed Runnables posted on a Handler step the margin back through handler messages.
 * mRefreshState drives the header's arrows, progress indicator and title, while the atomic
 * mIsLoading flag keeps a new pull or load-more from starting while one is pending. Callers attach
 * once the list exists, call finishLoad when data arrives, and detach at the end.
 */
package com.teltezo.comm.control;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.comm.R;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KScreen;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ListView辅助类,支持下拉刷新和滚动到末尾后加载更多的事件。
 */
public class KXListViewHolder {
	// 监听刷新和加载更多的事件
	public static interface OnRefreshListener {
		// 下拉刷新事件
		void onRefresh();
		// 加载更多事件
		void onLoadMore();
	}
	// 头部
	protected HeaderHolder mHeader;
	// 尾部
	protected FooterHolder mFooter;
	// 列表视图
	protected ListView mListView;
	// 头部折叠消息处理器
	private Handler mHandler;
	// 刷新状态常量
	private final static int PULL_TO_REFRESH = 1;
	/**
	 * updateImage treats any value other than REFRESHING or RELEASE_TO_REFRESH as the pull state.
	 */
	private final static int RELEASE_TO_REFRESH = 2;
	private final static int REFRESHING = 3;
	// 头部折叠消息常量
	private final static int HDR_BACKING=1;
	/**
	 * Message codes for RLVHandlerCallback: HDR_BACKING shrinks a positive pull margin by a
	 * quarter, while HDR_BACKED and HDR_AWAY move the margin one step toward fully hidden.
	 */
	private final static int HDR_BACKED=2;
	private final static int HDR_AWAY=3;
	// 刷新状态
	private int mRefreshState;
	// 触摸点阈值
	private float mThresholdY;
	// down时的y
	private float mDownY;
	// 外部设置的刷新监听器
	private OnRefreshListener mListener;
	// 异步加载,是否上锁
	private AtomicBoolean mIsLoading=new AtomicBoolean(false);
	// 是否启动下拉刷新
	private boolean mEnablePullRefresh;
	// 是否启动滚动加载
	private boolean mEnableScrollLoad;
	
	/**是否启用下拉刷新功能*/
	public void setEnablePullRefresh(boolean enable){
		// Uses mListView, so it must come after attach. The header stays in the list when
		// disabled; only the touch handling is switched off.
		mEnablePullRefresh=enable;
		mListView.setHeaderDividersEnabled(mEnablePullRefresh);
	}
	
	/**是否启用滚动到底部自动加载的功能*/
	public void setEnableScrollLoad(boolean enable){
		mEnableScrollLoad=enable;
		mListView.setFooterDividersEnabled(mEnableScrollLoad);
	}
	
	/**
	 * 设置外部刷新监听器
	 * @param listener
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}
	
	/**
	 * 被外部程序主动设置为刷新状态
	 */
	public void setRefreshingOutside() {
		// Shows the whole header (margin 0) in the refreshing state without calling onRefresh, and
		// sets the loading flag so pulls and load-more are blocked until finishLoad.
		if(mRefreshState != REFRESHING) {
			mIsLoading.set(true);
			this.setRefreshSate(REFRESHING);
			this.setHeaderPadding(0);
		}
	}
	
	/**
	 * 结束刷新
	 */
	public void finishLoad() {
		// The header collapses only when it was refreshing; GoAwayRunnable then updates the time
		// text and returns the state to PULL_TO_REFRESH.
		if(mEnablePullRefresh && mRefreshState == REFRESHING) {
			mHandler.postDelayed(new GoAwayRunnable(), GoAwayRunnable.PERIOD);
		}
		// 移除底部视图
		if(mEnableScrollLoad	&& mListView.getFooterViewsCount() > 0) 
			mListView.removeFooterView(mFooter.container);
		// Cleared last, so the next pull or load-more can start only after the footer has been
		// removed.
		mIsLoading.set(false);
	}
	
	/**
	 * 重要：必须调用，一般在setContentView之后调用
	 * @param listview
	 */
	public void attach(ListView listview) {
		// attach turns both features back on, so any setEnable calls must come after it.
		mEnablePullRefresh=true;
		mEnableScrollLoad=true;
		
		mListView = listview;
		mHandler = new Handler(new RLVHandlerCallback());
		// 32dp转换为px
		mThresholdY = KScreen.dip2px(mListView.getContext(), 32.0f);

		LayoutInflater inflater = LayoutInflater.from(mListView.getContext());
		// 初始化Header
		mHeader = new HeaderHolder(inflater);
		mHeader.title.setText("下拉刷新");
		mHeader.lastupdate.setText("上次更新于:  "+ KConst.FMT_DATETIME.format(new Date()));
		mListView.addHeaderView(mHeader.container);
		
		// 初始化Footer
		mFooter = new FooterHolder(inflater);

		// 测量header尺寸
		KScreen.measureView(mHeader.header);
		// The measured height is how far the header is pushed off-screen, and every collapse step
		// and release threshold is based on it.
		mHeader.height = mHeader.header.getMeasuredHeight();
		mListView.setOnTouchListener(new RLVOnTouchListener());
		// 监听滚动加载更多
		mListView.setOnScrollListener(new LoadMoreScrollListener());

		mIsLoading.set(false);
		this.setRefreshSate(PULL_TO_REFRESH);
		// A top margin equal to minus the height hides the header completely at rest.
		this.setHeaderPadding(-mHeader.height);
	}
	
	/**
	 * 必须调用。和 attach 对应，一般是ondestory方法
	 */
	public void detach() {
		mListView = null;
		// Removing pending callbacks stops any BackingRunnable or GoAwayRunnable loop, which would
		// otherwise use the header fields that are set to null next.
		if(mHandler!=null)mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mHeader=null;
		mFooter=null;
		mListener=null;
	}
	
	// 设置边距
	private void setHeaderPadding(int padding) {
		// pandding keeps the current margin so that each animation step can compute the next one
		// from it.
		mHeader.pandding = padding;
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mHeader.header
				.getLayoutParams();
		mlp.setMargins(0, padding, 0, 0);
		mHeader.header.setLayoutParams(mlp);
	}
	
	// 切换状态
	private void setRefreshSate(int state) {
		mRefreshState = state;
		// Every state change goes through here so the header's images and title always match
		// mRefreshState.
		mHeader.updateImage(state);
	}
	
	/*---------- inner class ---------- */
	
	/**
	 * 底部控件
	 *
	 */
	protected class FooterHolder{
		public View container;
		public TextView descr;
		public View progress;
		
		public FooterHolder(LayoutInflater inflater) {
			container = inflater.inflate(R.layout.xlistview_footer, null);
			descr = (TextView) container.findViewById(R.id.refresh_list_footer_descr);
			progress = (View) container.findViewById(R.id.refresh_list_footer_progress);
		}
		
	}
	/**
	 * 头部控件
	 *
	 */
	protected class HeaderHolder{
		public View container;
		public View header;
		public ImageView downimage;
		public ImageView upimage;
		public View progress;
		public TextView title;
		public TextView lastupdate;
		// 记录header高度
		public int height;
		// 当前拉动距离
		public int pandding;
		
		public HeaderHolder(LayoutInflater inflater) {
			container = inflater.inflate(R.layout.xlistview_header, null);
			header = container.findViewById(R.id.refresh_list_header_header);
			downimage = (ImageView) container.findViewById(R.id.refresh_list_header_imgdown);
			upimage = (ImageView) container.findViewById(R.id.refresh_list_header_imgup);
			progress = container.findViewById(R.id.refresh_list_header_progress);
			title = (TextView) container.findViewById(R.id.refresh_list_header_title);
			lastupdate = (TextView) container.findViewById(R.id.refresh_list_header_last_update);
		}
		
		/**
		 * For every state exactly one of the down arrow, the up arrow and the progress view is
		 * visible.
		 */
		public void updateImage(int state) {
			if(state == REFRESHING){
				title.setText("正在刷新");
				downimage.setVisibility(View.GONE);
				upimage.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}else if(state == RELEASE_TO_REFRESH){
				title.setText("释放刷新");
				downimage.setVisibility(View.GONE);
				upimage.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			}else{
				title.setText("下拉刷新");
				downimage.setVisibility(View.VISIBLE);
				upimage.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	private class RLVHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
			case HDR_BACKED:				// 回弹结束
				// While refreshing, no collapse is posted, but the fall-through below still moves
				// the margin by one step.
				if(mRefreshState != REFRESHING) {	// 如果不在刷新，则开始折叠
					mHandler.postDelayed(new GoAwayRunnable(), GoAwayRunnable.PERIOD);
				}
				// 继续执行折叠一步
			case HDR_AWAY:					// 折叠
				// Each step subtracts one and then scales a negative margin by 4/3 with integer
				// division, so it grows faster and faster toward minus the height: from 0 the
				// margins run -1, -2, -4, -6, -9, -13.
				mHeader.pandding --;
				if(mHeader.pandding < 0) {
					setHeaderPadding(mHeader.pandding * 4 / 3);
				}
				break;
			case HDR_BACKING:				// 回弹
				// A positive margin shrinks to three quarters with integer division, for example
				// 40, 30, 22, 16, and 1 becomes 0, so a pull always settles at 0.
				setHeaderPadding(mHeader.pandding * 3 / 4);
				break;
			}
			return false;
		}
	}
	
	/**
	 * 自由回弹。若回弹至边界，则转入自由折叠
	 * 
	 *
	 */
	private class BackingRunnable implements Runnable {
		private final static long PERIOD = 5L;
		@Override
		public void run() {
			// Removing this instance before posting it again keeps at most one copy of it queued.
			mHandler.removeCallbacks(this);
			// header仍有下拉距离，继续回弹
			if(mHeader.pandding > 0) {
				mHandler.sendEmptyMessage(HDR_BACKING);
				mHandler.postDelayed(this, PERIOD);
				return ;
			}
			// 回弹到位后，若处于释放刷新状态则开始刷新
			if(mRefreshState == RELEASE_TO_REFRESH && mListener != null) {
				// A refresh starts only when the drag reached the release state and a listener
				// exists; mIsLoading then blocks touches until finishLoad.
				mIsLoading.set(true);
				setRefreshSate(REFRESHING);
				mListener.onRefresh();
			} else {
				// 不需要刷新，恢复为下拉刷新状态
				setRefreshSate(PULL_TO_REFRESH);
			}
			// 下个环节 折叠
			mHandler.sendEmptyMessage(HDR_BACKED);
		}
	};
	
	/**
	 * 自由折叠。将header收起至完全隐藏
	 * 
	 *
	 */
	private class GoAwayRunnable implements Runnable {
		private final static long PERIOD = 10L;
		@Override
		public void run() {
			mHandler.removeCallbacks(this);
			// 如果header尚未完全收起（-height）
			if(mHeader.height + mHeader.pandding > 0) {
				mHandler.sendEmptyMessage(HDR_AWAY);
				mHandler.postDelayed(this, PERIOD);
				return ;
			}
			if(mRefreshState == REFRESHING){
				// 刷新完成，更新时间
				mHeader.lastupdate.setText("上次更新于:  " + KConst.FMT_DATETIME.format(new Date()));
			}
			setRefreshSate(PULL_TO_REFRESH);
			// The value -1 means no pull is in progress, so the next touch must record a new start
			// point.
			mDownY = -1;
		}
	};
	
	// 下拉刷新事件处理
	private class RLVOnTouchListener implements View.OnTouchListener {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			/*
			  * 是否启用下拉刷新的功能
			  */
			if(mEnablePullRefresh && !mIsLoading.get() && mRefreshState != REFRESHING) {
				// Pulls are tracked only when the feature is on and nothing is loading or
				// refreshing; every event still reaches v.onTouchEvent.
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN :
					// A start point is recorded only when the header row, position 0, is the first
					// one visible; otherwise -1 marks that no pull is in progress.
					mDownY = mListView.getFirstVisiblePosition() == 0 ? event.getY() : -1.0f;
					break;
				case MotionEvent.ACTION_UP :
					// Release starts the spring-back only if a pull began at the top and the list
					// is still at the top.
					if(mDownY != -1.0f) {
						if(mListView.getFirstVisiblePosition() == 0) {
							mHandler.postDelayed(new BackingRunnable(), BackingRunnable.PERIOD);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE :
					// If the touch went down away from the top, the first move event becomes the
					// start point instead.
					if(-1.0f == mDownY ) {
						mDownY = event.getY();
					} else if(mRefreshState != REFRESHING && mListView.getFirstVisiblePosition() == 0) {
						// For example, with a 100px header and a 32px threshold, a 150px drag
						// gives a margin of 0.8*150-100 = 20, and the release state begins once
						// the margin passes 50, which is a drag above 187.5px.
						float y = event.getY() - mDownY;
						if(y > mThresholdY) {					// 拉动距离达到阈值
							setHeaderPadding((int)(0.8f * y) - mHeader.height);
							// 拉动距离超过header的一半
							if(mHeader.pandding > mHeader.height / 2) 
								setRefreshSate(RELEASE_TO_REFRESH);
							else
								setRefreshSate(PULL_TO_REFRESH);
						}
					}
					break;
				}
			}
			
			// The view's own handling keeps normal scrolling working, and its return value is
			// returned as this listener's result.
			return v.onTouchEvent(event);
		}
	}
	
	private class LoadMoreScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			/*
			 * 是否启动滚动到底部加载更多
			 */
			if(mEnableScrollLoad) {
				// Load-more runs only when scrolling stops with the last item visible, the list is
				// not empty and nothing is loading.
				if(!mIsLoading.get() && view.getCount() > 0) {
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& view.getLastVisiblePosition() == view.getCount() - 1) {
						if(mListener != null) {
							// The flag is set before onLoadMore so a second idle scroll cannot
							// start another load before finishLoad clears it.
							mIsLoading.set (true);
							// 显示底部视图
							if(mListView.getFooterViewsCount() == 0) 
								mListView.addFooterView(mFooter.container);
							mListener.onLoadMore();
						}
					}
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	}
}
