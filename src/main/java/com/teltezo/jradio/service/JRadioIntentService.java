/*
 * Background IntentService that picks a task for each incoming Intent from its action string.
 * Heartbeat, live playlist, avatar caching and location are handed to KExecutor, and break-news
 * reports get a new thread. Live-status refresh and download control run directly on the service's
 * worker thread. Downloads share the static mDownWkr: the first request creates and starts one
 * worker, and every later request only passes the item's downstat to that worker. Heartbeat
 * messages are rebroadcast one per ordered broadcast.
 */
package com.teltezo.jradio.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Pair;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KExecutor;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KRunnable;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRBaiduLocation;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.player.APlayerInfo;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 后台服务，异步任务请求的统一入口
 *
 * 线程入口参数：
 * Intent.action指定：请求的功能
 * Intent.Extra指定：不同的请求，可提供不同的参数
 */
public class JRadioIntentService extends IntentService {
	/**
	 * Action names matched against Intent.getAction() in onHandleIntent; an unmatched action does
	 * nothing.
	 */
	public static final String CMD_HEARBEAT = "cmd_heartbeat";		// 心跳检测，获取未读消息等
	public static final String CMD_LIVESTATUS="cmd_livestatus";		// 刷新收听状态
	public static final String CMD_LIVEPLAYS ="cmd_live_playlist";	// 获取直播节目单
	public static final String CMD_DOWNLOAD  ="cmd_download";		// 开始/恢复/暂停下载，注：用PARAM_DOWNLOAD携带数据
	public static final String PARAM_DOWNLOAD="param.download";		// 同CMD_DOWNLOAD
	public static final String CMD_UPLOAD	 ="cmd_upload";			// 上传文件，暂未实现
	public static final String CMD_DJAVATAR  ="cmd_djavatar"; 		// 后台批量缓存所有DJ的头像
	public static final String CMD_BREAKNEWS ="cmd_breaknews"; 		// 上传爆料信息
	public static final String CMD_LOCATION  ="cmd_location";		// 后台定位
	
	// 下载的线程
	public static AtomicReference<JRPlayDownWorker> mDownWkr
		= new AtomicReference<JRPlayDownWorker>(null);
	
	public JRadioIntentService() {
		super("com.teltezo.jradio.service."+JRadioIntentService.class.getSimpleName());
		
		ULogger.i("JRadioIntentService:"+System.currentTimeMillis());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ULogger.i("JRadioIntentService: onHandleIntent");
		
		// 依据action执行对应的功能
		String action = intent.getAction();
		ULogger.i(String.format(Locale.ENGLISH, "IntentSvc: action=%s", action));
		if (CMD_HEARBEAT.equals(action)) {
			KExecutor.execute(new Runnable() {
				public void run() {
					onHeartBeat();
				}
			});
			
		} else if (CMD_LIVESTATUS.equals(action)) {
			this.notifyLivePlay();
		} else if (CMD_LIVEPLAYS.equals(action)) {
			KExecutor.execute(new Runnable() {
				public void run() {
					JRadioCenter.instance().loadLivePlayList(JRadioIntentService.this);
				}
			});
			
		} else if (CMD_DOWNLOAD.equals(action)) {
			// Only one worker exists at a time; this method never clears the reference, so later
			// items are not handed to the worker, only their downstat.
			VodItem param = intent.getParcelableExtra(PARAM_DOWNLOAD);
			if (mDownWkr.get() == null) {
				mDownWkr.set(new JRPlayDownWorker(JRadioIntentService.this, param));
				mDownWkr.get().start();
			} else {
				mDownWkr.get().pauseOrCancel(param.downstat);
			}
		} else if (CMD_UPLOAD.equals(action)) {	// 暂不处理
			
		} else if (CMD_DJAVATAR.equals(action)) {
			KExecutor.execute(new Runnable() {
				public void run() {
					cacheDJAvatars();
				}
			});
			
		} else if (CMD_LOCATION.equals(action)) {
			KExecutor.execute(new Runnable() {
				public void run() {
					location();
				}
			});
			
		} else if (CMD_BREAKNEWS.equals(action)) {
			new Thread(new KRunnable<Intent>(intent) {
				public void run() {
					// Int extras default to 0 when absent, and string extras to null; the Intent
					// reaches the thread as mUserObj.
					int topicid = mUserObj.getIntExtra("jradio.extra.rpt.topic", 0);
					String content 	= mUserObj.getStringExtra("jradio.extra.rpt.content");
					int mediatype = mUserObj.getIntExtra("jradio.extra.rpt.mediatype", 0);
					String mediapath= mUserObj.getStringExtra("jradio.extra.rpt.mediapath");
					
					BreakTask task = new BreakTask(JRadioIntentService.this, topicid, content, mediatype, mediapath);
					task.execute();
				}
			}).start();
		}
	}
	
	/** 心跳：获取用户消息并逐条广播 */
	private void onHeartBeat() {
		// 同步实现
		List<UserMsg> msgs = JRPortalUser.cmd_heartbeat();
		// Each message is sent separately, so receivers of an ordered broadcast can handle or
		// abort it per message; an empty list sends nothing.
		for (UserMsg item : msgs) {
			Intent broad = new Intent();
			broad.setAction("jradio.action.user.msg");
			broad.putExtra("jradio.extra.usrmsg", item);
			getApplicationContext().sendOrderedBroadcast(broad, null);
		}
	}
	
	/**
	 * Sends the file in 100 KB blocks, each preceded by a header line, and returns true only if
	 * every block went out without an exception. For a 256000-byte file: 256000/102400 = 2 with
	 * 51200 left, so step_total = 3 and the last frame has size_block=51200.
	 */
	private boolean upload(Pair<Integer, String> param, String url, String localfile, int notifyID, String notifyTitle) {
		boolean ret = false;
		
		// 分块上传报文帧，每包报文定义
		// 头：ID=报文标识;file=文件名;size_file=文件长度;step_total=总报文数;md5=检验码;step_seq=当前报文序号
		File file = new File(localfile);
		int size_file = (int)file.length(); // 文件长度
		int size_block= 100 << 10; 		    // 分块大小设100k
		int step_total= size_file/size_block;   // 总报文数
		if ((size_file % size_block)>0) step_total++; // 余下不足一块的部分，占1个报文
		
		StringBuilder strb = new StringBuilder();
		strb.append("id=").append(param.first);
		strb.append(";file=").append(param.second);
		strb.append(";size_file=").append(size_file);
		strb.append(";step_total=").append(step_total);
		strb.append(";md5=").append(""); // 暂未实现
		strb.append(";step_seq=");
		// The prefix ends with "step_seq=" so each frame only appends its 1-based number.
		String prefix = strb.toString();
		
		KHttpReq httpreq = new KHttpReq();
		try {
			long offset = 0; // file start offset
			byte[] buffer = new byte[size_block];
			for (int step_seq=0; step_seq < step_total; step_seq++) { 
				// The file is reopened for each block and positioned at the running offset.
				RandomAccessFile raf = new RandomAccessFile(file, "r");
				raf.seek(offset);
				int count = raf.read(buffer);
				offset += count;
				raf.close();
				
				// 补齐该帧控制行
				strb = new StringBuilder();
				strb.append(prefix).append(step_seq+1);
				// The header line ends with CRLF, and only count bytes of the buffer are sent, so
				// the shorter last block does not carry stale bytes.
				strb.append(";size_block=").append(count).append("\r\n");
				
				// 上传该帧
				httpreq.upload(url, strb.toString().getBytes(), buffer, count);
			}//for step_seq
			
			ret = true;// 分块上传成功
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return ret;
	}
	
	/**
	 * Builds a URL and local file pair for every DJ in the database, then downloads each avatar in
	 * turn on its own thread.
	 */
	private void cacheDJAvatars() {
		new Thread () {
			public void run() {
				ULogger.i("cache DJ avatar images begin ...");
				JRadioDB db = new JRadioDB(getApplicationContext());
				List<TvDj> djs = db.queryDJ("");// 全部DJ
				List<Pair<String, String>> items = new ArrayList<Pair<String, String>>(); // to cache DJ avatar-url and avatar-cache-file
				for (TvDj item : djs) {
					String url = "http://127.0.0.1/tvstm/img/dj/avatar/"+item.uid+".jpg";
					// The result of tweakURL replaces the URL that is downloaded.
					url = KNetUtil.tweakURL(url, "127.0.0.1");// 改成用IP
					String localfile = JRadioCenter.DJ_DIR + item.uid + ".jpg";
					items.add(Pair.create(url, localfile));
				}
				// The DJ list is emptied once the pairs are built; only the pairs are needed for
				// the downloads.
				djs.clear();
				for (Pair<String, String> item : items) {
					KLazyImageLoader.downImage(item.first, item.second, false);
				}
				ULogger.i("cache DJ avatar images success.");
			}

		}.start();		
	}
	
	private void location() {
		// 定位SDK使用
		final JRBaiduLocation loc = JRBaiduLocation.makeInstance(null);
		loc.start(new JRBaiduLocation.OnLocListener() {
			public void onLocationRecv(int update) {
				// Bit 0x1 and bit 0x10 must both be set: update 0x11 stops the locator, while 0x01
				// alone keeps it running.
				if ((update&1)>0 && (update&0x10)>0) {// 定位 和 POI
					JRBaiduLocation.makeInstance(null).stop();
				}
			}});
		
		// 等待定位启动
		try { Thread.sleep(2000); } catch (Exception ex) { }
		// Both requests come after the 2-second wait so the locator has time to start.
		loc.requestLocation();
		loc.requestPoi();
	}
	
	/** 正在收听的电台若切换到新的直播节目，则更新收听信息 */
	private void notifyLivePlay() {
		// 正在收听的电台，从当前时刻起5分钟内的节目单
		APlayerInfo pi = JRadioCenter.instance().getPlayerInfo();
		Calendar cal = Calendar.getInstance();
		// Times are HHMM integers: at 14:37, from = 1437 and, five minutes later, to = 1442.
		int from = cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE);
		cal.add(Calendar.MINUTE, 5);
		int to   = cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE); 
		List<TvPlay> plays = JRadioCenter.instance().queryLivePlays(this, pi.chn_id, from, to);
		
		// The first returned play is taken as current; player info is updated and playback
		// re-notified only when its program ID differs.
		if (!plays.isEmpty() && pi.pgm_id!=plays.get(0).pgmid) {
			pi.pgm_id = plays.get(0).pgmid;
			pi.pgm_name=plays.get(0).name;
			pi.ymd    = JRadioCenter.instance().getAPlayTime().todayYMD;
			pi.hm 	  = plays.get(0).playtime;
			
			// 通知播放状态变化
			JRServiceCtrl.play(this, 1, null);
		}
	}
}
