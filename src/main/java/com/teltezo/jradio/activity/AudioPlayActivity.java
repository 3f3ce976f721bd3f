package com.teltezo.jradio.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.PlayCalendarGridAdapter;
import com.teltezo.jradio.control.PlayChnGalleryAdapter;
import com.teltezo.jradio.control.PlayItemViewHolder;
import com.teltezo.jradio.control.PlayListAdapter;
import com.teltezo.jradio.control.PlayListData;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvDatePlayList;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.Locale;

/**
 * 电台播放界面：某频道某日的节目单（选中项展开为播放控制），日历选日期，底部频道画廊切换频道
 */
public class AudioPlayActivity extends KBaseActivity implements Handler.Callback, View.OnClickListener {

	private Handler mHandler;
	private ListView mListPlays;
	private TextView mTxtDate;
	private Gallery mGallery;
	private PlayListAdapter mPLAdapter;
	private PlayReceiver mReceiver;
	private int mChnID = 0; // 显示中的频道
	private int mYMD = 0; // 显示中的日期, 0 = 今天

	/**
	 * 进入播放界面
	 * @param ymd yyyymmdd, 0 = 无
	 * @param from 1 = 显示正在播放, 2 = 播放该频道
	 */
	public static void enter(Context context, int chnid, int pgmid, int ymd, int from, int intentFlags) {
		Intent intent = new Intent(context, AudioPlayActivity.class);
		intent.putExtra("chnid", chnid);
		intent.putExtra("pgmid", pgmid);
		intent.putExtra("ymd", ymd);
		intent.putExtra("from", from);
		intent.addFlags(intentFlags);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_play);

		new HeaderBarViewHolder().attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			@Override
			public void onBackClick() {
				onBackPressed();
			}
		}).setTitleText(getString(R.string.audio_play));

		mHandler = new Handler(this);
		mTxtDate = (TextView) findViewById(R.id.audio_play_txt_date);
		findViewById(R.id.audio_play_btn_pickdate).setOnClickListener(this);

		mPLAdapter = new PlayListAdapter(this, mHandler, getLayoutInflater());
		mListPlays = (ListView) findViewById(R.id.audio_play_list_plays);
		mListPlays.setAdapter(mPLAdapter);
		mListPlays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPLAdapter.setSelectionPos(position);
			}
		});

		// 频道画廊：停稳1秒后切换到选中的频道并播放
		PlayChnGalleryAdapter chnAdapter = new PlayChnGalleryAdapter(this, mHandler, new Runnable() {
			@Override
			public void run() {
				int chnid = JRadioCenter.CHN_ORDER[mGallery.getSelectedItemPosition() % PlayChnGalleryAdapter.CHANNEL_CNT];
				if (chnid != mChnID)
					showPlays(chnid, 0, 0, true);
			}
		});
		mGallery = (Gallery) findViewById(R.id.gallery_chn_list);
		mGallery.setAdapter(chnAdapter);
		mGallery.setOnItemSelectedListener(chnAdapter);
		mGallery.setSelection(5000); // 居中，可左右滑动

		mReceiver = new PlayReceiver();
		showIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		showIntent(intent);
	}

	private void showIntent(Intent intent) {
		int chnid = intent.getIntExtra("chnid", 0);
		APlayerInfo pi = JRadioCenter.instance().getPlayerInfo();
		if (chnid > 0)
			showPlays(chnid, intent.getIntExtra("ymd", 0), intent.getIntExtra("pgmid", 0), intent.getIntExtra("from", 0) == 2);
		else if (pi.getPlayingCHN() > 0) // 通知栏等无参数进入：显示正在播放的
			showPlays(pi.chn_id, pi.ymd, pi.pgm_id, false);
		else
			showPlays(JRadioCenter.CHN_ORDER[0], 0, 0, false);
	}

	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter("jradio.action.evt.timer");
		filter.addAction("jradio.action.play.status");
		KLocalBroadcast.registerReceiver(mReceiver, filter);
		mPLAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onPause() {
		KLocalBroadcast.unregisterReceiver(mReceiver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// 停掉列表项与画廊挂在handler上的定时任务
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// 显示频道某日的节目单, play: 加载后播放直播
	private void showPlays(int chnid, int ymd, int pgmid, boolean play) {
		mChnID = chnid;
		mYMD = (ymd == JRadioCenter.instance().getAPlayTime().todayYMD) ? 0 : ymd;
		int pos = mGallery.getSelectedItemPosition();
		for (int i = 0; i < JRadioCenter.CHN_ORDER.length; i++) {
			if (JRadioCenter.CHN_ORDER[i] == chnid)
				mGallery.setSelection(pos - pos % PlayChnGalleryAdapter.CHANNEL_CNT + i);
		}
		new QueryPlaysTask(pgmid, play).execute(chnid, mYMD);
	}

	// 播放当前频道的直播, live: 直播节目，可为null
	private void playLive(TvPlay live) {
		TvChannel chn = JRadioCenter.instance().mChnList.get(mChnID);
		APlayerInfo pi = (live != null) ? PlayItemViewHolder.makePI(chn, live) : new APlayerInfo();
		pi.chn_id = chn.chnid;
		pi.chn_name = chn.name;
		pi.ymd = JRadioCenter.instance().getAPlayTime().todayYMD;
		pi.mrl = chn.live_hls;
		pi.duration = 0;
		pi.src = APlayerInfo.SRC_RADIO_PLAY_LIVE;
		pi.redirect_clsname = AudioPlayActivity.class.getName();
		JRServiceCtrl.play(this, JRServiceCtrl.PlayCmd.PLAY, pi);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 220: // 日历选了日期, 0 = 今天
			showPlays(mChnID, msg.arg1, 0, false);
			break;
		case 230: // 选择项跟随了新的直播项
			mListPlays.setSelection(mPLAdapter.getSelectionPos());
			break;
		case 240: // 0 点了载入中(停止), 1 播放, 2 暂停
			JRServiceCtrl.play(this, msg.arg1, (APlayerInfo) msg.obj);
			break;
		case 252: // 评分、收藏已更新
			mPLAdapter.notifyDataSetChanged();
			break;
		case 253: // 上一个/下一个
			mPLAdapter.offsetSelection(msg.arg1);
			mListPlays.setSelection(mPLAdapter.getSelectionPos());
			break;
		}
		return true;
	}

	// 选日期
	@Override
	public void onClick(View v) {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.audio_play_calendar);
		PlayCalendarGridAdapter adapter = new PlayCalendarGridAdapter(getLayoutInflater(), dlg, mHandler);
		if (mYMD > 0)
			adapter.setYearMonth(mYMD / 10000, mYMD / 100 % 100);
		GridView grid = (GridView) dlg.findViewById(R.id.audio_play_calendar_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(adapter);
		dlg.show();
	}

	// 查询节目单与用户行为
	private class QueryPlaysTask extends AsyncTask<Integer, Void, PlayListData> {
		private int mPgmID;
		private boolean mPlay;

		QueryPlaysTask(int pgmid, boolean play) {
			mPgmID = pgmid;
			mPlay = play;
		}

		@Override
		protected void onPreExecute() {
			showProgressDlg(true, "请稍候", "正在查询节目单...");
		}

		@Override
		protected PlayListData doInBackground(Integer... params) {
			int chnid = params[0], ymd = params[1];
			TvDatePlayList pl = JRadioCenter.instance().queryDatePlays(AudioPlayActivity.this, chnid, ymd);
			PlayListData data = new PlayListData();
			data.setData(pl, new JRadioDB(AudioPlayActivity.this).queryUserActions(chnid,
					ymd > 0 ? ymd : data.mAPTime.todayYMD), mPgmID);
			return data;
		}

		@Override
		protected void onPostExecute(PlayListData data) {
			showProgressDlg(false, null, null);
			if (data.mChnID != mChnID || data.mYMD != mYMD)
				return; // 已切换到别的频道或日期
			mPLAdapter.setPLData(data);
			mPLAdapter.notifyDataSetChanged();
			mListPlays.setSelection(mPLAdapter.getSelectionPos());
			int ymd = (mYMD > 0) ? mYMD : data.mAPTime.todayYMD;
			mTxtDate.setText(String.format(Locale.ENGLISH, "%04d-%02d-%02d", ymd / 10000, ymd / 100 % 100, ymd % 100)
					+ "  " + JRadioCenter.instance().mChnList.get(mChnID).name);
			if (mPlay)
				playLive(data.getPlay(data.mLivePos));
		}
	}

	// 计时与播放状态广播：跟随直播项，刷新播放控制
	private class PlayReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("jradio.action.evt.timer".equals(intent.getAction()))
				mPLAdapter.updateLivingSelection();
			else
				mPLAdapter.notifyDataSetChanged();
		}
	}
}
