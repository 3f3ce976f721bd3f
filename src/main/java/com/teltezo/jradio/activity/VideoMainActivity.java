/*
 * Shows a two-page ViewFlipper: a list of video topics first, then a paged list of videos for the
 * chosen topic. A VideoLoadTask built with topic id 0 fetches the topics; one built with a
 * positive id fetches the next page of that topic's videos into mVideos and advances mPageIndex.
 * Tapping a topic resets the paging state, flips to the video page and loads page 0. Drawing the
 * last video row requests the next page while more remain and no load is running. Back returns to
 * the topic page before leaving, and tapping a video stores it in JRadioCenter and asks the
 * service to play it.
 */
package com.teltezo.jradio.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRPortalTv;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频主页
 *
 */
public class VideoMainActivity extends KBaseActivity {

	/** the header bar view holder */
	private HeaderBarViewHolder mHeaderViewHolder;
	/** media topic list view */
	private ListView mTopicList;
	/** video list view */
	private ListView mVideoList;
	/** view flipper */
	private ViewFlipper mViewFlipper;
	/** the layout inflater */
	private LayoutInflater mInflater;
	/** topic adapter */
	private VideoTopicAdapter mTopicAdapter;
	/** video adapter */
	private VideoListAdapter mVideoAdapter;
	/** MediaTopic list */
	private List<MediaTopic> mTopics;
	/** video item list */
	private List<VodItem> mVideos;
	/** selected topic id */
	private int mSelTopicID;
	/** video page index */
	private int mPageIndex;
	/** video page count**/
	private int mPageCount;

	// /////////////////////////////////////////////////////////////////////////
	// class ItemHolder
	// //
	/** the list item view holder */
	public class ItemViewHolder {
		public ImageView image = null;
		public TextView text = null;
		public TextView from = null;
		public TextView content = null;
	}

	// /////////////////////////////////////////////////////////////////////////
	// class TopicAdapter
	// //
	/** 列表的数据适配器 */
	private class VideoTopicAdapter extends BaseAdapter {

		public int getCount() {
			return mTopics.size();
		}

		public MediaTopic getItem(int position) {
			return mTopics.get(position);
		}

		public long getItemId(int position) {
			return mTopics.get(position).id;
		}

		@Override
		public int getItemViewType(int position) {
			// Even positions use the left layout and odd positions the right one, so position 3
			// gives type 1. Declaring two view types keeps each recycled view paired with the
			// layout it was inflated from, so the ids looked up in getView exist.
			return (position % 2);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				int layout_id = 0 == getItemViewType(position) ? R.layout.video_topic_item_left
						: R.layout.video_topic_item_right;

				convertView = mInflater.inflate(layout_id, parent, false);
				ItemViewHolder viewHolder = new ItemViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.video_topic_item_image);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.video_topic_item_title);

				viewHolder.content = (TextView) convertView
						.findViewById(R.id.video_topic_item_content);
				convertView.setTag(viewHolder);
			}

			// 填充项数据
			ItemViewHolder vh = (ItemViewHolder) convertView.getTag();
			MediaTopic item = getItem(position);
			vh.text.setText(item.name);
			// The placeholder is set before the lazy load so a recycled row does not keep showing
			// the previous topic's image.
			vh.image.setImageResource(R.drawable.img_loading_selector);
			// Empty content hides the view so a recycled row does not show stale text; content is
			// expected to be non-null here.
			if (item.content.length() > 0) {
				vh.content.setText(Html.fromHtml(item.content));
				vh.content.setVisibility(View.VISIBLE);
			} else {
				vh.content.setVisibility(View.GONE);
			}
			
			JRadioCenter.instance().setImageLazily(vh.image, item.image);
			
			return convertView;
		}
	}	
	
	// /////////////////////////////////////////////////////////////////////////
	// class VideoListAdapter
	// //
	/** 列表的数据适配器 */
	private class VideoListAdapter extends BaseAdapter {

		/**正在加载中*/
		private AtomicBoolean mLoading = new AtomicBoolean(false);
		/**还有更过记录可以加载*/
		private AtomicBoolean mHasMore = new AtomicBoolean(true);

		public int getCount() {
			return mVideos.size();
		}

		public VodItem getItem(int position) {
			return mVideos.get(position);
		}

		public long getItemId(int position) {
			return mVideos.get(position).mediaid;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// 首次显示视图时初始化
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_list_item,
						parent, false);
				ItemViewHolder viewHolder = new ItemViewHolder();
				viewHolder.image = (ImageView) convertView
						.findViewById(R.id.video_item_image);
				viewHolder.text = (TextView) convertView
						.findViewById(R.id.video_item_text);
				
				viewHolder.from = (TextView) convertView
						.findViewById(R.id.video_item_from);
				
				convertView.setTag(viewHolder);
			}

			// 填充项数据
			ItemViewHolder vh = (ItemViewHolder) convertView.getTag();
			VodItem item = getItem(position);
			
			StringBuilder sb = new StringBuilder();
			// Builds HTML with the name in bold and the comment in small text on the next line,
			// which Html.fromHtml renders.
			sb.append("<b>").append(item.name).append("</b><br><small>");
			sb.append(item.comment).append("</small>");
			
			vh.text.setText(Html.fromHtml(sb.toString()));
			vh.image.setImageResource(R.drawable.img_loading_selector);
			
			JRadioCenter.instance().setImageLazily(vh.image, item.url_img);
			
			if (!KUtil.isEmptyString(item.from)) {
				vh.from.setVisibility(View.VISIBLE);
				vh.from.setText("来源: " + item.from);
			} else {
				vh.from.setVisibility(View.GONE);
			}
			
			// The last row acts as the paging trigger: with 20 videos, drawing position 19 starts
			// a load of page mPageIndex. No load starts when no topic is selected, no pages
			// remain, or a load is already running. execute runs onPreExecute at once, so later
			// draws see mLoading set.
			if (position == mVideos.size() - 1) {
				if (mSelTopicID > 0) {
				if (mHasMore.get() && !mLoading.get()) {
					//再后台请求加载更多
					new VideoLoadTask(mSelTopicID)
							.execute();
				}
			}
			}

			return convertView;
		}
	}	

	// /////////////////////////////////////////////////////////////////////////
	// class VideoLoadTask
	// //
	/**
	 * 加载在线视频列表的任务
	 */
	public class VideoLoadTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * A topic id of 0 or less requests the topic list; a positive id requests one page of that
		 * topic's videos.
		 */
		public VideoLoadTask(int topicid) {
			this.topicid = topicid;
		}

		private int topicid = 0;
		private String errmsg = "";

		@Override
		protected String doInBackground(Integer... params) {
			if (topicid > 0) {
				
				JRPortalRsp rp = JRPortalTv.queryVodList(1, String.valueOf(topicid), mPageIndex);
				// An empty errmsg means success; onPostExecute uses it to choose between
				// refreshing a list and showing an error box.
				errmsg = rp.errmsg;
				
				if (rp.error == 0) {
					RspQueryList<VodItem> rpts = (RspQueryList<VodItem>)rp.getData();
					
					// Page 0 replaces the old videos and records the total page count; later pages
					// append. With page_cnt 3, the third successful load leaves mPageIndex at 3
					// and clears mHasMore.
					if (mPageIndex == 0) {
						mVideos.clear();
						mPageCount = rpts.page_cnt;
					}
					
					mVideos.addAll(rpts.dataList);
					mPageIndex++;
					
					if (rpts.dataList.isEmpty() || mPageIndex >= mPageCount) {
						mVideoAdapter.mHasMore.set(false);
					}
				}
			} else {
				
				JRPortalRsp rp = JRPortalTv.getVodTopics();
				errmsg = rp.errmsg;
				
				if (rp.error == 0) {
					// The topic list is replaced only on success, so a failed request keeps the
					// topics already shown.
					mTopics.clear();
					List<MediaTopic> topics = (List<MediaTopic>)rp.getData();
					mTopics.addAll(topics);
				}
			}
			
			return errmsg;
		}

		@Override
		protected void onPreExecute() {
			mVideoAdapter.mLoading.set(true);
			showProgressDlg(true, "请稍候", "正在加载数据...");
			if (topicid > 0) {
				// A new topic starts at page 0, so the list is scrolled to the top before its
				// first page arrives.
				if (mPageIndex == 0) mVideoList.setSelection(0);// 置顶
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			mVideoAdapter.mLoading.set(false);
			showProgressDlg(false, null, null);

			if (KUtil.isEmptyString(result)) {
				if (topicid > 0) {
					// Only the adapter whose list this task changed is notified, after the
					// background work is done.
					mVideoAdapter.notifyDataSetChanged();
				} else {
					mTopicAdapter.notifyDataSetChanged();
				}
				
			} else {
				KPopupDialog.msgBox(VideoMainActivity.this, "加载数据失败", result);
			}
			super.onPostExecute(result);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_main);

		mTopics = new ArrayList<MediaTopic>();
		mVideos = new ArrayList<VodItem>();
		mSelTopicID = 0;
		mPageIndex = 0;
		mPageCount = 0;
		
		// 初始化界面
		// the header view holder
		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					@Override
					public void onBackClick() {
						VideoMainActivity.this.onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_video_main));

		mViewFlipper = (ViewFlipper) findViewById(R.id.video_main_flipper);
		mTopicList = (ListView) findViewById(R.id.video_list_topics);
		mVideoList = (ListView) findViewById(R.id.video_list_videos);

		// 显示今天的日期
		TextView txttoday = (TextView) findViewById(R.id.text_today);
		txttoday.setText(KUtil.date2TextView(JRadioCenter.instance()
				.getAPlayTime().todayYMD, true));

		// 设置列表的数据适配器
		mTopicAdapter = new VideoTopicAdapter();
		mVideoAdapter = new VideoListAdapter();
		// The inflater is assigned after the adapters are created but before they draw, since
		// getView only runs once the lists are laid out.
		mInflater = LayoutInflater.from(this);
		mTopicList.setAdapter(mTopicAdapter);
		mVideoList.setAdapter(mVideoAdapter);
		
		// 列表项不可选
		mTopicList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		mVideoList.setChoiceMode(ListView.CHOICE_MODE_NONE);
		
		// 点击栏目项目时，切换列表
		mTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The id comes from VideoTopicAdapter.getItemId, which returns the topic id.
				// Paging and mHasMore are reset before loading so the state left by the previous
				// topic does not stop the new load.
				mSelTopicID = (int) id;				
				mPageIndex = 0;
				mPageCount = 0;
				switchPage(false);
				mVideoAdapter.mHasMore.set(true);
				new VideoLoadTask(mSelTopicID).execute();
			}
			
		});
		
		// 点击视频项目时
		mVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The media URL is passed through tweakURL with the portal host before playing,
				// and the chosen item is stored in JRadioCenter.
				String mrl = KNetUtil.tweakURL(mVideos.get(position).url_media, JRPortalServer.HOST_PORTAL);
				JRadioCenter.instance().mVodItem = mVideos.get(position);
				JRServiceCtrl.playVideo(VideoMainActivity.this, mrl);
			}
			
		});
		
		// 获取栏目列表
		new VideoLoadTask(0).execute();
	}
	
	@Override
	protected void onResume() {
		// 去掉播放状态
		JRadioCenter.instance().mVodItem.id = 0;
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Child 1 is the video page; from there Back returns to the topics instead of closing the
		// activity.
		if (mViewFlipper.getDisplayedChild() == 1) {
			switchPage(true);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * 切换栏目页面与列表页面
	 */
	private void switchPage(boolean top) {

		// 取当前页的索引(0 or 1)
		int index = mViewFlipper.getDisplayedChild();

		// Going to the top only happens from page 1, and going forward only from page 0. Any other
		// call changes nothing, so repeated calls cannot flip past either page.
		if (top && index != 0) {
			
			// 向左滑入
			mViewFlipper.setInAnimation(this, R.anim.kslide_in_left);
			mViewFlipper.setOutAnimation(this, R.anim.kslide_out_right);
			mViewFlipper.showPrevious();

		} else if (!top && index == 0) {
			
			// 向右滑入
			mViewFlipper.setInAnimation(this, R.anim.kslide_in_right);
			mViewFlipper.setOutAnimation(this, R.anim.kslide_out_left);
			mViewFlipper.showNext();
		}
	}
}
