/*
 * Program search screen with two flipper pages. Page 0 lists locally stored programs filtered by
 * keyword and category, loading 20 at a time as the list scrolls to its end; page 1 shows one
 * program's details and its broadcast dates, fetched from the portal page by page in
 * QueryPlayTask. Tapping a date asks JRServiceCtrl to play or stop, and a local broadcast
 * receiver, registered only while the activity is resumed, refreshes which date is marked as
 * playing.
 */
package com.teltezo.jradio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.PgmListAdaper;
import com.teltezo.jradio.control.PgmPlayGridAdaper;
import com.teltezo.jradio.control.PlayItemViewHolder;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 节目搜索
 */
public class AudioPgmActivity extends KBaseActivity implements View.OnClickListener {
	// 头部栏
	private HeaderBarViewHolder mHeaderViewHolder;
	// 第0页 分类、关键字、节目列表；第1页 节目详情、播出日期
	private ViewFlipper mFlipper;
	private LinearLayout mBarCategory;
	private EditText mEditKeyword;
	private ListView mListPgms;
	private PgmListAdaper mPgmAdapter;
	private TextView mTxtDetail;
	private GridView mGridPlays;
	private PgmPlayGridAdaper mPlayAdapter;

	// 当前分类，""为全部
	private String mCategory = "";
	// 上次查询满一页，还有更多节目
	private boolean mHasMore;
	// 查看中的节目
	private TvProgram mPgm;
	// 已加载的播出日期页
	private int mPageIndex;
	// 播放状态广播接收器
	private PlayStatusReceiver mPlayReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_pgm);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			@Override
			public void onBackClick() {
				onBackPressed();
			}
		});
		mHeaderViewHolder.setTitleText(getString(R.string.title_audio_pgm));

		mFlipper = (ViewFlipper) findViewById(R.id.audio_pgm_flipper);
		mBarCategory = (LinearLayout) findViewById(R.id.audio_pgm_bar_category);
		mEditKeyword = (EditText) findViewById(R.id.audio_pgm_txt_keyword);
		mListPgms = (ListView) findViewById(R.id.audio_pgm_list_pgms);
		mTxtDetail = (TextView) findViewById(R.id.audio_pgm_txt_detail);
		mGridPlays = (GridView) findViewById(R.id.audio_pgm_grid_plays);
		findViewById(R.id.audio_pgm_ic_search).setOnClickListener(this);
		findViewById(R.id.audio_pgm_btn_clear).setOnClickListener(this);

		mPgmAdapter = new PgmListAdaper(getLayoutInflater(), this);
		mListPgms.setAdapter(mPgmAdapter);
		mListPgms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showPlays((TvProgram) mPgmAdapter.getItem(position));
			}
		});
		// 显示到最后一项时加载下一页
		mListPgms.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount > 0 keeps an empty list from triggering loads; mHasMore turns
				// false once a page comes back short.
				if (mHasMore && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
					query(false);
			}
		});

		mPlayAdapter = new PgmPlayGridAdaper(getLayoutInflater());
		mGridPlays.setAdapter(mPlayAdapter);
		mGridPlays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPlayClick(position);
			}
		});

		// 分类栏：全部，及本机节目的各个分类
		List<String> categories = new ArrayList<String>();
		// The empty category means no filter and equals the initial mCategory, so its tab starts
		// selected.
		categories.add("");
		List<TvProgram> pgms;
		// Pages through all local programs with no filter, passing the last returned pgmid as the
		// next from value until a page is empty; categories keep first-seen order without
		// duplicates.
		for (int from = 0; !(pgms = JRadioCenter.instance().queryProgram(this, "", "", from)).isEmpty();
				from = pgms.get(pgms.size() - 1).pgmid) {
			for (TvProgram pgm : pgms) {
				if (!categories.contains(pgm.category))
					categories.add(pgm.category);
			}
		}
		for (String category : categories) {
			TextView txt = (TextView) getLayoutInflater().inflate(R.layout.audio_pgm_category, mBarCategory, false);
			txt.setText(category.length() > 0 ? category : "全部");
			txt.setTag(category);
			txt.setSelected(category.equals(mCategory));
			txt.setOnClickListener(this);
			mBarCategory.addView(txt);
		}

		mPlayReceiver = new PlayStatusReceiver();
		query(true);
	}

	// 查询本机的节目；reset为真时从头查询，否则接着加载下一页
	private void query(boolean reset) {
		List<TvProgram> pgms = JRadioCenter.instance().queryProgram(this,
				mEditKeyword.getText().toString(), mCategory, reset ? 0 : mPgmAdapter.maxPgmID());
		if (reset)
			mPgmAdapter.resetData(pgms);
		else
			mPgmAdapter.append(pgms);
		// 每次最多20项
		mHasMore = pgms.size() == 20;
		mPgmAdapter.notifyDataSetChanged();
	}

	// 按键触发：搜索、清除关键字、选择分类
	@Override
	public void onClick(View v) {
		// Clear, search and category taps all end in query(true); any view other than the two
		// buttons is a category tab carrying its category in the tag.
		if (v.getId() == R.id.audio_pgm_btn_clear) {
			mEditKeyword.setText("");
		} else if (v.getId() != R.id.audio_pgm_ic_search) {
			mCategory = (String) v.getTag();
			for (int i = 0; i < mBarCategory.getChildCount(); i++) {
				mBarCategory.getChildAt(i).setSelected(mBarCategory.getChildAt(i) == v);
			}
		}
		query(true);
	}

	// 显示节目详情，查询其播出日期
	private void showPlays(TvProgram pgm) {
		mPgm = pgm;
		StringBuilder sb = new StringBuilder();
		sb.append("<big><b>").append(pgm.name).append("</b></big><br>");
		// chnid is looked up in the channel list held by JRadioCenter.
		sb.append(JRadioCenter.instance().mChnList.get(pgm.chnid).name);
		sb.append("<br>播出时间: ").append(TvProgram.playModeToCN(pgm.playmode));
		// playtime packs hours and minutes as HHMM: 1930 shows as 19:30.
		sb.append(String.format(Locale.ENGLISH, " %02d:%02d", pgm.playtime / 100, pgm.playtime % 100));
		sb.append("<br>节目主播: ").append(pgm.djs);
		sb.append("<br>").append(pgm.introduction);
		mTxtDetail.setText(Html.fromHtml(sb.toString()));

		// Old dates are cleared before page 1 shows, so the previous program's dates never appear
		// under the new details.
		mPlayAdapter.clear();
		mPlayAdapter.notifyDataSetChanged();
		mFlipper.setDisplayedChild(1);
		new QueryPlayTask().execute(0);
	}

	// 点击播出日期：查询更多，停止正在播放的，或者播放
	private void onPlayClick(int position) {
		TvPlay play = mPlayAdapter.getItem(position);
		// An item with playid 0 loads the page after mPageIndex instead of playing.
		if (play.playid == 0) {
			new QueryPlayTask().execute(mPageIndex + 1);
		} else if (mPlayAdapter.isPlayingPos(position)) {
			// Tapping the date already playing sends mode 0 with no player info; any other date
			// sends mode 1 with info built from its channel and play, tagged as radio VOD.
			JRServiceCtrl.play(this, 0, null);
		} else {
			APlayerInfo pi = PlayItemViewHolder.makePI(JRadioCenter.instance().mChnList.get(play.chnid), play);
			pi.src = APlayerInfo.SRC_RADIO_PLAY_VOD;
			JRServiceCtrl.play(this, 1, pi);
		}
	}

	@Override
	public void onBackPressed() {
		// 详情页返回到节目列表
		if (mFlipper.getDisplayedChild() == 1)
			mFlipper.setDisplayedChild(0);
		else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// Registered in onResume and removed in onPause, so status broadcasts are handled only
		// while the screen is in front; each page load rechecks the playing position anyway.
		KLocalBroadcast.registerReceiver(mPlayReceiver, new IntentFilter("jradio.action.play.status"));
		super.onResume();
	}

	@Override
	protected void onPause() {
		KLocalBroadcast.unregisterReceiver(mPlayReceiver);
		super.onPause();
	}

	// 播放状态变化时更新播放中的日期
	private class PlayStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			mPlayAdapter.updatePlayingPos(false);
			mPlayAdapter.notifyDataSetChanged();
		}
	}

	// 查询节目的播出日期，参数为页序号
	private class QueryPlayTask extends AsyncTask<Integer, Integer, JRPortalRsp> {
		/**
		 * Captured when the task is created, so a response is tagged with the program it was
		 * requested for even if mPgm changes meanwhile.
		 */
		private int pgmid = mPgm.pgmid;

		@Override
		protected void onPreExecute() {
			showProgressDlg(true, "请稍后", "正在查询节目播出...");
		}

		@Override
		protected JRPortalRsp doInBackground(Integer... params) {
			// Runs on a background thread; params[0] is the page index, and each page holds up to
			// COUNT_OF_PAGE dates.
			return JRPortalUser.cmd_search_play(pgmid, params[0], JRPortalServer.COUNT_OF_PAGE);
		}

		@Override
		protected void onPostExecute(JRPortalRsp rsp) {
			showProgressDlg(false, null, null);
			// On error the progress dialog is already closed and nothing is appended.
			if (rsp.error != 0) {
				Toast.makeText(AudioPgmActivity.this, rsp.errmsg, Toast.LENGTH_SHORT).show();
				return;
			}
			RspQueryList<TvPlay> data = rsp.getData();
			// 应答中没有节目ID
			for (TvPlay play : data.dataList) {
				play.pgmid = pgmid;
			}
			mPageIndex = data.page_index;
			// A full page signals that more dates exist; mPageIndex takes the index the server
			// reported, which the next more tap builds on.
			mPlayAdapter.appendPL(data.dataList, data.dataList.size() == JRPortalServer.COUNT_OF_PAGE);
			mPlayAdapter.updatePlayingPos(false);
			mPlayAdapter.notifyDataSetChanged();
		}
	}
}
