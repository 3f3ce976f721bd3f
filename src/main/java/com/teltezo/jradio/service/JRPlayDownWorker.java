/*
 * Downloads a VOD item's media into path_local, resuming from the bytes already on disk. It
 * records progress in JRadioDB and reports each state change through a notification and a local
 * broadcast. run uses the database row and the local file to decide whether to finish at once,
 * resume or restart, then streams chunks and writes each one at the running offset. Another thread
 * stops it through pauseOrCancel, which writes mItem.downstat and closes the shared input stream.
 * The read loop then ends because downstat is no longer 1.
 */
package com.teltezo.jradio.service;

import android.content.Context;
import android.content.Intent;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRadioDB;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Downloads one VOD item on its own thread, with resume support. JRadioIntentService.mDownWkr
 * holds the active worker, and run() clears it on every exit path.
 */
public class JRPlayDownWorker extends Thread {
    /**
     * Broadcast action and extra keys used by publishStatus for id, media URL, local path,
     * downstat and progress.
     */
    public final static String BROAD_ACTION = "jradio.down.action";
    public final static String BROAD_KEY_ID = "jradio.down.id";
    public final static String BROAD_KEY_URL = "jradio.down.url";
    public final static String BROAD_KEY_LOCAL = "jradio.down.local";
    public final static String BROAD_KEY_STAT= "jradio.down.stat";
    public final static String BROAD_KEY_STEP = "jradio.down.step";

    private Context mContext;
    /**
     * Public so that JRServiceCtrl.download can match a new request against the running download's
     * url_media.
     */
    public VodItem mItem;

    private KHttpReq.HttpRsp mHttpRsp;
    /**
     * Shared with the controlling thread, which closes it to stop a blocked read.
     */
    private InputStream mIns = null;

    public JRPlayDownWorker(Context context, VodItem item) {
        mContext = context;
        mItem  = item;
    }

    /**
     * Called from another thread with 2 to pause or 3 to cancel. The closed stream makes the
     * pending read fail or end, and run then handles the new state.
     */
    public void pauseOrCancel(int cmd) {
        mItem.downstat = cmd;
        closeInputStream();
    }

    /**
     * Closes quietly and nulls the field. A second call finds null and does nothing, which matters
     * because both threads and both finally blocks call it.
     */
    private void closeInputStream() {
        if (mIns != null) {
            try {
                mIns.close();
            } catch (Exception ex) {}
        }
        mIns = null;
    }

    // downstat: 1 started, 2 paused, 3 canceled, 4 failed, 11 done
    @Override
    public void run() {
        // A cancel for a download that is not running only deletes its file.
        if (mItem.downstat == 3) {
            new File(mItem.path_local).delete();
            JRadioIntentService.mDownWkr.set(null);
            return;
        }

        // Without a connection the item is marked failed and reported before anything is written.
        if (!KNetUtil.isConnected()) {
            mItem.downstat = 4;
            publishStatus();
            JRadioIntentService.mDownWkr.set(null);
            return;
        }

        mItem.url_media = KNetUtil.tweakURL(mItem.url_media, "127.0.0.1");
        mItem.progress = 0;

        // A row for the same URL replaces mItem and brings its id, progress and filesize. A
        // finished download whose file is still present is reported done without any network
        // access. A row whose file is gone restarts from 0.
        VodItem existItem = new JRadioDB(mContext).queryDownByUrl(mItem.url_media);
        if (existItem != null) {
            mItem = existItem;
            File file = new File(existItem.path_local);
            if (file.exists()) {
                if (mItem.progress > 99) {
                    mItem.downstat = 11;
                    publishStatus();
                    JRadioIntentService.mDownWkr.set(null);
                    return;
                }
            } else {
                mItem.progress = 0;
            }
        }

        mItem.downstat = 1;
        publishStatus();

        File file = new File(mItem.path_local);
        // Progress 0 means a fresh start: any leftover partial file is deleted and the total is
        // reset.
        if (mItem.progress == 0) {
            file.delete();  // 重新开始下载
            mItem.filesize = 0;
        }

        String url = KNetUtil.tweakURL(mItem.url_media, JRPortalServer.HOST_PORTAL);
        // The bytes already on disk set the resume offset, and a resume also passes the stored
        // total.
        long recv_total = file.length();
        if (recv_total > 0) {
            mHttpRsp = new KHttpReq().download(url, recv_total, mItem.filesize);
        } else {
            mHttpRsp = new KHttpReq().download(url, 0, 0);
        }

        if (mHttpRsp == null || mHttpRsp.conn == null) {
            mItem.downstat = 4;
            publishStatus();
            JRadioIntentService.mDownWkr.set(null);
            return;
        }

        // Only a fresh start takes the total from the response length; a resume keeps the stored
        // total.
        if (recv_total == 0) {
            mItem.filesize = mHttpRsp.contentLength;
        }

        // A new download gets its database row here, after the connection has succeeded, so the
        // progress updates below have an id.
        if (mItem.id == 0) {
            mItem.id = new JRadioDB(mContext).insertDownload(mItem);
        }

        try {
            // Creates the parent directories and an empty file so the RandomAccessFile writes
            // below have a target.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            mIns = mHttpRsp.conn.getInputStream();
            try {
                byte[] buffer = new byte[100 * 1024];
                while (true) {
                    int recv_cur = mIns.read(buffer);
                    // A read of 0 or -1 ends the loop. So does any state other than 1 after a
                    // pause or cancel, in which case the chunk just read is not written.
                    if (recv_cur > 0 && mItem.downstat == 1) {
                        // Opened per chunk in "rwd" mode, so each chunk's content is written to
                        // storage synchronously before the progress is saved.
                        RandomAccessFile raf = new RandomAccessFile(file, "rwd");
                        raf.seek(recv_total);
                        raf.write(buffer, 0, recv_cur);
                        raf.close();

                        recv_total += recv_cur;
                        // Percent of the total, masked to the low 8 bits. With a 1000000-byte
                        // total and 307200 bytes received it is 30. Notifications fire only when
                        // the percent rises, but the database row is updated for every chunk.
                        long tmp = 100L * recv_total / mItem.filesize & 0x000000ff;
                        if ((int)tmp > mItem.progress) {
                            mItem.progress = (int)tmp;
                            publishStatus();
                        }
                        new JRadioDB(mContext).updateDownStatus(mItem.id, mItem.progress);
                    } else {
                        break;
                    }
                }
            } finally {
                closeInputStream();
            }

            // Reports the state after the loop: done when progress passed 99, paused if downstat
            // became 2, otherwise the current percent. On a cancel it clears the notification
            // instead.
            publishStatus();
        } catch (Exception e) {
            ULogger.e(e);
            if (mItem.downstat == 1) {
                mItem.downstat = 4;
            }
            publishStatus();
        } finally {
            closeInputStream();
            // A cancel removes both the row and the partial file; a pause leaves them for a later
            // resume.
            if (mItem.downstat == 3) {
                // 取消下载
                new JRadioDB(mContext).deleteDownload(mItem.id);
                new File(mItem.path_local).delete();
            }
            publishStatus();
        }

        JRadioIntentService.mDownWkr.set(null);
    }

    /**
     * Turns downstat and progress into a notification plus a BROAD_ACTION broadcast; a cancel (3)
     * instead deletes the database row and clears the notification, with no broadcast. Failed and
     * paused take precedence over progress. After them, 0 shows the start title, above 99 shows
     * the done title with " 100%", and anything else shows "name：NN%".
     */
    private void publishStatus() {
        ULogger.i("down_status: " + mItem.downstat + ", progress=" + mItem.progress);

        String title = "";
        String msg = mItem.name;
        if (mItem.downstat == 3) {
            new JRadioDB(mContext).deleteDownload(mItem.id);
            JRServiceCtrl.clearNotify(mContext, JRServiceCtrl.NotifyID.DOWNLOAD);
        } else {
            if (mItem.downstat == 4) {
                title = "下载失败";
                msg = "请重试";
            } else if (mItem.downstat == 2) {
                title = "下载暂停";
            } else if (mItem.downstat == 3) {
                title = "下载已取消";
            } else if (mItem.progress == 0) {
                title = "开始下载";
            } else if (mItem.progress > 99) {
                title = "下载完成";
                msg += " 100%";
            } else {
                title = "下载中";
                msg = mItem.name + "：" + mItem.progress + "%";
            }

            JRServiceCtrl.notify(mContext, JRServiceCtrl.NotifyID.DOWNLOAD, title, msg, mItem.progress, null);
            Intent intent = new Intent(BROAD_ACTION);
            intent.putExtra(BROAD_KEY_ID, mItem.id);
            intent.putExtra(BROAD_KEY_URL, mItem.url_media);
            intent.putExtra(BROAD_KEY_LOCAL, mItem.path_local);
            intent.putExtra(BROAD_KEY_STAT, mItem.downstat);
            intent.putExtra(BROAD_KEY_STEP, mItem.progress);
            KLocalBroadcast.sendBroadcast(intent);
        }
    }
}
