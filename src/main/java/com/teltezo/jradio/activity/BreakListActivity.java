package com.teltezo.jradio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltezo.activity.ImageViewActivity;
import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.BreakListAdapter;
import com.teltezo.jradio.control.BreakTopicPopupList;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.MediaTopicCache;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUserBreak;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.List;

/**
 * 爆料列表
 */
public class BreakListActivity extends KBaseActivity implements View.OnClickListener, BreakTopicPopupList.OnPopupCloseListener {
	/** 额外主题：最新、最热、我的 */
	private static final int[] EXTRA_IDS = {-1, -2, -3};

	/** the header bar view holder */
	private HeaderBarViewHolder mHeaderViewHolder;
	/** 爆料列表 */
	private BreakListAdapter mAdapter;
	/** 当前主题ID，负数为额外主题 */
	private int mTopicID = -1;
	/** 已加载的页序号、页总数 */
	private int mPageIndex;
	private int mPageCount;
	private boolean mLoading;
	/** 上传爆料的状态 */
	private BroadcastReceiver mBreakReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 上传成功后刷新，显示新爆料
			if (intent.getIntExtra("jr.s.param.notify.progress", 0) == 100) {
				new BreakLoadTask(0).execute();
			}
		}
	};

	/** 列表项点击：arg1为视图ID，obj为爆料 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1374553512) {
				onItemClick(msg.arg1, (BreakItem)msg.obj);
			}
			return true;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_break_list);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					@Override
					public void onBackClick() {
						BreakListActivity.this.onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_break_main));
		// 点击标题选择主题
		mHeaderViewHolder.mTxtTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.break_title_dropdown_selector, 0);
		mHeaderViewHolder.mTxtTitle.setOnClickListener(this);
		findViewById(R.id.break_side_menu_create).setOnClickListener(this);
		findViewById(R.id.break_side_menu_refresh).setOnClickListener(this);

		ListView list = (ListView)findViewById(R.id.break_list_listview);
		mAdapter = new BreakListAdapter(getLayoutInflater(), mHandler);
		list.setAdapter(mAdapter);
		// 滚动到底部时加载下一页
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
						&& !mLoading && mPageIndex + 1 < mPageCount) {
					new BreakLoadTask(mPageIndex + 1).execute();
				}
			}
		});

		// 发布页返回后上传仍在进行，一直接收其状态
		KLocalBroadcast.registerReceiver(mBreakReceiver, new IntentFilter("jradio.action.brk.status"));
		new BreakLoadTask(0).execute();
	}

	@Override
	protected void onDestroy() {
		KLocalBroadcast.unregisterReceiver(mBreakReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_txt_title:
			BreakTopicPopupList.popup(v, this, mTopicID, EXTRA_IDS);
			break;
		case R.id.break_side_menu_create:
			startActivity(new Intent(this, BreakCreateActivity.class));
			break;
		case R.id.break_side_menu_refresh:
			new BreakLoadTask(0).execute();
			break;
		}
	}

	@Override
	public void onPopupClose(int index, int id, String name) {
		mTopicID = id;
		mHeaderViewHolder.setTitleText(name);
		new BreakLoadTask(0).execute();
	}

	/** 图片：查看；视频、音频：播放；顶、踩：推荐 */
	private void onItemClick(int viewID, BreakItem item) {
		if (viewID == R.id.break_list_item_add || viewID == R.id.break_list_item_sub) {
			new RecommendTask(item, viewID == R.id.break_list_item_add).execute();
		} else if (item.media_type == 3) {
			ImageViewActivity.viewImage(this, item.media_img);
		} else if (item.media_type == 1) {
			JRServiceCtrl.playVideo(this, item.media_url);
		} else if (item.media_type == 2) {
			JRServiceCtrl.playAudio(this, item.media_url, item.content);
		}
	}

	/** 加载一页爆料，第0页时先刷新主题并清空列表 */
	private class BreakLoadTask extends AsyncTask<Void, Void, JRPortalRsp> {
		private int mPage;
		private JRPortalRsp mTopics;

		public BreakLoadTask(int page) {
			mPage = page;
		}

		@Override
		protected void onPreExecute() {
			mLoading = true;
			showProgressDlg(true, "请稍候", "正在加载数据...");
		}

		@Override
		protected JRPortalRsp doInBackground(Void... params) {
			if (mPage == 0) {
				mTopics = JRPortalUserBreak.cmd_topiclist();
			}
			return JRPortalUserBreak.cmd_query(mTopicID, mTopicID == -3, mTopicID == -2 ? "hot" : "time", mPage);
		}

		@Override
		protected void onPostExecute(JRPortalRsp rsp) {
			mLoading = false;
			showProgressDlg(false, null, null);
			if (mTopics != null && mTopics.error == 0) {
				MediaTopicCache cache = JRadioCenter.instance().mBreakTopicCache;
				cache.clear();
				cache.putAll(mTopics.<List<MediaTopic>>getData());
			}
			if (rsp.error == 0) {
				RspQueryList<BreakItem> page = rsp.getData();
				if (mPage == 0) {
					mAdapter.clear();
				}
				mPageIndex = page.page_index;
				mPageCount = page.page_cnt;
				mAdapter.addItems(page.dataList);
				mAdapter.notifyDataSetChanged();
			} else {
				KPopupDialog.msgBox(BreakListActivity.this, "加载数据失败", rsp.errmsg);
			}
		}
	}

	/** 顶、踩，成功后更新该项 */
	private class RecommendTask extends AsyncTask<Void, Void, JRPortalRsp> {
		private BreakItem mItem;
		private boolean mAdd;

		public RecommendTask(BreakItem item, boolean add) {
			mItem = item;
			mAdd = add;
		}

		@Override
		protected JRPortalRsp doInBackground(Void... params) {
			return JRPortalUserBreak.cmd_recommend(mItem.id, mAdd);
		}

		@Override
		protected void onPostExecute(JRPortalRsp rsp) {
			if (rsp.error == 0) {
				if (mAdd) {
					mItem.cnt_up++;
					mItem.my_recommand = 1;
				} else {
					mItem.cnt_down++;
					mItem.my_recommand = -1;
				}
				mAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(BreakListActivity.this, rsp.errmsg, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
