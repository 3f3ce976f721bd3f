/*
 * Shows the user's daily schedule of favourite channels: one list slot per hour from 04:00, each
 * holding a channel id in the shared userdata.playlist array. On create, QueryPlayListTask looks
 * up each slot's live programmes on a background thread and writes HTML text into the adapter.
 * Tapping a slot opens AudioPickActivity and the pick comes back through onActivityResult, while a
 * long press clears the slot; both changes are saved with JRadioConfigIO.storeConfig. The header
 * play button plays the current hour's channel or stops playback, and a receiver active between
 * onResume and onPause moves the current-hour marker and updates the button.
 */
package com.teltezo.jradio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KScreen;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.UserPlayListAdapter;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioConfigIO;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 用户节目表
 */
public class UserPlayListActivity extends KBaseActivity implements View.OnClickListener {
    // 头部栏
    private HeaderBarViewHolder mHeaderViewHolder;
    // 列表
    private ListView mMyPlayList;
    // 列表数据适配器
    private UserPlayListAdapter mMyPlayAdapter;
    // 播放键
    private ImageView mBtnPlay;
    // 主线程handler
    private Handler mHandler;
    // 接收广播对象
    private MyPlayListReceiver mPlayReceiver;
    // 是否播放
    private boolean mPlaying;
    // 是否从系统通知栏入口进入的
    private boolean mIsFromSysStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_playlist);

        // True only when the launching intent carries notify id extra 101; any other or missing id
        // gives false.
        mIsFromSysStatus = (getIntent().getIntExtra("jr.s.param.notify.id", 0) == 101);

        mMyPlayList = findViewById(R.id.user_mylist_list);
        mMyPlayAdapter = new UserPlayListAdapter(this.getLayoutInflater());
        mMyPlayList.setAdapter(mMyPlayAdapter);

        mHeaderViewHolder = new HeaderBarViewHolder();
        mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }
        });
        mHeaderViewHolder.setTitleText(getString(R.string.title_user_playlist));

        // The header's playing button; its clicks reach onClick, which matches them by the
        // header_btn_playing id.
        mBtnPlay = (ImageView) mHeaderViewHolder.mBtnPlaying;
        mBtnPlay.setOnClickListener(this);

        // The callback handles no messages; the handler only posts the delayed scroll below onto
        // the main thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });

        // 点击列表项选择节目，带出 REQ_CODE_CHN 给 onActivityResult
        mMyPlayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The slot position travels as a string in pick_addition, and onActivityResult
                // parses it back to index the playlist, so the picker's result must carry it
                // unchanged.
                Intent intent = new Intent();
                intent.setClass(UserPlayListActivity.this, AudioPickActivity.class);
                intent.putExtra("pick_category", 0);
                intent.putExtra("pick_id", (int)id);
                intent.putExtra("pick_addition", String.valueOf(position));
                startActivityForResult(intent, REQ_CODE_CHN);
            }
        });

        mMyPlayList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with an id below 1 get no dialog, and returning false leaves the long press
                // unconsumed.
                if (id < 1)
                    return false;

                // The list position becomes the dialog's tag id, which onPopupDlgOK hands back to
                // clearItem as the slot index.
                KPopupDialog dlg = KPopupDialog.build(UserPlayListActivity.this, position, new KPopupDialog.OnPopupDlgListener() {
                    @Override
                    public void onPopupDlgOK(int tagID, Object data, Object userObj) {
                        clearItem(tagID);
                    }

                    @Override
                    public void onPopupDlgCancel(int tagID, Object userObj) {
                    }
                });
                dlg.setTitle("从节目单中去掉收藏").setConfirm(mMyPlayList.getItemAtPosition(position).toString());
                dlg.show();
                return true;
            }
        });

        // Runs 100 ms after onCreate: updateCurrentHour returns the row for the current hour, and
        // that row is placed 100 times the screen density below the top, e.g. 200 px at density
        // 2.0.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int pos = mMyPlayAdapter.updateCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                int margin = (int)(100 * KScreen.density);
                mMyPlayList.setSelectionFromTop(pos, margin);
            }
        }, 100);

        // force sets the button image even when the computed state equals the initial false of
        // mPlaying.
        updatePlayButton(true);
        mPlayReceiver = new MyPlayListReceiver();

        // -1 makes the task fill every slot instead of a single position.
        new QueryPlayListTask().execute(-1);

        Toast.makeText(this, "长按条目可去除收藏", Toast.LENGTH_LONG).show();
    }

    // 清空项
    private void clearItem(int position) {
        // Zero marks an empty slot; getOne and onClick treat only ids above 0 as filled.
        JRadioCenter.instance().userdata.playlist[position] = 0;
        JRadioConfigIO.storeConfig(this, JRadioCenter.instance());
        // The row is blanked directly without a requery, since getOne would build an empty string
        // for a zero id anyway.
        mMyPlayAdapter.setItemText(position, "");
        mMyPlayAdapter.notifyDataSetChanged();
    }

    // 更新播放键和播放状态
    private void updatePlayButton(boolean force) {
        int status = JRadioCenter.instance().getPlayerInfo().status;
        // Counts as playing only when the player reports source 34, the value playChannel sets,
        // together with status 2; playback from any other source shows the stopped image.
        boolean playing = (JRadioCenter.instance().getPlayerInfo().src == 34 && status == 2);
        // Without force, the image changes only when the playing state flips.
        if (force || playing != mPlaying) {
            mPlaying = playing;
            mBtnPlay.setImageLevel(mPlaying ? 1 : 0);
        }
    }

    // 播放时间表广播接收器
    private class MyPlayListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jradio.action.evt.timer".equals(intent.getAction())) {
                // e.g. hms 143005 gives hour 14; the clock hour is passed unshifted, unlike
                // onClick, which subtracts the 04:00 start.
                int hms = intent.getIntExtra("jr.s.param.timer.hms", 0);  // hhmmss
                int hour = hms / 10000;
                mMyPlayAdapter.updateCurrentHour(hour);

            } else if ("jradio.action.play.status".equals(intent.getAction())) {
                updatePlayButton(false);
            }
        }
    }

    /**
     * Shared by startActivityForResult in the item-click listener and the check below, so results
     * from other requests are ignored.
     */
    private final int REQ_CODE_CHN = 15;
    // 从节目选择页返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == REQ_CODE_CHN) {
            int id = data.getIntExtra("pick_id", 0);
            int position = Integer.parseInt(data.getStringExtra("pick_addition"));
            JRadioCenter.instance().userdata.playlist[position] = id;
            JRadioConfigIO.storeConfig(this, JRadioCenter.instance());
            // Only the changed slot is requeried.
            new QueryPlayListTask().execute(position);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 开始使用
    @Override
    protected void onResume() {
        // Registered here and unregistered in onPause, so timer and status events are handled only
        // while the activity is in the foreground.
        IntentFilter filter = new IntentFilter("jradio.action.evt.timer");
        filter.addAction("jradio.action.play.status");
        KLocalBroadcast.registerReceiver(mPlayReceiver, filter);
        super.onResume();
    }

    // 结束使用
    @Override
    protected void onPause() {
        KLocalBroadcast.unregisterReceiver(mPlayReceiver);
        super.onPause();
    }

    // 按键触发
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.header_btn_playing) {
            if (mPlaying){
                // Stopping resets pgm_id to 0, then calls play with mode 0 and no detail.
                JRadioCenter.instance().getPlayerInfo().pgm_id = 0;
                JRServiceCtrl.play(this, 0, null);
            } else {
                // 现在开始播放；节目单从4点开始，每小时一项
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Maps the clock hour to a slot: hours 4..23 become 0..19 and hours 0..3 become
                // 20..23, e.g. 02:xx gives 26 then 22, and 09:xx gives 5.
                if (hour < 4)
                    hour += 24;
                hour -= 4;
                int chnid = JRadioCenter.instance().userdata.playlist[hour];
                if (chnid > 0) {
                    playChannel(chnid);
                } else {
                    Toast.makeText(this, "当前时间没有收藏节目", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // 播发指定列表频道
    private void playChannel(int chnid) {
        // The channel is looked up in mChnList by id, and its live_hls address becomes the stream
        // to play.
        TvChannel chn = JRadioCenter.instance().mChnList.get(chnid);
        APlayerInfo detail = new APlayerInfo();
        detail.name = "我的节目单: " + chn.name;
        detail.src = 34;
        detail.chn_id = chnid;
        detail.chn_name = chn.name;
        // src 34 matches the check in updatePlayButton, so the button shows playing once the
        // service reports status 2.
        detail.pgm_id = 1;
        detail.mrl = chn.live_hls;
        detail.redirect_clsname = UserPlayListActivity.class.getName();
        JRServiceCtrl.play(this, 1, detail);
    }

    // 查询节目单
    private class QueryPlayListTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            showProgressDlg(true, "请稍后", "正在查询频道节目...");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // -1 fills all slots; any other value is a single slot index.
            int position = params[0];

            if (position == -1){
                for(int i = 0; i < JRadioCenter.instance().userdata.playlist.length; i++){
                    getOne(i);
                }
                return "";
            }

            getOne(position);
            return "";
        }

        private void getOne(int position){
            int chnid = JRadioCenter.instance().userdata.playlist[position];
            StringBuilder sb = new StringBuilder();
            if (chnid > 0) {
                // Slot window in hhmm: position 0 is 400 to 500, position 5 is 900 to 1000, and
                // position 21 is 2500 to 2600, past 24:00 for early-morning slots.
                int from = position * 100 + 400;  // hhmm
                int to = from + 100;
                List<TvPlay> playList = JRadioCenter.instance().queryLivePlays(UserPlayListActivity.this, chnid, from, to);

                String name = JRadioCenter.instance().mChnList.get(chnid).name;
                sb.append("<big><b>");
                sb.append(name);
                sb.append("</b></big>");

                for(TvPlay play : playList) {
                    sb.append("<br>");
                    // playtime is hhmm; dividing by 100 and taking modulo 24 folds hours past
                    // midnight, e.g. playtime 2530 prints 01:30.
                    sb.append(String.format(Locale.ENGLISH, "%02d:%02d ", play.playtime / 100 % 24, play.playtime % 100));
                    sb.append(play.name);
                }
            }
            // For an empty slot the builder stays empty, so the row is blanked.
            mMyPlayAdapter.setItemText(position, Html.fromHtml(sb.toString()));
        }

        @Override
        protected void onPostExecute(String result) {
            showProgressDlg(false, null, null);
            // Rows are redrawn once, after every requested slot's text has been written.
            mMyPlayAdapter.notifyDataSetInvalidated();
            super.onPostExecute(result);
        }
    }
}
