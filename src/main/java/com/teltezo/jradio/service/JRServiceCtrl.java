/*
 * Static entry points through which UI code drives the radio services. Requests to the running
 * service go out as local broadcasts with action jradio.action.svc.req and a REQ_CMD value (stop,
 * notify, clear notification, play). One-off jobs instead start JRadioIntentService with an action
 * name and extras. Two guards keep work single: breaknews does nothing while
 * JRadioCenter.mIsBreaking is set, and download either starts a worker, steers the running one for
 * the same URL, or refuses. stop pauses the active download before it stops both services.
 */
package com.teltezo.jradio.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltezo.activity.VideoPlayerActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KMediaUtil;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.player.APlayerInfo;

public class JRServiceCtrl {
    // play
    public final static class PlayCmd
    {
        /**
         * Values for the PLAY_CMD extra; SEEK is sent by seekPlayer with only progress set.
         */
        public static final int STOP = 0;
        public static final int PLAY = 1;
        public static final int PAUSE	= 2;
        public static final int SEEK	= 3;
    }

    // Notification ID
    public final static class NotifyID {
        /**
         * Notification ids: BreakTask uses BREAKNEWS and JRPlayDownWorker uses DOWNLOAD.
         */
        public static final int MISC = 100;
        public static final int PLAY = 101;
        public static final int DOWNLOAD = 121;
        public static final int UPLOAD = 122;
        public static final int BREAKNEWS = 123;
        public static final int SVRMSG = 130;
    }

    // Request / Response
    public final static String REQ_STOP     = "jr.s.req.stop";
    /**
     * These and REQ_STOP are the values of the REQ_CMD extra on a jradio.action.svc.req broadcast.
     */
    public final static String REQ_NOTIFY   = "jr.s.req.notify";
    public final static String REQ_NOTIFY_CLEAR = "jr.s.req.notify.clear";
    public final static String REQ_PLAY     = "jr.s.req.play";

    public final static class Param {
        /**
         * Extra keys: REQ_CMD selects the request, and the NOTIFY_ and PLAY_ keys carry its
         * arguments.
         */
        public final static String REQ_CMD		= "jr.s.param.req.cmd";
        public final static String RSP_CMD		= "jr.s.param.rsp.cmd";

        public final static String TIMER_HMS	= "jr.s.param.timer.hms";
        public final static String TIMER_YMD	= "jr.s.param.timer.ymd";
        public final static String TIMER_MS		= "jr.s.param.timer.ms";

        public final static String NOTIFY_ID		= "jr.s.param.notify.id";
        public final static String NOTIFY_TITLE		= "jr.s.param.notify.title";
        public final static String NOTIFY_MSG		= "jr.s.param.notify.msg";
        public final static String NOTIFY_PROGRESS	= "jr.s.param.notify.progress";
        public final static String NOTIFY_EXTRA		= "jr.s.param.notify.extra";

        public final static String PLAY_CMD		= "jr.s.p.cmd";
        public final static String PLAY_DETAIL  = "jr.s.p.detail";
    }

    // general
    public static void start(Context ctx) {
        ctx = ctx.getApplicationContext();
        ctx.startService(new Intent(ctx, JRadioService.class));
    }

    public static void stop(Context ctx) {
        ctx = ctx.getApplicationContext();

        // Order matters. The service is first told to stop over the broadcast. Any download is
        // then paused (2), so its partial file and database row stay for a resume, and only then
        // are both services stopped.
        Intent intent = new Intent();
        intent.setAction("jradio.action.svc.req");
        intent.putExtra(Param.REQ_CMD, REQ_STOP);
        KLocalBroadcast.sendBroadcast(intent);

        if (JRadioIntentService.mDownWkr.get() != null) {
            // 2: pause
            JRadioIntentService.mDownWkr.get().pauseOrCancel(2);
        }

        ctx.stopService(new Intent(ctx, JRadioService.class));
        ctx.stopService(new Intent(ctx, JRadioIntentService.class));
    }

    /**
     * Clears one notification by id through the service, for example BREAKNEWS on a cancelled tip
     * or DOWNLOAD on a cancelled download.
     */
    public static void clearNotify(Context ctx, int id) {
        Intent intent = new Intent();
        intent.setAction("jradio.action.svc.req");
        intent.putExtra(Param.REQ_CMD, REQ_NOTIFY_CLEAR);
        intent.putExtra(Param.NOTIFY_ID, id);
        KLocalBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends the notify request and returns the same Intent; it is delivered later, so BreakTask
     * copies it before changing the action to send it again as a status broadcast.
     */
    public static Intent notify(Context ctx, int id, String title, String message, int progress, Bundle extra) {
        Intent intent = new Intent();
        intent.setAction("jradio.action.svc.req");
        intent.putExtra(Param.REQ_CMD, REQ_NOTIFY);
        intent.putExtra(Param.NOTIFY_ID, id);
        intent.putExtra(Param.NOTIFY_TITLE, title);
        intent.putExtra(Param.NOTIFY_MSG, message);
        intent.putExtra(Param.NOTIFY_PROGRESS, progress);
        intent.putExtra(Param.NOTIFY_EXTRA, extra);
        KLocalBroadcast.sendBroadcast(intent);

        return intent;
    }

    /**
     * cmd is one of PlayCmd, and detail may be null, as for STOP.
     */
    public static void play(Context ctx, int cmd, APlayerInfo detail) {
        ULogger.i("JRServiceCtrl.play: " + cmd + " " + (detail != null ? detail.toString() : ""));

        Intent intent = new Intent();
        intent.setAction("jradio.action.svc.req");
        intent.putExtra(Param.REQ_CMD, REQ_PLAY);
        intent.putExtra(Param.PLAY_CMD, cmd);
        intent.putExtra(Param.PLAY_DETAIL, detail);
        KLocalBroadcast.sendBroadcast(intent);
    }

    /**
     * Sends a seek only when the current player info reports a duration above 0; otherwise the
     * call does nothing. The new APlayerInfo carries only progress.
     */
    public static void seekPlayer(int progress) {
        APlayerInfo pi = JRadioCenter.instance().getPlayerInfo();
        if (pi.duration > 0) {
            APlayerInfo param = new APlayerInfo();
            param.progress = progress;
            Intent intent = new Intent();
            intent.setAction("jradio.action.svc.req");
            intent.putExtra(Param.REQ_CMD, REQ_PLAY);
            intent.putExtra(Param.PLAY_CMD, PlayCmd.SEEK);
            intent.putExtra(Param.PLAY_DETAIL, param);
            KLocalBroadcast.sendBroadcast(intent);
        }
    }

    /**
     * Starts a tip upload in JRadioIntentService unless one is already running, and drops a
     * refused call silently. mIsBreaking is set and cleared by BreakTask.execute.
     */
    public static void breaknews(Context ctx, int topicid, String content, int mediatype, String mediapath) {
        // 单一爆料
        if (!JRadioCenter.instance().mIsBreaking.get()) {
            Intent intent = new Intent(ctx, JRadioIntentService.class);
            intent.setAction("cmd_breaknews");
            intent.putExtra("jradio.extra.rpt.topic", topicid);
            intent.putExtra("jradio.extra.rpt.content", content);
            intent.putExtra("jradio.extra.rpt.mediatype", mediatype);
            intent.putExtra("jradio.extra.rpt.mediapath", mediapath);
            ctx.getApplicationContext().startService(intent);
        }
    }

    /**
     * Returns false only when a different URL is downloading. With no worker it starts the service
     * with the item. For the running URL it forwards item.downstat, so callers pass 2 to pause or
     * 3 to cancel.
     */
    public static boolean download(Context ctx, VodItem item) {
        boolean ret = true;

        JRPlayDownWorker wkr = JRadioIntentService.mDownWkr.get();
        if (wkr == null) {
            Intent intent = new Intent(ctx, JRadioIntentService.class);
            intent.setAction("cmd_download");
            intent.putExtra("param.download", item);
            ctx.getApplicationContext().startService(intent);
        } else {
            if (wkr.mItem.url_media.equals(item.url_media)) {
                // 操作当前下载
                wkr.pauseOrCancel(item.downstat);
            } else {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * This method and the next three start JRadioIntentService with only an action name and no
     * extras.
     */
    public static void fetchDJAvatars(Context ctx) {
        Intent intent = new Intent(ctx, JRadioIntentService.class);
        intent.setAction("cmd_djavatar");
        ctx.getApplicationContext().startService(intent);
    }

    public static void fetchLivePlayList(Context ctx) {
        Intent intent = new Intent(ctx, JRadioIntentService.class);
        intent.setAction("cmd_live_playlist");
        ctx.getApplicationContext().startService(intent);
    }

    public static void preLocation(Context ctx) {
        Intent intent = new Intent(ctx, JRadioIntentService.class);
        intent.setAction("cmd_location");
        ctx.getApplicationContext().startService(intent);
    }

    public static void refreshLiveStatus(Context ctx) {
        Intent intent = new Intent(ctx, JRadioIntentService.class);
        intent.setAction("cmd_livestatus");
        ctx.getApplicationContext().startService(intent);
    }

    /**
     * If KMediaUtil.playAudio returns true the service player is stopped. Otherwise the path is
     * sent as a PLAY request with name and mrl set.
     */
    public static void playAudio(Context ctx, String datapath, String name) {
        if (KMediaUtil.playAudio(ctx, datapath, name)) {
            play(ctx, PlayCmd.STOP, null);
            return ;
        }

        APlayerInfo param = new APlayerInfo();
        param.name = name;
        param.mrl = datapath;
        play(ctx, PlayCmd.PLAY, param);
    }

    /**
     * When KMediaUtil.playVideo returns false, the path goes to VideoPlayerActivity in the _data
     * extra. In both cases the service player is sent STOP.
     */
    public static void playVideo(Context ctx, String datapath) {
        if (KMediaUtil.playVideo(ctx, datapath)) {
            play(ctx, PlayCmd.STOP, null);
            return ;
        }

        Intent intent = new Intent();
        intent.setClass(ctx, VideoPlayerActivity.class);
        intent.putExtra("_data", datapath);
        ctx.startActivity(intent);
        play(ctx, PlayCmd.STOP, null);
    }

}
