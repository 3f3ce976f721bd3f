/*
 * Shows a swipeable guide of full-size images in a ViewPager with a row of indicator dots, and
 * removes itself once the user reaches a blank page appended after the real ones. attach must be
 * called first: it binds the views, installs the adapter and creates the Handler that play and the
 * page listener rely on. play then builds the page list, one dot per real page, and selects page
 * 0. Every page change, whether from a swipe, an image click or the auto-play timer, goes through
 * onPageChanged. That method updates the dots, re-arms the next auto-advance, and on the blank
 * page posts the finish message. The finish handler notifies the listener, drops the pager and
 * adapter, and detaches the root view from its parent.
 */
package com.teltezo.comm.control;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltezo.comm.R;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KRecycleBin;
import com.teltezo.comm.util.KUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 滑动引导视图管理类
 */
public class UserGuideViewHolder implements View.OnClickListener
{
    /** 滑动页面改变通知 */
    private static final int MSG_PLAY_NEXT    = 1375074083;
    /** 滑动结束通知 */
    private static final int MSG_SLIDE_OVER   = 1375074096;

    /** 自动逐页滑动时长间隔时长毫秒 */
    private static final int SLIDE_PERIOD = 3000;

    /** 根视图 */
    private  View             mRootView          = null;
    /** 上下文 */
    private  Context          mContext           = null;
    /** 滑动分页列表 */
    private  List<PageItem>   mPages             = new ArrayList<PageItem>();
    /** 指示器图标列表 */
    private  List<View>       mIndicators        = new ArrayList<View>();

    /** 用户引导视图 */
    private  ViewPager        mViewPager         = null;
    /** 指示器容器视图 */
    private  LinearLayout     mIndicatorGroup    = null;
    /** 适配器 */
    private  SlidePageAdapter mPageAdapter       = null;
    /** 消息响应句柄 */
    private  Handler          mHandler           = null;

    /** 是否启用自动播放 */
    private boolean       mAutoPlay  = false;

    /** 滑动结束事件监听器 */
    private  OnSlideListener  mListener = null;

    /**
     * 滑动结束监听
     */
    public interface OnSlideListener
    {
        /**
         * Called from onSlideFinlished after pending advances are cancelled but before the pager,
         * adapter and root view are released, so the implementation can still reach those views.
         */
        void onSlideFinlished();
    }

    /**
     * 分页项
     */
    private class PageItem
    {
        /** 图片本地路径，为空时从资源获取图片 */
        public  String path    = null;
        /** 图片资源ID */
        public  int    resid   = android.R.color.transparent;
    }

    /**
     * 滑动页面适配器
     */
    private class SlidePageAdapter extends PagerAdapter
    {
        /** 回收池 */
        private KRecycleBin<ImageView> mRecycled = new KRecycleBin<ImageView>();

        /**
         * 返回POSITION_NONE，使数据改变后所有页面重新生成
         * @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
         */

        @Override
        public int getItemPosition(Object object)
        {
            // With POSITION_NONE, the notifyDataSetChanged in play destroys and rebuilds every
            // page, so a new list never shows images left over from the old one.
            return POSITION_NONE;
        }

        @Override
        public int getCount()
        {
            // The count includes the blank trailing page added by play, so it is one more than the
            // number of indicators.
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj)
        {
            // Each page object is the ImageView itself (see instantiateItem), so an identity check
            // is enough.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // 获取view
            ImageView imageView = mRecycled.pop();
            // A view taken from the bin already has its layout params and click listener; only a
            // newly built view needs that setup.
            if (imageView == null) {
                // 初始化view：大小和视图
                imageView = new ImageView(mContext);
                // FIT_XY stretches every image to the pager's size, which is why play's callers
                // are told to use images with the same aspect ratio.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.FIT_XY); // 全显示
                // 注册点击处理
                imageView.setOnClickListener(UserGuideViewHolder.this);
            }

            // 装载指定页的图片
            PageItem item = mPages.get(position);
            // The blank trailing page has a null path and the transparent colour id, so it takes
            // this branch and shows nothing. Path pages are routed by scheme: http and https go to
            // the lazy loader with mode 0.
            if (KUtil.isEmptyString(item.path)) {
                // 资源不用延迟加载
                imageView.setImageResource(item.resid > 0 ? item.resid : android.R.color.transparent);
            } else if (item.path.startsWith("http://") || item.path.startsWith("https://")) {
                // 用延迟加载的ImageLoader
                KLazyImageLoader.setImageLazily(imageView, item.path, 0, true, false);
            } else {
                // Any other non-empty path is treated as a local file and passed to the loader
                // with mode 2.
                KLazyImageLoader.setImageLazily(imageView, item.path, 2, true, false);
            }
            
            // 加入并返回
            container.addView(imageView);
            // The added view is returned as the page key, which is what isViewFromObject compares
            // against.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removed views are pushed into the bin for instantiateItem to reuse. They keep their
            // old image until a new one is set.
            if (object != null) {
                ImageView view = (ImageView)object;
                // 移除
                container.removeView(view);
                // 回收
                mRecycled.push(view);
            }
        }
    }

    /**
     * 附着到根视图，根视图形如: <ViewGroup id="@+id/main_home_userguide">
     * 
     * @param listener
     */
    public UserGuideViewHolder attach(View view, OnSlideListener listener)
    {
        // Auto-play is off unless the three-argument overload is used.
        return attach(view, listener, false);
    }

    public UserGuideViewHolder attach(View view, OnSlideListener listener, boolean autoPlay)
    {
        mAutoPlay = autoPlay;
        mContext = view.getContext();
        mListener = listener;
        // 绑定视图
        mRootView = view.getId() != R.id.main_home_userguide ? view.findViewById(R.id.main_home_userguide) : view;
        mIndicatorGroup = (LinearLayout)mRootView.findViewById(R.id.main_home_userguide_indicator);
        mViewPager = (ViewPager)mRootView.findViewById(R.id.main_home_userguide_viewpager);
        // 设置适配器
        mPageAdapter = new SlidePageAdapter();
        // The adapter must exist before play runs, because play calls notifyDataSetChanged on it.
        mViewPager.setAdapter(mPageAdapter);
        // 创建消息处理句柄以实现自动滑动
        mHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // An advance moves one page forward. For example, with three images there are four
                // pages, so moving from index 2 selects index 3, the blank page, and onPageChanged
                // then schedules the finish.
                if (msg.what == MSG_PLAY_NEXT) {
                    int pageIndex = mViewPager.getCurrentItem();
                    mViewPager.setCurrentItem(++pageIndex, true);
                } else if (msg.what == MSG_SLIDE_OVER) {
                    onSlideFinlished();
                }
                // Returning false also lets the Handler's own handleMessage run; that method does
                // nothing here.
                return false;
            }
        });
        // 指示器状态调整
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                // This listener only fires on a change of page, so play calls onPageChanged(0)
                // itself for the first page.
                onPageChanged(position);
            }
        });
        // 视图管理器
        return this;
    }
    
    public Handler getHandler()
    {
    	// Exposes the same Handler, so callers can post MSG_PLAY_NEXT-style messages or other work
    	// onto this queue.
    	return mHandler;
    }

    /**
     * 播放指定资源实景原图，建议资源中的图片有同样的大小比例，这样可以获得比较好的效果
     * 
     * @param resids
     */
    public UserGuideViewHolder play(int[] resids)
    {
        // Entries equal to the transparent colour id are dropped, so they produce neither a page
        // nor a dot.
        List<PageItem> pages = new ArrayList<PageItem>();
        for (int i = 0; i < resids.length; i++) {
            if (resids[i] != android.R.color.transparent) {
                PageItem item = new PageItem();
                item.resid = resids[i];
                pages.add(item);
            }
        }
        // The shared list overload appends the blank page and sets up the dots.
        return this.play(pages);
    }

    /**
     * 播放指定文件实景原图,建议资源中的图片有同样的大小比例，这样可以获得比较好的效果
     * 
     * @param pathes
     */
    public UserGuideViewHolder play(String[] pathes)
    {
        List<PageItem> pages = new ArrayList<PageItem>();
        for (int i = 0; i < pathes.length; i++) {
            // Null or empty paths are skipped. resid is set to 0 because instantiateItem checks
            // the path first and never reads resid for these pages.
            if (!KUtil.isEmptyString(pathes[i])) {
                PageItem item = new PageItem();
                item.path = pathes[i];
                item.resid = 0;
                pages.add(item);
            }
        }
        return this.play(pages);
    }
    
    /**
     * 播放指定列表图片,建议资源中的图片有同样的大小比例，这样可以获得比较好的效果
     * 
     * @param pages
     */
    private UserGuideViewHolder play(List<PageItem> pages)
    {
        // With nothing to show, the finish runs 20 ms later on the Handler rather than inside
        // play, so the caller's play call returns before the listener fires and the view is
        // removed.
        if (pages.isEmpty()) {
            // 全部异步
            mHandler.sendEmptyMessageDelayed(MSG_SLIDE_OVER, 20);
        } else {
            // 指示图标
            makeIndicators(pages.size());
            // 加入特殊页面并显示
            pages.add(new PageItem());
            // The blank page is added after makeIndicators, so the dot count matches only the real
            // pages.
            mPages = pages;
            // notifyDataSetChanged must come before setCurrentItem so the pager already knows the
            // new count when page 0 is selected.
            mPageAdapter.notifyDataSetChanged();
            mViewPager.setCurrentItem(0);
            // 首页选中不会触发onPageSelected，要手动触发onPageChanged
            onPageChanged(0);
        }

        // 视图管理器
        return this;
    }

    /**
     * 创建指示图标
     */
    private void makeIndicators(int count)
    {
        // Clearing both the list and the container keeps a repeated play from stacking dots from
        // earlier calls.
        mIndicators.clear();
        mIndicatorGroup.removeAllViews();
        // 生成指示器
        View v;
        // 设置布局
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams object is shared by all dots. Its margins are 8 pixels on each side,
        // because setMargins takes pixels.
        for (int i = 0; i < count; i++) {
            // 把图片放到ImageView中
            v = new ImageView(mRootView.getContext());
            // 设置显示图片
            ((ImageView)v).setImageResource(R.drawable.ic_indicator_selector);
            // 设置大小、间距等
            lp.setMargins(8, 8, 8, 8);
            // Each dot draws from a selector drawable, so setSelected in onPageChanged is what
            // switches the highlighted dot.
            v.setLayoutParams(lp);
            // 加入集合
            mIndicators.add(v);
            // 加入到界面
            mIndicatorGroup.addView(v);
        }
    }

    /**
     * 视图改变
     */
    private void onPageChanged(int pageIndex)
    {
        // 清除掉队列里所有发送图片延时消息
        // 以确保手动滑动或自动播放都单秒一页。
        mHandler.removeMessages(MSG_PLAY_NEXT);
        // 按总页数取模
        pageIndex = pageIndex % mPages.size();
        // 更新指示器，最后一项要特殊处理（移除并异步执行）
        if (pageIndex == mPages.size() - 1) {
            // 全部异步
            mHandler.sendEmptyMessageDelayed(MSG_SLIDE_OVER, 20);
        } else if (mIndicators.size() > 0) {
            // This runs only on real pages. With three images, page 1 selects the second dot and
            // clears the others.
            for (int i = 0; i < mIndicators.size(); i++) {
                mIndicators.get(i).setSelected(i == pageIndex);
            }
        }

        // 播放下一条
        if (mAutoPlay) {
            // Any earlier pending advance was removed at the top of this method, so only one timed
            // advance is queued. A swipe therefore restarts the 3000 ms countdown.
            mHandler.sendEmptyMessageDelayed(MSG_PLAY_NEXT, SLIDE_PERIOD);
        }
    }

    /**
     * 点击了View，跳到下一页
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v)
    {
        // 跳到下一页
        mHandler.sendEmptyMessage(MSG_PLAY_NEXT);
    }

    /**
     * 用户结束引导
     */
    private void onSlideFinlished()
    {
        // 清除所有非同步消息
        mHandler.removeMessages(MSG_PLAY_NEXT);
        // 触发外部逻辑：发通知
        if (mListener != null) {
            // The listener runs while the views still exist. After this point the pager and
            // adapter are null, so calling play with non-empty input needs a fresh attach.
            mListener.onSlideFinlished();
        }
        // 释放ViewPager
        mViewPager = null;
        // 适配器清空原来的View
        mPageAdapter.mRecycled.clear();
        // The bin is cleared first so the recycled ImageViews are not kept alive through the
        // adapter.
        mPageAdapter = null;
        // 清空其他内存
        mPages.clear();
        // 把本体从父视图界面移除
        ((ViewGroup)mRootView.getParent()).removeView(mRootView);
        // 清空View
        mRootView = null;
    }
}
