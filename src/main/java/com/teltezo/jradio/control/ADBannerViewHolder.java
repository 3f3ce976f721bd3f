/*
 * Drives an ad banner inside a given root view: a ViewPager of ad images, a row of indicator dots,
 * and automatic paging every 10 seconds. attach must run before startTask. The task loads the ad
 * list, downloads each image into a cache folder, and reports progress to rebuild the dots and
 * resize the banner. The pager reports Integer.MAX_VALUE pages and maps each position to an ad by
 * position modulo ad count, so swiping and auto-advance wrap around. The click handler and the
 * dots use the same mapping, and detach stops the task and drops the view references.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.teltezo.activity.WebViewActivity;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KFileUtil;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KScreen;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.AspectRatioImageView;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.ADItem;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRPortalTv;
import com.teltezo.jradio.model.JRadioCenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AD 展示栏视图
 *
 */
public class ADBannerViewHolder implements View.OnClickListener {
	
	/**the root view*/
	private View mRootView; 
	/**the context*/
	private Context mContext;

	/**AD banner*/
	private ViewPager mBanner;
	/**AD page adapter*/
	private ADPagerAdapter mPageAdapter;
	/**list of indicators*/
	private List<View> mIndicators = new ArrayList<View>();
	/**the indicator group*/
	private LinearLayout mIndicatorGroup;
	/**the data handler*/
	private Handler mHandler;
	/**显示下一页*/
	private static final int MSG_SHOWNEXT = 0x51EA8FD5;
	/**the load ads task*/
	private AtomicReference<ADLoadTask> mTask;
	/**ad list*/
	private List<ADItem> mADs = new ArrayList<ADItem>();

	/**
	 * detach self from the attached view
	 */
	public void detach() {
		stopTask();
		
		if (mHandler != null) {
			mHandler.removeMessages(MSG_SHOWNEXT);
		}
		mHandler = null;
		mRootView = null;
		mBanner = null;
		mADs.clear();
	}

	/**
	 * attach self to the specified view
	 */
	public void attach(View rootView) {
		
		mContext = rootView.getContext();
		mRootView = rootView;
		mBanner = (ViewPager) mRootView.findViewById(R.id.ad_banner_image);
		mPageAdapter = new ADPagerAdapter();
		mBanner.setAdapter(mPageAdapter);
		// 27720 is divisible by every whole number from 1 to 12, so for up to 12 ads the start
		// position maps to the first ad and leaves room to swipe backwards.
		mBanner.setCurrentItem(27720);
		
		mIndicatorGroup = (LinearLayout)mRootView.findViewById(R.id.ad_banner_indicator);
		
		// the receive message callback
		mHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				if ( msg.what == MSG_SHOWNEXT) {
					onShowNextPage();
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
		
		mBanner.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

			@Override
			public void onPageSelected(int position) {
				// Each page change restarts the 10-second timer, so a manual swipe postpones the
				// next auto-advance. The timer only runs with two or more ads.
				mHandler.removeMessages(MSG_SHOWNEXT);
				if (mADs.size() > 1) {
					mHandler.sendEmptyMessageDelayed(MSG_SHOWNEXT, 10 * 1000);
				}
				
				if (mIndicators.size() > 0) {
					// With 3 dots, position 27725 gives 27725 % 3 = 2, so only the third dot is
					// selected.
					int idx = position % mIndicators.size();
					for (int i = 0; i < mIndicators.size(); ++i) {
						mIndicators.get(i).setSelected(i == idx);
					}
				}
			}
		});
		
		mTask = new AtomicReference<ADLoadTask>(null);
	}
	
	/**
	 * startup the load ads task...
	 */
	public void startTask() {
		// Only one load runs at a time; the reference is cleared in onPostExecute and stopTask so
		// a later call can start another.
		if (mTask.get() == null) {
			mTask.set(new ADLoadTask());
			mTask.get().execute();
		}
	}
	
	/**
	 * stop the get ads task...
	 */
	public void stopTask() {
		
		if ( mTask.get() != null) {
			try{
			// cancel(true) may interrupt the background thread; any exception from it is ignored.
			mTask.get().cancel(true);
			} catch ( Exception e) {
				
			}
		}
		
		mTask.set(null);
	}
	
	@Override
	public void onClick(View v) {
		if (!mADs.isEmpty()) {
			// Current page modulo ad count picks the clicked ad, the same mapping instantiateItem
			// uses to choose its image.
			int index = mBanner.getCurrentItem() % mADs.size();
			ADItem item = mADs.get(index);
			String url = item.getActionUrl(
					JRadioCenter.instance().getUserInfo().account, "");
			WebViewActivity.navigate(mRootView.getContext(), url);
		}
	}
	
	/**
	 * append a indicator
	 */
	private void appendIndicator() {
		
		ImageView dot = new ImageView(mRootView.getContext());
		dot.setImageResource(R.drawable.ic_indicator_selector);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Margins are raw pixels, not density-independent units.
		lp.setMargins(8, 8, 8, 8);
		dot.setLayoutParams(lp);
		mIndicators.add(dot);
	}
	
	/**
	 * 跳至下一页
	 */
	private void onShowNextPage() {
		if (!mADs.isEmpty()) {
			// Moving one page forward wraps to the first ad visually, because the pager count is
			// effectively endless.
			mBanner.setCurrentItem(mBanner.getCurrentItem() + 1, true);
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// class ADLoadTask
	// //
	private class ADLoadTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			
			mADs.clear();
			mADs.addAll(JRPortalTv.getADs());
			
			if (!isCancelled()) {
				// Progress code 10 means the ad count is known; code 20 carries a banner height in
				// pixels as its second value.
				int val = 10;
				
				//更新广告数目
				publishProgress(val);
				
				//下载广告图片
				String folder = KConst.CACHE_DIR + "ad" + "/";
				// The cache folder is deleted and recreated on each run, so images from the
				// previous run are dropped.
				KFileUtil.delete(new File(folder));
				new File(folder).mkdirs();
				
				for (ADItem ad : mADs) {
					
					if (isCancelled())
						break;
					
					// 下载到本地
					String url = KNetUtil.tweakURL(ad.src, JRPortalServer.HOST_PORTAL);
					// The file name is the current time in milliseconds plus the URL's text from
					// its last dot, so an image URL ending in ".jpg" saves as "<millis>.jpg".
					String localfile = folder + System.currentTimeMillis();
					int pos = url.lastIndexOf(".");
					if (-1 != pos) {
						localfile += url.substring(pos);
					}
					
					if (new KHttpReq().download(url, localfile)) {
						// A successful download replaces src with the local path, which
						// instantiateItem then loads. A failed one keeps the http URL, and that
						// page stays transparent.
						ad.src = localfile;
						
						// Only the first image whose size decodes sets the banner height, because
						// val becomes 20 after it.
						if (val == 10) {
							// 获取比例宽高
							BitmapFactory.Options op = new BitmapFactory.Options();
							op.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(localfile, op);
							if (op.outWidth > 0) {
								// The height scales with the screen width: a 540-wide, 300-high
								// image on a 1080-wide screen gives scale 2.0 and height 600.
								float scale = (float) KScreen.screenSize.x / op.outWidth;
								float h = scale * op.outHeight;
								// 更新视图高度
								val = 20;
								publishProgress(val, (int)h);
							}
						}
					}
				}
			}
			
			return 0;
		}
		
		protected void onProgressUpdate(Integer... values) {
			
			if (values != null && values.length > 0) {
				
				int val = values[0];
				
				if (val == 10) {
					
					// Pending messages are dropped before the dots are rebuilt, and auto-advance
					// restarts 200 ms later.
					mHandler.removeCallbacksAndMessages(null);
					mIndicatorGroup.removeAllViews();
					// Existing dots are reused and new ones appended until the dot count reaches
					// the ad count; every kept dot is then added back to the group.
					if (mIndicators.size() < mADs.size()) {
						
						// 添加显示器
						for (int i = mIndicators.size(); 
								i < mADs.size(); ++i) {
							appendIndicator();
						}
					}
					
					// 显示显示器
					for (int i = 0; i < mIndicators.size(); ++i) {
						mIndicatorGroup.addView(mIndicators.get(i));
					}
					
					// 启动播放
					mHandler.sendEmptyMessageDelayed(MSG_SHOWNEXT, 200L);
					
				} else if (val == 20 && values.length > 1) {
					
					RelativeLayout.LayoutParams lp = 
							(RelativeLayout.LayoutParams)mRootView.getLayoutParams();
					// The root view's layout params must be RelativeLayout.LayoutParams, or this
					// cast throws.
					lp.height = values[1];
					
					mRootView.setLayoutParams(lp);
				}
			}
			
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Clearing the reference lets startTask run a new load later.
			mTask.set(null);
			super.onPostExecute(result);
		}
	}
	
	// /////////////////////////////////////////////////////////////////////////
	// class ADPagerAdapter
	// //
	/** the ad pager adapter */
	private class ADPagerAdapter extends PagerAdapter
	{
		/**the recycled ImageView*/
		private ImageView[] mRecycled;
		
		/** Constructor */
		public ADPagerAdapter() {
			// Up to five detached ImageViews are kept for reuse; push drops a view once all five
			// slots are full.
			mRecycled = new ImageView[5];
		}
		
		/**Pop a recycled ImageView, return null if no one*/
		private ImageView pop() {
			
			ImageView view = null;
			for (int i = 0; i < mRecycled.length; ++i) {
				if (mRecycled[i] != null) {
					view = mRecycled[i];
					mRecycled[i] = null;
					break;
				}
			}
			return view;
		}
		
		/**push a recycle ImageView**/
		private void push(ImageView view) {
			for (int i = 0; i < mRecycled.length; ++i) {
				if (mRecycled[i] == null) {
					mRecycled[i] = view;
					break;
				}
			}
		}
		
		@Override
		public int getCount() {
			// The page count is effectively endless, so positions are mapped to ads by modulo.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			ImageView view = pop();
			
			if (view == null) {
				view = new AspectRatioImageView(mContext);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setOnClickListener(ADBannerViewHolder.this);
			}
			
			// display ad image lazily
			if (mADs.size() > 0) {
				
				int realpos = position % mADs.size();
				ADItem ad = mADs.get(realpos);
				
				if ( !KUtil.isEmptyString(ad.src)) {
					// Only sources that were downloaded to a local path are loaded; a remaining
					// http URL shows a transparent page.
					if (!ad.src.startsWith("http://")) {
						KLazyImageLoader.setImageLazily(view,
								ad.src, 2, false, false);
					} else {
						view.setImageResource(android.R.color.transparent);				
					}
				} else {
					view.setImageResource(android.R.color.transparent);				
				}
			} else {
				view.setImageResource(android.R.color.transparent);				
			}
			
			container.addView(view);
			return view;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The page's view is removed from the pager and kept for reuse by the next
			// instantiateItem.
			if (object != null) {
				ImageView view = (ImageView)object;
				((ViewPager) container).removeView(view);
				push(view);
			}
		}

	}	
}
