/*
 * Central, process-wide holder for the radio app's shared state: configuration, user data, the
 * live channel table, player and time state, play-day caches and chat message buffers. preLoadData
 * must run first: its first call loads config, creates cache directories, starts and binds the
 * service, resolves the portal host, and refreshes the DJ and program tables when they are stale.
 * Later calls only re-notify the UI. loadLivePlayList and the query methods then read and write
 * the same mChnList, mAPTime and mPlayDays, with JRadioDB as the local cache behind them. A single
 * Calendar instance is reused as scratch, so each date calculation reloads it before reading
 * fields.
 */
package com.teltezo.jradio.model;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.widget.ImageView;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KExecutor;
import com.teltezo.comm.util.KFileUtil;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KStorage;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.util.TimeElapsed;
import com.teltezo.jradio.activity.MainActivity;
import com.teltezo.jradio.activity.UserAlarmActivity;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.GlobalConfig;
import com.teltezo.jradio.entry.JRLocation;
import com.teltezo.jradio.entry.MediaTopicCache;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.TvChannel;
import com.teltezo.jradio.entry.TvDatePlayList;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.entry.UserConfig;
import com.teltezo.jradio.entry.UserMsg;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.player.APlayTime;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.player.JRMediaPlayer;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.teltezo.jradio.service.JRVerionChecker;
import com.teltezo.jradio.service.JRadioService;
import com.teltezo.jradio.service.JRadioServiceConn;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 应用上下文保存中心
 *  主要用来保存用户配置信息，用户程序数据,全局配置，以及其他共享、重用的数据
 *  控制数据的加载与存储
 */
public class JRadioCenter{

    private static JRadioCenter _instance = null; //单件指针

    /**
     * Lazily creates the single instance on first call and returns that same object afterwards.
     */
    public static JRadioCenter instance(){
        if (_instance == null) {
            _instance = new JRadioCenter();
        }
        return _instance;
    }

    /** 初始化, 设置为私有 */
    private JRadioCenter(){

        // todayYMD is year*10000 + month*100 + day. Calendar.MONTH is zero-based, so one is added;
        // the 7th of the third month is encoded as ...0307.
        mAPTime.todayYMD = mCalendar.get(Calendar.YEAR) * 10000;
        mAPTime.todayYMD += (mCalendar.get(Calendar.MONTH) + 1) * 100;
        mAPTime.todayYMD += mCalendar.get(Calendar.DATE);

        // nowHM is hours*100 + minutes, so 13:05 becomes 1305.
        mAPTime.nowHM = mCalendar.get(Calendar.HOUR_OF_DAY) * 100;
        mAPTime.nowHM += mCalendar.get(Calendar.MINUTE);
        // The program day starts at 04:30, so earlier times are pushed past 2400. For example
        // 01:15 gives 115, which is below 430 and becomes 2515, counting as late in the previous
        // program day.
        mAPTime.nowHM = mAPTime.nowHM < 430 ? 2400 + mAPTime.nowHM : mAPTime.nowHM;

        mPlayCal = new SparseBooleanArray();
        mPlayDays = new SparseBooleanArray();
        mChatMsgs = Collections.synchronizedList(new ArrayList<UserMsg>());
        mUnreadMsgs =Collections.synchronizedList(new ArrayList<UserMsg>());

        //  准备地面频道列表
        for(int i = 0 ; i < CHN_ORDER.length; i++){
            TvChannel chn = new TvChannel();
            chn.order = i ;
            chn.chnid = CHN_ORDER[i];
            chn.name = CHN_NAMES[chn.chnid - 1];
            // Seeds a loopback HLS URL that loadLivePlayList later rewrites to the portal host via
            // KNetUtil.tweakURL.
            chn.live_hls = String.format("http://127.0.0.1/tvstm/hls%02d.m3u8", chn.chnid);
            mChnList.put(chn.chnid, chn);
        }
    }

    /** 获取 影片项对象 */
    public VodItem getVodItem(){ return mVodItem; }

    /** 获取播放中心对象 */
    public APlayTime getAPlayTime(){

        // Recomputes date and time only when todayYMD is still zero. This branch does not apply
        // the 04:30 shift that the constructor and loadLivePlayList apply.
        if (mAPTime.todayYMD == 0) {
            mCalendar.setTimeInMillis(System.currentTimeMillis());

            mAPTime.todayYMD = mCalendar.get(Calendar.YEAR) * 10000;
            mAPTime.todayYMD += (mCalendar.get(Calendar.MONTH) + 1) * 100;
            mAPTime.todayYMD += mCalendar.get(Calendar.DATE);

            mAPTime.nowHM = mCalendar.get(Calendar.HOUR_OF_DAY) * 100;
            mAPTime.nowHM += mCalendar.get(Calendar.MINUTE);
        }

        return mAPTime;
    }

    /** 获取用户信息对象 */
    public RspUserProfile getUserInfo(){ return userinfo; }

    /** 获取播放器状态 */
    public APlayerInfo getPlayerInfo(){ return mAPInfo; }

    /** 获取聊天消息列表对象 */
    public List<UserMsg> getChatMsgList(){ return mChatMsgs; }

    /** 缓存区保存一条用户消息 */
    public void putUnreadUserMsg(UserMsg msg){
        // Keeps at most 50 buffered messages; adding the 51st drops the oldest at index 0.
        mUnreadMsgs.add(msg);
        if (mUnreadMsgs.size() > 50)
            mUnreadMsgs.remove(0);
    }

    /** 取出缓存的未读消息，并清空缓存列表 */
    public List<UserMsg> getUnreadUserMsgs(){
        // Copies the buffer before clearing it, so the caller receives a list that later
        // putUnreadUserMsg calls do not change.
        List<UserMsg> unreadMsgs = new ArrayList<UserMsg>(mUnreadMsgs);
        mUnreadMsgs.clear();
        return unreadMsgs;
    }

    /** 获取地理位置对象 */
    public JRLocation getLocation(){ return mLocation; }

    /** 获取当前上报对象 */
    public BreakItem getBreakingItem(){ return mReportingItem; }

    /** 清除缓存的图片、DJ信息、节目信息、播放信息 */
    public void cleanCache(Context context){

        // Uses the application context so that the database helpers and config storage below are
        // not tied to an activity.
        context = context.getApplicationContext();
        String filePath = KStorage.getAndroidDataPath() + context.getPackageName();
        // Deletes the cache directory but passes the dj subdirectory as an exclusion, so cached DJ
        // avatars survive.
        KFileUtil.deleteEx(new File(filePath + "/cache/"), new File(filePath + "/cache/dj/").getAbsolutePath()); // 删除除了dj头像外的图片
        KFileUtil.delete(new File(filePath + "/download/")); // 删除下载目录
        new File(KStorage.getSdCardPath() + "/svrip.txt").delete(); //删除公网服务器地址
        // Clears the database cache and then re-initializes it, leaving the tables usable for
        // later queries.
        new JRadioDB(context).clearcache();
        new JRadioDB(context).initialize();

        // The image loader's in-memory cache is cleared only once the bound service is connected.
        if (mSvcConn.getService() != null) {
            KLazyImageLoader.clearCache();
        }

        mPlayDays.clear();

        // Zeroing both cache timestamps makes the next preLoadData refetch DJs and programs,
        // because nowsec minus zero exceeds the one-week limit.
        globalconfig.time_dj_cache = 0;
        globalconfig.time_pgm_cache = 0;
        JRadioConfigIO.storeConfig(context, this);
        // Resetting mLiveLoadTime lets the next loadLivePlayList call skip its two-minute
        // throttle.
        mLiveLoadTime = 0;

        if (KStorage.isExternalStorageWriteable())
            JRServiceCtrl.fetchDJAvatars(context);
    }

    /**
     * Stays false until the first preLoadData call, which performs the full initialization; every
     * later call takes the short path.
     */
    private boolean mIsResume;

    /** 加载动态数据 */
    public void preLoadData(Context context, final Handler handler, final Runnable runnable) {

        ULogger.i("preLoadData");


        // On repeat calls this only re-posts the UI runnable and checks whether MainActivity was
        // launched from an alarm.
        if(mIsResume){

            if (handler != null && runnable != null) {
                // removeCallbacks before post ensures at most one pending copy of the runnable is
                // queued.
                handler.removeCallbacks(runnable);
                handler.post(runnable);
            }
            if (MainActivity.mIntent != null) {
                long flag = MainActivity.mIntent.getLongExtra("is_alarm_back", 0);
                ULogger.i("JRadioCenter>one>flag:" + flag);
                // A non-zero is_alarm_back extra forwards the same value to UserAlarmActivity.
                if (flag != 0) {
                    final Intent intent = new Intent(context, UserAlarmActivity.class);
                    intent.putExtra("is_alarm_back", flag);
                    context.startActivity(intent);
                }
            }
        }
        else{
            ULogger.i("JRadioCenter preLoadData");
            mIsResume = true;
        context = context.getApplicationContext();

        // Time in seconds, matching the units of the time_dj_cache and time_pgm_cache fields
        // compared below.
        long nowsec = System.currentTimeMillis() / 1000;
            TimeElapsed ts = new TimeElapsed();

        //  基本信息设置
        JRadioConfigIO.loadConfig(context, this);
        try {   // 当前版本取自清单文件
            globalconfig.app_version_cur = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            ULogger.e(e);
        }
        globalconfig.app_version_svr = globalconfig.app_version_cur;	// 加载的时候，把服务器上的配置，设置为当前版本, 检查更新时再更改
        // When the installed version differs from the stored one, the database is dropped and both
        // timestamps are zeroed, so the DJ and program refreshes further down always run.
        if (!globalconfig.app_version_cur.equals(globalconfig.app_version_last)) { 	//	版本升级，需要删除数据库，重新缓存电台节目单(数据可能变化)
            context.deleteDatabase("jradio.db");
            globalconfig.time_dj_cache = 0;
            globalconfig.time_pgm_cache = 0;
        }

        //	目录
        DJ_DIR = KConst.CACHE_DIR + "dj/";
        REPORT_DIR = KConst.CACHE_DIR + "report/";
        new File(DJ_DIR).mkdirs();
        new File(REPORT_DIR).mkdirs();

            try {
                // An empty .nomedia file tells Android's media scanner to skip the cache
                // directory, keeping cached images out of galleries.
                new File(KConst.CACHE_DIR + ".nomedia").createNewFile();
            } catch (Exception e) {
                ULogger.i(e);
            }

        //  service and db
        new JRadioDB(context).initialize();
        JRServiceCtrl.start(context); // start app service
        mSvcConn = new JRadioServiceConn();
        context.bindService(new Intent(context, JRadioService.class), mSvcConn, Context.BIND_AUTO_CREATE);
        	ULogger.i("init-basic:" + ts.step());

            //获取主机地址
            JRPortalServer.ping(context);//方法有耗时操作
            KLazyImageLoader.setRemoteHost(JRPortalServer.HOST_PORTAL);
            	ULogger.i("init-ping:" + ts.step());
        //  通知一下ui
        if (handler != null && runnable != null) {
            // The UI is notified once the basic setup and host resolution are done, before the
            // slower data downloads.
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }

        //  版本检测
        String[] verinfo = JRVerionChecker.check();
        // A non-null result is sent to the handler as message 1371557971, with the string array as
        // obj.
        if (verinfo != null && handler != null)
            handler.sendMessage(handler.obtainMessage(1371557971, verinfo));

        // Reloads from the database the set of dates whose play lists are already cached;
        // queryDatePlays uses it to choose local or network.
        mPlayDays.clear();
        new JRadioDB(context).queryPlayCache(mPlayDays);
            	ULogger.i("init-db:" + ts.step());
        //  获取日历
        mPlayCal = JRPortalTv.getCalendar();
            	ULogger.i("init-play-calenar:" + ts.step());

        //  获取直播列表
        JRServiceCtrl.fetchLivePlayList(context);

        //  更新主播信息（缓存超过一周或数据过少时）
        if (nowsec - globalconfig.time_dj_cache > 604800
                || new JRadioDB(context).queryRowCount("jradio_dj") < 5) {

            	ULogger.i("init-dj-check:" + ts.step());

            List<TvDj> djs = JRPortalTv.getDJ();
            	ULogger.i("init-dj-down&parse:" + ts.step() + ", [" + djs.size() + "]");
            if (!djs.isEmpty()){
                globalconfig.time_dj_cache = nowsec;
                new JRadioDB(context).updateDJs(djs);
            }
            	ULogger.i("init-dj-db:" + ts.step());
        }

        //  更新播出节目单
        if (nowsec - globalconfig.time_pgm_cache > 604800
                || new JRadioDB(context).queryRowCount("jradio_program") < 5) {
            	ULogger.i("init-pgm-check:" + ts.step());
            List<TvProgram> pgms = JRPortalTv.getPgmList();
            	ULogger.i("init-pgm-down&parse:" + ts.step() + ", [" + pgms.size() + "]");
            if (!pgms.isEmpty()){
                globalconfig.time_pgm_cache = nowsec;
                new JRadioDB(context).updatePrograms(pgms);
            }
            	ULogger.i("init-pgm-db:" + ts.step());
        }

        // Persists the version and cache-timestamp changes made above.
        JRadioConfigIO.storeConfig(context, this); //更改了版本信息，节目单与DJ缓存时间

            //位置上报
            JRServiceCtrl.preLocation(context);

        //  获取DJ头像
        if (KStorage.isExternalStorageWriteable())
            JRServiceCtrl.fetchDJAvatars(context);

            if(MainActivity.mIntent != null){
                long flag = MainActivity.mIntent.getLongExtra("is_alarm_back", 0);
                ULogger.i("JRadioCenter.two.FLag：" + flag);
                if (flag != 0) {
                    final Intent intent = new Intent(context, UserAlarmActivity.class);
                    // The context here is the application context, and starting an activity from a
                    // non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("is_alarm_back", flag);
                    context.startActivity(intent);
                }
            }
        }

    }

    /** 程序退出事件 */
    public void onExitApp(Context context) {
        try {
            context = context.getApplicationContext();
            // All shutdown steps share one try block, so an exception from an earlier step skips
            // the later ones, including storeConfig, and is only logged.
            JRServiceCtrl.stop(context);   // 停止当前服务
            if (mSvcConn != null && mSvcConn.getService() != null)
                mSvcConn.getService().stopSelf();
            context.unbindService(mSvcConn);
            JRadioConfigIO.storeConfig(context, this);
        }catch (Exception e){
            ULogger.e(e);
        }
    }

    /** 指定的日期是否有回看
     *  (今天也算吧) */
    public boolean hasPlay(int ymd){

        // Today is always treated as replayable, even when the server calendar does not list it.
        return mPlayCal.get(ymd, false) || ymd == mAPTime.todayYMD;
    }

    /** 加载直播列表 */
    public void loadLivePlayList(Context context){

        long nowtime = System.currentTimeMillis(); // 进入时间

        //  防止太长时间的后台加载
        if(nowtime - mLiveLoadTime < JRadioCenter.LIVE_PERIOD ) return ;

        ULogger.i("fetch live playlist from portal-server.");

        // The timestamp is stored before the fetch, so a failed fetch is still throttled for two
        // minutes.
        mLiveLoadTime = nowtime;
        mCalendar.setTimeInMillis(nowtime);

        mAPTime.todayYMD = mCalendar.get(Calendar.YEAR) * 10000;
        mAPTime.todayYMD += (mCalendar.get(Calendar.MONTH) + 1) * 100;
        mAPTime.todayYMD += mCalendar.get(Calendar.DATE);

        mAPTime.nowHM = mCalendar.get(Calendar.HOUR_OF_DAY) * 100;
        mAPTime.nowHM += mCalendar.get(Calendar.MINUTE);
        mAPTime.nowHM = mAPTime.nowHM < 430 ? 2400 + mAPTime.nowHM : mAPTime.nowHM;

        //  节目日以凌晨4:30为界
        mCalendar.add(Calendar.SECOND, -16200);
        List<TvPlay> pls = JRPortalTv.getPlayList(mChnList, mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH) + 1, mCalendar.get(Calendar.DATE));

        // 按门户主机地址调整直播链接
        for(int index = 0; index < mChnList.size(); index++){
            TvChannel chn = mChnList.valueAt(index);
            chn.live_hls = KNetUtil.tweakURL(chn.live_hls, JRPortalServer.HOST_PORTAL);

            // 开始解析低分辨率url
            if (!JRMediaPlayer.IS_PROTOSOMATIC && chn.live_changed
                    && !KUtil.isEmptyString(chn.live_hls)
                    && chn.live_hls.toLowerCase(Locale.ENGLISH).endsWith(".m3u8")) {
                chn.live_hls = KUtil.getLowestHLS(chn.live_hls, JRPortalServer.HOST_PORTAL);
            }
        }

        // Stored with ymd 0, the same key tryQueryDatePlays uses for today's list.
        if(pls.size() > 0)      // 保存到数据库缓存
            new JRadioDB(context).insertPlays(pls, 0);

    }

    /**
     * Reads a channel's plays for one date from the local database only. Today, or any ymd of zero
     * or less, maps to database key 0, which holds the live list. An unknown chnid returns a
     * TvDatePlayList with only chnid and ymd set.
     */
    public TvDatePlayList tryQueryDatePlays(Context context, int chnid, int ymd) {

        final TvDatePlayList datePL = new TvDatePlayList();

        datePL.chnid = chnid;
        datePL.ymd = ymd;

        TvChannel chn = mChnList.get(chnid);
        if (chn != null) {
            datePL.chnname = chn.name;
            datePL.chnliveurl = chn.live_hls;
            datePL.plays = new JRadioDB(context).queryPlaysEx(chnid, ymd > 0 && mAPTime.todayYMD != ymd ? ymd : 0);
            TvPlay.makeDatePlayDuration(datePL.plays, ymd);
        }

        return datePL;
    }

        /** 保存节目单数据 */
        private class PLStoreTask implements Runnable {

            /**
             * Keeps the application context rather than the caller's, so the queued task does not
             * hold on to an activity.
             */
            private Context context;
            private List<TvPlay> plays;
            private int ymd;

            public PLStoreTask(Context context, List<TvPlay> plays, int ymd) {
                this.context = context.getApplicationContext();
                this.plays = plays;
                this.ymd = ymd;
            }

            @Override
            public void run() {
                // Stores the whole fetched list for every channel under the given ymd.
                new JRadioDB(context).insertPlays(plays, ymd);
            }
        }

    /** 主动获取节目单
     *  @return 可能为空,但不为空时,返回的列表项不为空 */
    public TvDatePlayList queryDatePlays(Context context, int chnid, int ymd) {

        TvDatePlayList resultPL;

        //  判断是从本地获取，还是从网络获取
        if (ymd > 0 && mAPTime.todayYMD != ymd && !mPlayDays.get(ymd, false)) {

            resultPL = new TvDatePlayList();
            resultPL.chnid = chnid;
            resultPL.ymd = ymd;

            TvChannel chn = mChnList.get(chnid);
            if (chn != null) {
                resultPL.chnname = chn.name;
                resultPL.chnliveurl = chn.live_hls;

                // Splits ymd into its parts; for ...0307, year is ymd / 10000, month is 3 and day
                // is 7.
                int year = ymd / 10000;
                int month =  ymd % 10000 / 100;
                int day =  ymd % 100;

                List<TvPlay> pls = JRPortalTv.getPlayList(null, year, month, day);
                if (!pls.isEmpty()) {

                    // Finds the first play for chnid, then copies the contiguous run that follows,
                    // stopping at the first play of another channel. This assumes the portal
                    // groups plays by channel.
                    for (int index = 0; index < pls.size(); index++) {
                        if (pls.get(index).chnid != chnid) continue;

                        //  截取
                        for (int i = index; i < pls.size(); i++) {
                            if (pls.get(i).chnid != chnid) break;
                            resultPL.plays.add(pls.get(i));
                        }

                        break;
                    }

                    // Marks the date as cached before the asynchronous store finishes. An empty
                    // result leaves the date unmarked, so it will be fetched again next time.
                    mPlayDays.put(ymd, true);
                    KExecutor.execute(new PLStoreTask(context, pls, ymd));
                }
            }

            TvPlay.makeDatePlayDuration(resultPL.plays, ymd);

        }else {
            resultPL = tryQueryDatePlays(context, chnid, ymd);
        }

        return resultPL;
    }

    /** 设置图片到指定的空间 */
    public int setImageLazily(ImageView imgview,  String path) {
        // Mode 0 is used for remote URLs; the one-argument form uses it regardless of the path's
        // prefix.
        return KLazyImageLoader.setImageLazily(imgview, path, 0, false, false);
    }

    /** 设置图片到指定的空间 */
    public int setImageLazily(ImageView imgview,  String path, boolean enforce) {
        return KLazyImageLoader.setImageLazily(imgview, path, path.startsWith("http://") ? 0 : 2, enforce, false);
    }


    /** 设置图片到指定的空间(灰度) */
    public int setImageLazilyGray(ImageView imgview,  String path, boolean enforce) {
        // Same mode choice as setImageLazily, with the final flag set to true for grayscale.
        return KLazyImageLoader.setImageLazily(imgview, path, path.startsWith("http://") ? 0 : 2, enforce, true);
    }

    /** 显示指定的assets图片资源
     *  @path 相对于assets的路径 */
    public int setImageAssets(ImageView imgview,  String path) {
        return KLazyImageLoader.setImageLazily(imgview, path, 1, false, false);
    }

    /** 显示指定的本地图片资源
     *  @path 本地图片路径 */
    public int setImageLocal(ImageView imgview,  String path) {
        return KLazyImageLoader.setImageLazily(imgview, path, 2, false, false);
    }

    /** 获取图片的缓存路径 */
    public String getCachedImagePath(String path){
        // Maps a source path to its cached file path and passes the result through
        // KUtil.tweakString.
        return KUtil.tweakString(KLazyImageLoader.getCachedPath(path));
    }

    /** 获取dj列表 */
    public List<TvDj> queryDjList(Context context, String dids){
        return new JRadioDB(context).queryDJ(dids);
    }

    /** 查询程序播发单 */
    public List<TvProgram> queryProgram(Context context, String key, String category, int fromid){
        return new JRadioDB(context).queryProgram(key, category, fromid);
    }

    /** 查询直播节目单（直播部分） */
    public List<TvPlay> queryLivePlays(Context context, int chnid, int livefrom, int livetill ){
        // Loads today's live list (key 0). Start times before 430 are moved past 2400 so that
        // times keep increasing across midnight within the program day.
        List<TvPlay> algPlaylist = new JRadioDB(context).queryPlays(chnid, 0);
        for (TvPlay play: algPlaylist) {
            if(play.playtime < 430){
                play.playtime += 2400;
            }
        }

        List<TvPlay> plays = new ArrayList<TvPlay>();
        for (int index = 0; index < algPlaylist.size(); ++index) {
            TvPlay play = algPlaylist.get(index);
            // Each play ends where the next one starts. The last play runs to 2830, which is 04:30
            // on the shifted scale.
            int nexttime = index < algPlaylist.size() - 1 ? algPlaylist.get(index + 1).playtime : 2830;

            // Keeps any play that overlaps the window from livefrom to livetill. With a window of
            // 1000 to 1100, a play running from 930 to 1030 qualifies because it ends inside the
            // window, and a play running from 900 to 1200 qualifies because it covers the window.
            if( ( nexttime <= livetill && nexttime > livefrom) || (play.playtime >= livefrom && play.playtime < livetill)
                    || play.playtime <= livefrom && nexttime >= livetill){
                plays.add(play);
            }
        }
        return plays;
    }

    /** 前台服务连接器|保持服务存活 */
    private JRadioServiceConn mSvcConn;

    /** 播放管理器|播放到时间更新事件 */
    private APlayTime mAPTime = new APlayTime();

    /** 播放管理器| 保存播放器相关的状态 */
    private APlayerInfo mAPInfo = new APlayerInfo();

    /** 点播影片项 */
    public VodItem mVodItem = new VodItem();

    /** 保存全局设置 */
    public GlobalConfig globalconfig = new GlobalConfig();

    /** 保存用户数据 */
    public UserConfig userdata = new UserConfig();

    /** 直播频道列表 */
    public SparseArray<TvChannel> mChnList = new SparseArray<TvChannel>();

    /** 直播节目单载时间 */
    public long mLiveLoadTime = 0L;

        /** 播发台列表 */
        public static final int[] CHN_ORDER = new int[]{1, 7, 5, 3, 6, 4, 2, 9, 8, 10};

        /** 播发台名称列表 */
        public static final String[] CHN_NAMES = new String[]{
                                "天津新闻广播", "天津音乐广播", "天津经济广播",
                                "天津文艺广播", "天津交通广播", "天津生活广播",
                                "天津滨海广播", "天津小说广播", "天津相声广播",
                                "天津农村广播" };

        /** 节目单刷新周期 */
        public static final long LIVE_PERIOD = 2 * 60 * 1000L;

    /** 保存缓存的dj头像目录 */
    public static String DJ_DIR = "";


    /** 保存上报文件的目录 */
    public static String REPORT_DIR = "";

    /** 用户在原创上传的断点队列 */
    public MediaTopicCache mBreakTopicCache = new MediaTopicCache();

    /** 断点任务是否正在执行 */
    public AtomicBoolean mIsBreaking = new AtomicBoolean(false);


    /** reporting broadcast */
    private BreakItem mReportingItem = new BreakItem();

    /** 保存用户信息 */
    private RspUserProfile userinfo = new RspUserProfile();

    /** 全局当前位置 */
    private JRLocation mLocation = new JRLocation();

    //	节目可回看列表
    private Calendar mCalendar = Calendar.getInstance(KConst.LOCALE);
    /**
     * Filled from the portal calendar in preLoadData and keyed by ymd; hasPlay reads it.
     */
    private SparseBooleanArray mPlayCal; //用于回看日历标记
    /**
     * Keyed by ymd. It is filled from the database at startup and by queryDatePlays, and cleared
     * by cleanCache.
     */
    private SparseBooleanArray mPlayDays; // 缓存的有播出的节目单日期, 用于节目单状态显示

    //	聊天消息列表
    private List<UserMsg> mChatMsgs; // 聊天记录
    /**
     * A synchronized list, capped at 50 entries by putUnreadUserMsg.
     */
    private List<UserMsg> mUnreadMsgs; // 聊天缓冲
}
