/*
 * Runs a daily check-in on a worker thread: checkin() first turns away users who are not logged in
 * or have already checked in, then starts a task that asks the location service for nearby places,
 * lets the user pick one, and sends the check-in request. Each step is an int code used three
 * ways: as a message to the worker's own Looper handler (handleMessage), as a message to the
 * UI-thread handler (handleUIMessage) that shows progress and dialogs, and as the dialog tag
 * routed back through onPopupDlgOK. A check-in, timeout or cancel quits the worker Looper, after
 * which run() posts STEP_FINISH so the UI thread reports the result and clears the static busy
 * flag.
 */
package com.teltezo.jradio.control;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.activity.UserLoginActivity;
import com.teltezo.jradio.entry.JRLocation;
import com.teltezo.jradio.model.JRBaiduLocation;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalUser;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserCheckinTask extends Thread implements KPopupDialog.OnPopupDlgListener, Handler.Callback, JRBaiduLocation.OnLocListener, DialogInterface.OnCancelListener {

    private KBaseActivity mActivity;
    /**
     * Set by onCancel so that location callbacks arriving afterwards are ignored.
     */
    private boolean mCanceled;
    /**
     * Created in run() on the worker thread, so it is null until the thread has prepared its
     * Looper.
     */
    private Handler mCheckHandler;
    private JRBaiduLocation mBDLocator;
    /**
     * Written on the worker thread to the code of each message it handles; the STEP_FINISH branch
     * reads it on the UI thread to tell a finished check-in from a cancel.
     */
    private int mStep;
    private Handler mUIHandler;
    /**
     * Empty means no failure; a timeout or a server error fills it and STEP_FINISH shows it.
     */
    private String errmsg = "";

    /**
     * These codes serve as message what values and as dialog tag IDs; STEP_POLICY is only matched
     * as a dialog tag in onPopupDlgOK.
     */
    private static final int STEP_POLICY = 0;
    private static final int STEP_LOCATION = 1;
    private static final int STEP_CHOICE = 2;
    private static final int STEP_CHECKIN = 3;
    private static final int STEP_TIMEOUT = 4;
    private static final int STEP_CANCEL = 5;
    private static final int STEP_FINISH = 6;

    /**
     * Static, so at most one check-in runs across all activities; it is cleared on the login and
     * already-checked-in paths, on cancel or timeout, and at finish.
     */
    private static AtomicBoolean mBusy = new AtomicBoolean(false);

    /**
     * 用户签到
     * activity : 入口activity
     */
    public static void checkin(KBaseActivity activity) {
        if (!mBusy.get()) {
            mBusy.set(true);

            //未登录
            if (JRadioCenter.instance().getUserInfo().uid < 1) {
                UserLoginActivity.confirmAndLogin(activity);
                mBusy.set(false);
            }

            //已签到
            else if (JRadioCenter.instance().getUserInfo().is_checkin) {
                KPopupDialog.msgBox(activity, "提示", "您今天已经签到，不能重复。");
                mBusy.set(false);
            }

            else {
                UserCheckinTask task = new UserCheckinTask(activity);
                // With the step set to STEP_LOCATION, run() posts the first message itself once
                // its Looper exists.
                task.mStep = STEP_LOCATION;
                task.start();
            }
        }
    }

    public UserCheckinTask(KBaseActivity activity) {
        mActivity = activity;
        mStep = STEP_POLICY;
        mBDLocator = JRBaiduLocation.makeInstance(null);
        mCanceled = false;
        // Created without a Looper argument, so it binds to the constructing thread's Looper; UI
        // messages therefore run on the thread that built the task.
        mUIHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return handleUIMessage(msg);
            }
        });
        // Location starts at construction, before the worker thread asks for a fix or POIs.
        mBDLocator.start(this);
    }

    @Override
    public void run() {
        try {
            // Gives the worker thread its own message queue; loop() below blocks until a handler
            // step quits it.
            Looper.prepare();
            mCheckHandler = new Handler(this);
            if (mStep == STEP_LOCATION)
                mCheckHandler.sendEmptyMessage(STEP_LOCATION);
            Looper.loop();
        } catch (Exception e) {
            ULogger.e(e);
        }

        // Reached once the loop ends or throws, so the UI thread can stop the locator, hide
        // progress and clear the busy flag.
        mUIHandler.sendEmptyMessage(STEP_FINISH);
    }

    public boolean handleUIMessage(Message msg) {
        switch (msg.what) {
            case STEP_LOCATION: {
                mActivity.showProgressDlg(true, "请稍候", "正在获取您的位置 ...", this);
                break;
            }
            case STEP_CHOICE: {
                List<JRLocation.POI> pois = JRadioCenter.instance().getLocation().poi;
                CharSequence[] items = new CharSequence[pois.size()];
                for (int i=0; i<items.length; i++) {
                    // Each row is the bold name over the address and distance in meters, with the
                    // distance truncated to an int (152.7 shows as 152).
                    items[i] = Html.fromHtml(String.format("<small><b>%s</b><br><small>%s&nbsp;&nbsp;%d米</small></small>"
                            , pois.get(i).name, pois.get(i).addr, (int)pois.get(i).dis));
                }
                mActivity.showProgressDlg(false, null, null);
                // Tagged STEP_CHOICE so that the chosen row comes back through onPopupDlgOK as a
                // check-in.
                KPopupDialog dlg = KPopupDialog.build(mActivity, STEP_CHOICE, this);
                dlg.setTitle("您在哪里？");
                dlg.setItems(items)
                        .setUserObject(items)
                        .show();
                break;
            }
            case STEP_CHECKIN: {
                mActivity.showProgressDlg(true, "请稍候", "正在签到 ...", this);
                break;
            }
            case STEP_FINISH: {
                mBDLocator.stop();

                mActivity.showProgressDlg(false, null, null);
                if (!KUtil.isEmptyString(errmsg))
                    KPopupDialog.msgBox(mActivity, "签到失败", errmsg);
                else if (mStep == STEP_CHECKIN) {
                    JRadioCenter.instance().getUserInfo().is_checkin = true;
                    Toast.makeText(mActivity, "签到成功", Toast.LENGTH_LONG).show();
                }

                mBusy.set(false);
                break;
            }

        }

        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        mStep = msg.what;
        switch (msg.what) {
            case STEP_LOCATION: {
                mUIHandler.sendEmptyMessage(STEP_LOCATION);
                // Each wait runs on the worker thread, so the UI keeps drawing the progress
                // dialog.
                try { Thread.sleep(1000); } catch (Exception e) { }
                mBDLocator.requestLocation();
                try { Thread.sleep(1000); } catch (Exception e) { }
                mBDLocator.requestPoi();
                // Gives up after 20 s; the timeout is removed when POIs arrive (STEP_CHOICE) or on
                // cancel.
                mCheckHandler.sendEmptyMessageDelayed(STEP_TIMEOUT, 20000);
                break;
            }

            case STEP_CHOICE: {
                try { mCheckHandler.removeMessages(STEP_TIMEOUT); } catch (Exception e) { }
                mUIHandler.sendEmptyMessage(STEP_CHOICE);
                mBDLocator.stop();
                break;
            }

            case STEP_CHECKIN: {
                mUIHandler.sendEmptyMessage(STEP_CHECKIN);
                JRLocation.POI poi = (JRLocation.POI)msg.obj;
                // Position is sent as "latitude;longitude", e.g. 31.2 and 121.5 become
                // "31.2;121.5".
                JRPortalRsp rsp = JRPortalUser.cmd_checkin(poi.latitude + ";" + poi.longitude, poi.name, poi.addr);
                // quit() takes effect only after this message returns, so errmsg set below is
                // already in place when run() posts STEP_FINISH.
                mCheckHandler.getLooper().quit();
                if (rsp.error != 0)
                    errmsg = rsp.errmsg;
                break;
            }

            // No break: a timeout falls through into the cancel handling below after recording its
            // message.
            case STEP_TIMEOUT: {
                errmsg = "无法确定您的位置，请稍候重试！";
            }
            case STEP_CANCEL: {
                mBDLocator.stop();
                mCheckHandler.getLooper().quit();
                mBusy.set(false);
                break;
            }
        }

        return false;
    }

    @Override
    public void onLocationRecv(int flag) {
        if (mCanceled)
            return;
        ULogger.i("onLocationRecv: flag="+flag);
        // 0x10: POI 列表已返回
        if ((flag & 0x10) > 0) {
            if ( JRadioCenter.instance().getLocation().poi.isEmpty() )
                mCheckHandler.sendEmptyMessage(STEP_TIMEOUT);
            else
                mCheckHandler.sendEmptyMessage(STEP_CHOICE);
        }
    }

    @Override
    public void onPopupDlgOK(int tagID, Object data, Object userObj) {
        if (tagID == STEP_POLICY)
            mCheckHandler.sendEmptyMessage(STEP_LOCATION);

        else if (tagID == STEP_CHOICE) {
            // data is the index of the chosen row, which matches the POI list the rows were built
            // from.
            JRLocation.POI poi = JRadioCenter.instance().getLocation().poi.get((Integer)data);
            mCheckHandler.sendMessage(mCheckHandler.obtainMessage(STEP_CHECKIN, poi));
        }
    }

    @Override
    public void onPopupDlgCancel(int tagID, Object userObj) {
        onCancel(null);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        mCanceled = true;
        try {
            // Drops a pending timeout or other queued step so that only STEP_CANCEL is handled.
            mCheckHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) { }
        mCheckHandler.sendEmptyMessage(STEP_CANCEL);
    }
}
