package com.teltezo.jradio.control;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KRunnable;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.activity.UserListActivity;
import com.teltezo.jradio.activity.UserLoginActivity;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserPlayAction;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioConfigIO;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.model.sns.JRadioSnsWeibo;
import com.teltezo.jradio.player.APlayTime;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRServiceCtrl;

import java.util.List;
import java.util.Locale;

/**
 * PlayItem的ViewHolder，拓展功能
 * 需要调用activity的1个方法：
 *     showProgressDlg(boolean bShow, String title, String msg);  
 *     
 *需要handler处理的Message
 *msg.what = 240
 * msg.arg1 = 0, 点击了加载中图标
 * msg.arg1 = 1, 请开始播放，msg.obj里存放着播放信息(APlayerInfo)
 * msg.arg1 = 2, 请暂停播放
 * 
 *msg.what = 252
 *     用户操作(收藏/评分)已更新
 * 
 *msg.what = 253
 *msg.arg1 = offset;
 *     请移动位置(点了上/下一首) 
 * 
 * 本类还实现了PlayItem的全部监听
 * 
 */
public class PlayItemViewHolderEx extends PlayItemViewHolder implements View.OnClickListener, KPopupDialog.OnPopupDlgListener{   
	private KBaseActivity mActivity;
	private Handler       mHandler;

	// UI组件
	public TextView  mIntro;  
	public TextView  mPlayPosition; 
	public PlayDJAvatarViewHolder mDJViewHolder;
	public View      mActDown, mActCall, mActSms, mActShare, mActTweet, mActAdd, mActSub, mActFavor, mActListeners;  
	public View      mPlayPrev,mPlayPlay,mPlayPause,mPlayLoading,mPlayNext; 
	public SeekBar   mPlayProgress;
	 
	
	private boolean     mPlayingMe = false; // 当前节目是不是正在播放的，当提供了详情后设置
	private boolean     mSeekTouching = false; // 手指拖动进度条
	private APlayTime   mAPTime = null;
	private APlayerInfo mAPInfo = null; 
	
	/**
	 * mPlay stays null until setPlayData runs, and onClick returns early until then.
	 */
	PlayItemViewHolderEx(){
		super();
		mPlay = null;
		mAPTime = JRadioCenter.instance().getAPlayTime();
		mAPInfo = JRadioCenter.instance().getPlayerInfo();
	}
	
	public void attach(View v, KBaseActivity activity, Handler handler){
		super.attach(v);
		mActivity = activity;
		mHandler  = handler;
		mIntro = (TextView) v.findViewById(R.id.play_item_intro);
		mIntro.setSelected(true); 
		mDJViewHolder = new PlayDJAvatarViewHolder(
				v.findViewById(R.id.audio_play_act_dj_switcher),
				mHandler);
		mActDown      = v.findViewById(R.id.audio_play_act_ic_download);
		mActCall      = v.findViewById(R.id.audio_play_act_ic_call);
		mActSms       = v.findViewById(R.id.audio_play_act_ic_sms);
		mActShare     = v.findViewById(R.id.audio_play_act_ic_share);		
		mActTweet     = v.findViewById(R.id.audio_play_act_ic_tweet);		
		mActAdd       = v.findViewById(R.id.audio_play_act_ic_opinionup);
		mActSub       = v.findViewById(R.id.audio_play_act_ic_opiniondown);
		mActFavor     = v.findViewById(R.id.audio_play_act_ic_fav);
		mActListeners = v.findViewById(R.id.audio_play_act_ic_listeners);
		 
		mPlayPrev     = v.findViewById(R.id.audio_play_act_ic_prev);
		mPlayPlay     = v.findViewById(R.id.audio_play_act_ic_play);
		mPlayPause    = v.findViewById(R.id.audio_play_act_ic_pause);
		mPlayLoading  = v.findViewById(R.id.audio_play_act_ic_loading);
		mPlayNext     = v.findViewById(R.id.audio_play_act_ic_next);
		mPlayProgress = (SeekBar) v.findViewById(R.id.audio_play_act_progress);
		mPlayPosition = (TextView) v.findViewById(R.id.audio_play_act_txt_pos);
		// With a maximum of 100, the progress value is a percentage. The position label and
		// seekPlayer both rely on this scale.
		mPlayProgress.setMax(100);
		// 调整透明度
		if (KConst.ANDROID_VERSION < 11){
			int alpha = 192;
			mPlayPosition.setTextColor(mPlayPosition.getTextColors().withAlpha(alpha));
			if (mPlayPosition.getBackground() != null)
				mPlayPosition.getBackground().setAlpha(alpha);
		}
		//调整透明度结束
		
		mActDown.setOnClickListener(this);
		mActCall.setOnClickListener(this);
		mActSms.setOnClickListener(this);
		mActShare.setOnClickListener(this);
		mActTweet.setOnClickListener(this);
		mActAdd.setOnClickListener(this);
		mActSub.setOnClickListener(this);
		mActFavor.setOnClickListener(this);
		mActListeners.setOnClickListener(this);
		mPlayPrev.setOnClickListener(this);
		mPlayPlay.setOnClickListener(this);
		mPlayPause.setOnClickListener(this);
		mPlayLoading.setOnClickListener(this);
		mPlayNext.setOnClickListener(this);
		
		// 进度条监听
		mPlayingMe = false;
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mPlayingMe)
					mPlayProgress.setProgress(Math.max(0, mAPInfo.progress));  
				else
					mPlayProgress.setProgress(0);
				// The runnable reposts itself every 2 s, and no stop condition is shown. Each call
				// to attach() starts one more of these loops on mHandler.
				mHandler.postDelayed(this, 2000);
			}
		}, 2000);
		
		mPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {  
			@Override  
			public void onStopTrackingTouch(SeekBar sb) {
				// Seeking is only possible while this item is playing. Otherwise dragging changes
				// nothing and the label stays hidden.
				if (mPlayingMe){ 
					mSeekTouching = false;
					mPlayPosition.setVisibility(View.GONE); 
					JRServiceCtrl.seekPlayer(sb.getProgress());
				}
			}  
			@Override  
			public void onStartTrackingTouch(SeekBar sb) {  
				if (mPlayingMe){
					mSeekTouching = true;
					onProgressChanged(sb, sb.getProgress(), true);
					mPlayPosition.setVisibility(View.VISIBLE);
				}
			}  
			@Override  
			public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) { 
				if (mSeekTouching && mPlayingMe){
					// 显示拖动位置对应的时间
					if (mPlay.duration > 0){
						int time    = mPlay.duration * progress / 100;
						// Converts the dragged percentage into a wall-clock time. mPlay.playtime
						// is read as HHMM and `time` is seconds from the start. Example: playtime
						// 1930, duration 3600, progress 50 gives time 1800 and minutes (30+30)%60
						// = 0. Hours come to (19 + 60/60 + 0) % 24 = 20, so the label shows
						// 20:00:00. Seconds come only from the offset, never from playtime.
						int hours   = (mPlay.playtime / 100 + ((mPlay.playtime%100)+time/60%60)/60 + time/3600) % 24;
						int minutes = ((mPlay.playtime%100) + time/60%60) % 60;
						int seconds = time % 60;
						mPlayPosition.setText(String.format(KConst.LOCALE, "%02d:%02d:%02d", hours, minutes, seconds));
					} 
				}
			}  
		});
	}
	

	@Override
	public boolean setPlayData(TvPlay play, UserPlayAction action, int ymd, boolean liveprogram){
		boolean isShow = super.setPlayData(play, action, ymd, liveprogram);
		mPlayPosition.setVisibility(View.GONE);
		if (isShow){
			// An empty intro is replaced by a single space, so the view always gets non-empty
			// text.
			mIntro.setText(play.intro.length() > 0 ? play.intro : " ");
			mDJViewHolder.setPlayData(play);
			
			boolean hasUrl = !KUtil.isEmptyString(mPlay.url);
			// 下载和播放
			if (mLiving){ 
				mActDown.setVisibility(View.GONE); 
				mPlayPlay.setEnabled(true); 
				mPlayPause.setEnabled(true);
			}else{ 
				mActDown.setVisibility(View.VISIBLE); 
				// Download requires both a URL and a downable flag above 0. Play and pause require
				// only a URL, except for live items, which are always enabled.
				mActDown.setEnabled(hasUrl && play.downable > 0);
				mPlayPlay.setEnabled(hasUrl);
				mPlayPause.setEnabled(hasUrl);
			} 
			// 直播与点播的条目 
			mActCall.setVisibility(liveprogram ? View.VISIBLE : View.GONE); 
			mActSms.setVisibility( liveprogram ? View.VISIBLE : View.INVISIBLE);
			mActShare.setVisibility(liveprogram ? View.VISIBLE : View.INVISIBLE);
			mActTweet.setVisibility(liveprogram ? View.VISIBLE : View.INVISIBLE);
			mPlayProgress.setVisibility(liveprogram ? View.GONE : View.VISIBLE);
		}
		
		// 播放控制按钮
		mPlayingMe = false;
		mAPInfo = JRadioCenter.instance().getPlayerInfo();  
		int pchnid = mAPInfo.getPlayingCHN();
		// This item is the one playing when the player's channel matches and either of two cases
		// holds. In the first, it is the live item and the player source is 17. In the second, the
		// programme id and the day both match. An mYMD of 0 stands for today.
		if (pchnid > 0 && play.chnid == mAPInfo.chn_id){
			int playYmd = mYMD == 0 ? mAPTime.todayYMD : mYMD;
			if ((mLiving && mAPInfo.src == 17) || (play.pgmid == mAPInfo.pgm_id && playYmd==mAPInfo.ymd))
				mPlayingMe = true;
		}  
		mPlayProgress.setEnabled(mPlayingMe);
		// The progress bar is not overwritten while the user is dragging, so the thumb does not
		// jump back under the finger.
		if (!mSeekTouching)
			mPlayProgress.setProgress(mPlayingMe ? mAPInfo.progress : 0);
		
		if (mPlayingMe){ 
			// Only status 1, 2 and 3 show a control. Any other status while this item is playing
			// hides all three buttons.
			boolean isBuffing = mAPInfo.status == 1;
			boolean isPaused  = mAPInfo.status == 3;
			boolean isPlaying = mAPInfo.status == 2;
			mPlayLoading.setVisibility(isBuffing ? View.VISIBLE : View.GONE);
			mPlayPause.setVisibility(  isPlaying ? View.VISIBLE : View.GONE); // 点击后暂停播放
			mPlayPlay.setVisibility(   isPaused  ? View.VISIBLE : View.GONE);// 这个时候点击，则继续播放
		}else{
			mPlayPlay.setVisibility(View.VISIBLE);
			mPlayLoading.setVisibility(View.GONE);
			mPlayPause.setVisibility(View.GONE);
		}
		
		// 用户操作的显示 
		mActDown.setSelected(mAction.download);
		mActAdd.setSelected(mAction.recommend_add); 
		mActSub.setSelected(mAction.recommend_sub);  
		// Maps an HHMM start time to a favourite slot, where a slot begins at each hh:00 and the
		// day begins at 4:30. Times before 430 are moved past midnight by adding 2400. Examples:
		// 0130 becomes 2530, which is index 21; 0430 is index 0; 2359 is index 19; 0400 becomes
		// 2800, which wraps to index 0. The same mapping is used in onClick and favorite(), so all
		// three must change together.
		int playtime = (play.playtime < 430) ? play.playtime + 2400 : play.playtime;
		// A programme counts as a favourite only when its slot holds this programme's channel id.
		// The slot stores a channel, not a programme.
		boolean isFav = JRadioCenter.instance().userdata.playlist[(playtime-400)/100%24] == play.chnid;
		mActFavor.setSelected(isFav);
		return isShow;
	}
	
	

	public static final int TASK_ACT_RECOMM_ADD = 11;
	public static final int TASK_ACT_RECOMM_SUB = 12;
	public static final int TASK_ACT_WEIBO_SHARE = 13;
	public static final int TASK_ACT_WEIBO_TWEET = 14; 
	
	// 任务参数
	// 增加推荐指数 - TASK_ACT_RECOMM_ADD
	// 减少推荐指数 - TASK_ACT_RECOMM_SUB
	// 微博分享     - TASK_ACT_WEIBO_SHARE, user_obj = 文本信息
	// 微博@主持人  - TASK_ACT_WEIBO_TWEET, user_obj = str_dj 需要@的
	private class PlayItemActionTask extends AsyncTask<String, Void, String>{
		private int mTask = 0; 
		PlayItemActionTask(int task){
			super();
			mTask = task;
		}
		protected String doInBackground(String... params){ 
			String ret = "";   
			// Same day fallback as in onClick: a player ymd of 0 means today.
			int ymd = (mAPInfo.ymd == 0) ? mAPTime.todayYMD : mAPInfo.ymd;

			// 推荐指数
			if (TASK_ACT_RECOMM_ADD == mTask ||TASK_ACT_RECOMM_SUB == mTask){
				JRPortalRsp rsp = JRPortalUser.cmd_recommend(mPlay.pgmid, TASK_ACT_RECOMM_ADD==mTask ? "add" : "subtract");
				// On success the error message is cleared. onPostExecute treats an empty result as
				// success and a non-empty result as the error text to show.
				if (rsp.error == 0){
					rsp.errmsg = "";
					if (TASK_ACT_RECOMM_ADD == mTask){
						// The local user action is recorded as 3 for add and 4 for subtract. It is
						// written only after the server accepts the rating.
						new JRadioDB(mActivity).putUserAction(mPlay.chnid, mPlay.pgmid, ymd, 3);
						mAction.recommend_add = true;
					}else{
						new JRadioDB(mActivity).putUserAction(mPlay.chnid, mPlay.pgmid, ymd, 4);
						mAction.recommend_sub = true;
					}
				} 
				ret = rsp.errmsg; 
			} 
			// 分享微博
			else if (TASK_ACT_WEIBO_SHARE == mTask){
				ret = JRadioSnsWeibo.update(mActivity, params[0]);
			}
			else if (TASK_ACT_WEIBO_TWEET == mTask){
				String user_objs = params[0]; // 有可能是多个主持人 
				String tw_msg    = params[1]; 
				StringBuilder sb = new StringBuilder();
				List<TvDj> lst = new JRadioDB(mActivity).queryDJ(user_objs);
				// Each DJ with a weibo name becomes an "@name，" prefix ahead of the user's text.
				// DJs without a name are skipped.
				for (TvDj d : lst)
				if (!KUtil.isEmptyString(d.sns_weibo_name)){
					sb.append("@").append(KUtil.tweakString(d.sns_weibo_name));
					sb.append("，");
				}
				sb.append(tw_msg); 
				sb.append("，（劲听Android客户端：http://zhushou.360.cn/detail/index/soft_id/255492）"); 
				ret = JRadioSnsWeibo.update(mActivity, sb.toString());
			}
			return ret;
		}
		protected void onPreExecute(){
			if (TASK_ACT_RECOMM_ADD == mTask ||TASK_ACT_RECOMM_SUB == mTask)
				mActivity.showProgressDlg(true, "请稍候", "正在评分");
			else if (TASK_ACT_WEIBO_SHARE == mTask  ||TASK_ACT_WEIBO_TWEET == mTask)
				mActivity.showProgressDlg(true, "请稍候", "正在发布微博");
			super.onPreExecute();
		} 
		protected void onPostExecute(String result){
			mActivity.showProgressDlg(false, null, null);
			if (result.length() > 0){ 
				if (TASK_ACT_RECOMM_ADD == mTask ||TASK_ACT_RECOMM_SUB == mTask)
					KPopupDialog.msgBox(mActivity, "操作失败", result);
				else if (TASK_ACT_WEIBO_SHARE == mTask || TASK_ACT_WEIBO_TWEET == mTask)
					Toast.makeText(mActivity, result, Toast.LENGTH_LONG).show();
			} else {
				if (TASK_ACT_RECOMM_ADD == mTask ||TASK_ACT_RECOMM_SUB == mTask)
					mHandler.sendEmptyMessage(252);
			}
			super.onPostExecute(result);
		} 
	}
	
	@Override
	public void onClick(View v) { 
		if (mPlay == null)
			return;
		// A selected view means the action was already done, such as a download or a rating, so it
		// is ignored. Favourite is the exception because it toggles.
		if (v.isSelected() && v.getId() != R.id.audio_play_act_ic_fav)
			return; // 只能点一次
		final int id = v.getId();
		
		// A uid below 1 means no user is logged in. The social actions, the ratings and the
		// listener list require a login. Download, call, SMS, play and favourite do not.
		if (JRadioCenter.instance().getUserInfo().uid < 1){ 
			if (id == R.id.audio_play_act_ic_share || id == R.id.audio_play_act_ic_tweet 
					|| id == R.id.audio_play_act_ic_opinionup || id == R.id.audio_play_act_ic_opiniondown || id == R.id.audio_play_act_ic_listeners){
				UserLoginActivity.confirmAndLogin(mActivity);
				return;
			}	
		}
		
		// Download and the rating task use the player's day, not mPlay's day. A player ymd of 0
		// falls back to today.
		final int ymd = (mAPInfo.ymd == 0) ? mAPTime.todayYMD : mAPInfo.ymd;
		TvChannel chn = JRadioCenter.instance().mChnList.get(mPlay.chnid);
		final StringBuilder msg = new StringBuilder();
		
		switch (id){
		// 下面是独立功能
		case R.id.audio_play_act_ic_download:
			if (!KUtil.isEmptyString(mPlay.url)){
				// ymd is split as YYYYMMDD. Both the cache path and the display text are built
				// from these parts and from mPlay.playtime read as HHMM.
				int _y = ymd / 10000;
				int _m = ymd / 100 % 100;
				int _d = ymd % 100;
				StringBuilder path = new StringBuilder();
				path.append(KConst.CACHE_DIR).append(String.format(Locale.ENGLISH, "%04d/%02d/%02d", _y, _m, _d));
				// The file name is the last path segment of the URL, including the leading "/".
				path.append(mPlay.url.substring(mPlay.url.lastIndexOf("/"))); 
				String datetime = String.format(Locale.ENGLISH, "%02d-%02d-%02d %02d:%02d", _y,_m,_d,mPlay.playtime/100,mPlay.playtime%100);
				VodItem item = new VodItem();
				item.mediaid  = 0;
				item.mediatype = 0;
				item.playtime = KUtil.toUnixTime(datetime);
				item.name     = new StringBuilder(String.valueOf(chn.name)).append(" ").append(mPlay.name).toString();
				item.comment = String.format("[%04d-%02d-%02d %02d:%02d]", _y,_m,_d,mPlay.playtime/100,mPlay.playtime%100);
				item.url_media = mPlay.url;
				item.path_local = path.toString(); 
				// download() returns false when a task is already running. In that case the user
				// is pointed to the download list.
				if (!JRServiceCtrl.download(mActivity, item))
					KPopupDialog.msgBox(mActivity, "添加下载失败", Html.fromHtml("已经有下载任务进行中，<br>请移步『用户』->『我的下载』查看。"));
			}else{
				Toast.makeText(mActivity, "没有可下载的媒体数据", Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.audio_play_act_ic_call:
			// The hotline list comes from the channel that is playing, not from mPlay's channel. A
			// single number is dialled directly. More than one number opens a picker, whose chosen
			// index comes back in onPopupDlgOK.
			String[] hotline = JRadioCenter.instance().mChnList.get(mAPInfo.chn_id).hotline;
			if (hotline.length == 1)
				KUtil.dial(mActivity, hotline[0]);
			else if (hotline.length > 1){
				KPopupDialog dlg = KPopupDialog.build(mActivity, id, this).setTitle("请选择热线号码");
				dlg.setUserObject(hotline).setItems(hotline);
				dlg.show();
			}
			else
				Toast.makeText(mActivity, "没有提供热线电话号码", Toast.LENGTH_LONG).show(); 
			break; 
			
		case R.id.audio_play_act_ic_sms:
			try{
				String telnum = JRadioCenter.instance().mChnList.get(mAPInfo.chn_id).sms; 
				if (!KUtil.isEmptyString(telnum)){
					KPopupDialog dlg = KPopupDialog.build(mActivity, id, this).setTitle("请输入短信内容");
					dlg.setUserObject(telnum).setInputHint("").show();
				}else
					KPopupDialog.msgBox(mActivity, "提示", "没有提供短信号码");
			}catch(Exception e){
				ULogger.e(e);
			}
			break;
			
		case R.id.audio_play_act_ic_share:
			msg.append("我正在收听示例之声的@").append(chn.name); 
			msg.append(" - ").append(mPlay.name).append("，推荐下载：");
			msg.append("http://zhushou.360.cn/detail/index/soft_id/255492");
				
			new JRadioSnsWeibo().checkAndLogin(mActivity, new KRunnable<String>(msg.toString()){
				public void run(){
					new PlayItemActionTask(TASK_ACT_WEIBO_SHARE).execute(new String[]{mUserObj});
				}
			});
			break; 
			
		case R.id.audio_play_act_ic_tweet:
			new JRadioSnsWeibo().checkAndLogin(mActivity, new KRunnable<String>(mPlay.djstr){
				public void run(){
					KPopupDialog dlg = KPopupDialog.build(mActivity, R.id.audio_play_act_ic_tweet, PlayItemViewHolderEx.this);
					dlg.setTitle("你要对主持人说什么：");
					dlg.setUserObject(mUserObj).setInputHint("").show(); // @后输入短信内容
				}
			});
			break; 
			
		case R.id.audio_play_act_ic_opinionup: 
			new PlayItemActionTask(TASK_ACT_RECOMM_ADD).execute();
			break;

		case R.id.audio_play_act_ic_opiniondown:
			new PlayItemActionTask(TASK_ACT_RECOMM_SUB).execute();
			break; 
			
		case R.id.audio_play_act_ic_fav:
			int playtime = (mPlay.playtime < 430) ? mPlay.playtime + 2400 : mPlay.playtime;
			int idx = (playtime-400)/100%24; 
			if (JRadioCenter.instance().userdata.playlist[idx] > 0 && JRadioCenter.instance().userdata.playlist[idx] != mPlay.chnid){
				KPopupDialog dlg = KPopupDialog.build(mActivity, R.id.audio_play_act_ic_fav, this);
				dlg.setTitle("提示").setConfirm("此时段已经有了收藏节目，是否覆盖？");
				dlg.setUserObject(mPlay).show(); 
			}else if (JRadioCenter.instance().userdata.playlist[idx] == mPlay.chnid){
				// The kpopup_dlg_yesno id is used as the action id so that onPopupDlgOK can tell
				// removal apart from the overwrite confirmation.
				KPopupDialog dlg = KPopupDialog.build(mActivity, R.id.kpopup_dlg_yesno, this);
				dlg.setTitle("提示").setConfirm("是否取消收藏本节目？");
				dlg.setUserObject(mPlay).show(); 
			}else{
				favorite(true);
			}
			break;  
			
		case R.id.audio_play_act_ic_listeners:
			Intent intent = new Intent(mActivity, UserListActivity.class);
			intent.putExtra("tag", 3);
			intent.putExtra("pgmid", mPlay.pgmid);
			mActivity.startActivity(intent);
			break;
			
		case R.id.audio_play_act_ic_prev: 
			offsetSelection(-1); 
			break;
			
		case R.id.audio_play_act_ic_loading:
			mHandler.sendMessage(mHandler.obtainMessage(240, 0, 0));
			break;
			
		case R.id.audio_play_act_ic_play:
			if (KUtil.isEmptyString(mPlay.url) && !mLiving)
				break;
			APlayerInfo pi = makePI(chn, mPlay);
			// Live items get the live stream, duration 0 and source 17. On-demand items keep their
			// own URL and duration and get source 18. The items are told apart later by the source
			// value.
			pi.ymd   = mPlay.ymd > 0 ? mPlay.ymd : mAPTime.todayYMD;
			pi.pgm_id = mPlay.pgmid;
			if (mLiving)
			{
				pi.mrl = chn.live_hls;
				pi.duration = 0;
				pi.src   = 17;
			}else{
				pi.duration = mPlay.duration;
				pi.src   = 18;
			}
			mHandler.sendMessage(mHandler.obtainMessage(240, 1, 0, pi));
			break;
			
		case R.id.audio_play_act_ic_pause:
			mHandler.sendMessage(mHandler.obtainMessage(240, 2, 0));
			break;
			
		case R.id.audio_play_act_ic_next: 
			offsetSelection(1); 
			break;
			 
		}
	}
	
	@Override
	public void onPopupDlgOK(int actID, Object data, Object userObj) {
		if (actID == R.id.audio_play_act_ic_call){
			String[] hotlines = (String[])userObj;
			// data is the index of the hotline picked in the dialog, and it indexes into the array
			// passed as the user object.
			KUtil.dial(mActivity, hotlines[(Integer)data]); 
		}
		else if (actID == R.id.audio_play_act_ic_sms){
			KUtil.sendSMS(mActivity, userObj.toString(), data.toString());
		}
		else if (actID == R.id.audio_play_act_ic_tweet){
			new PlayItemActionTask(TASK_ACT_WEIBO_TWEET).execute(new String[]{userObj.toString(),data.toString()});
		}
		else if (actID == R.id.audio_play_act_ic_fav){
			favorite(true); 
		}
		else if (actID == R.id.kpopup_dlg_yesno){
			favorite(false);
		}
	}
	
	@Override
	public void onPopupDlgCancel(int tagID, Object userObj) { 
	}
	
	/**
	 * Adding overwrites whatever channel the slot held. Removing sets the slot to 0, which counts
	 * as empty. The config is stored on every change, and 252 tells the host to refresh.
	 */
	private void favorite(boolean bAdd){
		int playtime = (mPlay.playtime < 430) ? mPlay.playtime + 2400 : mPlay.playtime;
		int idx = (playtime-400)/100%24; 
		if (bAdd){
			// 直接覆盖
			JRadioCenter.instance().userdata.playlist[idx] = mPlay.chnid; 
			Toast.makeText(mActivity, "已经加入到我的节目单", Toast.LENGTH_LONG).show();
		}else{
			JRadioCenter.instance().userdata.playlist[idx] = 0; 
			Toast.makeText(mActivity, "已经从我的节目单中去除", Toast.LENGTH_LONG).show();
		}
		JRadioConfigIO.storeConfig(mActivity, JRadioCenter.instance());
		mHandler.sendEmptyMessage(252); 
	}
	
	private void offsetSelection(int offset){
		Message msg = mHandler.obtainMessage(253);
		msg.arg1 = offset;
		mHandler.sendMessage(msg);
	}
}
