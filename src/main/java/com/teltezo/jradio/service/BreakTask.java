/*
 * Uploads one news tip (topic, text and an optional media file) to the portal and reports its
 * progress through notifications and local broadcasts. execute is the only entry point and runs
 * synchronously. prepare asks the portal for a remote file id and path. uploadBlock then sends the
 * file in BLOCK_SIZE pieces while mOffset and mStepSeq advance, and onFinishUpload posts the tip
 * record that points at the uploaded file. execute sets the shared JRadioCenter flag mIsBreaking
 * to true at its start and to false at its end, fills the shared breaking item with this tip's
 * fields, and has cleanup delete any temporary rotated photo copy.
 */
package com.teltezo.jradio.service;

import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.portal.ReqRsp;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KMediaUtil;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.JRLocation;
import com.teltezo.jradio.model.JRPortalRsp;
import com.teltezo.jradio.model.JRPortalServer;
import com.teltezo.jradio.model.JRPortalUserBreak;
import com.teltezo.jradio.model.JRadioCenter;

import java.io.File;
import java.io.RandomAccessFile;

public class BreakTask {
    /**
     * Bytes per upload block (102400). mBuffer is sized from it once in the constructor, while
     * prepare divides by it for step_total, so the two only agree if it does not change in
     * between.
     */
    public static int BLOCK_SIZE = 100 * 1024;

    /**
     * Progress sentinels outside 0..100. FAIL shows a failure notification; CANCEL only clears the
     * notification and sends no status broadcast.
     */
    public static int PROGRESS_FAIL = -100;
    public static int PROGRESS_CANCEL = -101;

    /**
     * Maps a progress value to a notification: 0 gets the start title, 100 the success title and
     * PROGRESS_FAIL the failure title. Values 1..99 get an in-progress title plus a percent
     * message such as "上传进度: 40%". Any other negative value gets an empty title and message.
     */
    public static void publishProgress(Context ctx, int progress) {
        String title = "";
        String msg = "";
        if (progress == PROGRESS_CANCEL) {
            JRServiceCtrl.clearNotify(ctx, JRServiceCtrl.NotifyID.BREAKNEWS);
        } else {
            if (progress == 0) {
                title = "开始努力上传爆料";
            } else if (progress == PROGRESS_FAIL) {
                title = "上传爆料失败";
            } else if (progress == 100) {
                title = "上传爆料成功";
            } else if (progress > 0) {
                title = "正在努力上传爆料";
                msg = "上传进度: " + progress + "%";
            }
            ULogger.d("breaknews progress: title="+ title + ", progress=" + progress);

            // notify has already broadcast its request. The copy keeps the same id, title, message
            // and progress extras and is resent under the status action, so listeners on
            // jradio.action.brk.status read the same values.
            Intent intent = new Intent(JRServiceCtrl.notify(ctx, JRServiceCtrl.NotifyID.BREAKNEWS, title, msg, progress, null));
            intent.setAction("jradio.action.brk.status");
            KLocalBroadcast.sendBroadcast(intent);
        }
    }

    private Context mContext;

    /**
     * Tip fields from the constructor; prepare may reset media_type to 0 when the local file is
     * missing.
     */
    private BreakItem mItem;
    private String mRemotePath;
    /**
     * File actually read by uploadBlock: media_url, or the temporary copy of a rotated photo.
     */
    private String mLocalPath;
    /**
     * Set only when prepare makes a rotated copy; cleanup deletes it.
     */
    private String mTempFile;
    /**
     * Remote id and path returned by the upload-file command. Both go in every block header, and
     * the path also goes in the final record.
     */
    private int mRemoteID;
    private long mFileSize;
    /**
     * Next byte to read. It advances by the bytes read per block, so it ends equal to mFileSize
     * after the last block.
     */
    private long mOffset;
    /**
     * Zero-based block number sent as step_seq, next to the rounded-up block count.
     */
    private int	mStepSeq;
    private int	mStepTotal;
    private int mProgress;

    private byte[] mBuffer;

    private KHttpReq mHttp;
    private String mUrl;

    public BreakTask(Context ctx, int topicid, String content, int mediatype, String mediapath) {
        mContext = ctx.getApplicationContext();

        mItem = new BreakItem();
        mItem.topic = topicid;
        mItem.content = content;
        mItem.media_type = mediatype;
        mItem.media_url = mediapath;

        // The portal URL is passed once through KNetUtil.tweakURL with JRPortalServer.HOST_PORTAL,
        // and every block goes to the result.
        mUrl = KNetUtil.tweakURL(
                "http://127.0.0.1/tvportal/portal.php?m=breaknews&f=upload"
                , JRPortalServer.HOST_PORTAL);

        mHttp = new KHttpReq();
        // Allocated once and reused for every block; uploadBlock sends only the bytes it actually
        // read.
        mBuffer = new byte[BLOCK_SIZE];
    }

    public void execute() {
        ULogger.d("BreakTask.execute");

        long elapsed = System.currentTimeMillis();

        mProgress = 0;
        publishProgress(mContext, mProgress); //开始爆料

        // Set before prepare so that JRServiceCtrl.breaknews refuses a second tip while this one
        // runs.
        JRadioCenter.instance().mIsBreaking.set(true);

        // The shared breaking item is filled in place, so code reading JRadioCenter sees the tip
        // being uploaded.
        BreakItem item = JRadioCenter.instance().getBreakingItem();
        item.topic = mItem.topic;
        item.content = mItem.content;
        item.media_type = mItem.media_type;
        item.media_url = mItem.media_url;

        if (prepare()) {
            try {
                // mProgress is 0 here, as prepare set it.
                publishProgress(mContext, mProgress);
                // media_type 0: no media
                if (mFileSize > 0 && mItem.media_type != 0) {
                    // A text-only tip, or an empty file, skips the block loop and goes straight to
                    // the final record.
                    mOffset = 0;
                    // The loop stops when every byte is sent or a block returns false. A false
                    // block only ends the loop; the result still comes from onFinishUpload.
                    while((mOffset < mFileSize) && uploadBlock()) {
                        // Percent of bytes sent. The mask keeps the low 8 bits, which leaves
                        // 0..100 unchanged. With 250000 bytes and 102400-byte blocks, the three
                        // steps give 40, 81 and 100.
                        int p = (int)(mOffset * 100 / mFileSize & 0x000000ff);
                        // Only increases are published, so each new percent produces at most one
                        // notification.
                        if(p > mProgress) {
                            mProgress = p;
                            publishProgress(mContext, mProgress);
                        }
                    }
                }

                // The final record is sent even when there is no media, and its result alone
                // decides success or failure.
                mProgress = onFinishUpload() ? 100 : PROGRESS_FAIL;
            } catch (Exception e) {
                ULogger.e(e);
                mProgress = PROGRESS_FAIL;
            }
        }

        // Publishes the final state: 100, or PROGRESS_FAIL from either the upload or a failed
        // prepare.
        publishProgress(mContext, mProgress);

        elapsed = System.currentTimeMillis() - elapsed;
        ULogger.d("BreakTask.execute: filesize=" + mFileSize + ", elapsed=" + elapsed);
        cleanup();

        JRadioCenter.instance().mIsBreaking.set(false);
    }

    /**
     * Asks the portal for a remote slot, then picks the local file to send and computes its size
     * and block count. Returns false and sets PROGRESS_FAIL when the portal reports an error.
     */
    private boolean prepare() {
        ULogger.d("BreakTask.prepare");

        boolean ok = false;
        mProgress = 0;

        JRPortalRsp rsp = JRPortalUserBreak.cmd_upfile(mItem.media_type, mItem.media_url);
        if (rsp.error == 0) {
            mLocalPath = mItem.media_url;

            // On success the response data is a (remote id, remote path) pair.
            @SuppressWarnings("unchecked")
            Pair<Integer, String> fp = (Pair<Integer, String>) rsp.getData();
            mRemoteID = fp.first;
            mRemotePath = fp.second;

            // A missing or empty path turns the tip into text-only, which skips the block loop in
            // execute.
            if (KUtil.isEmptyString(mLocalPath) || !new File(mLocalPath).exists()) {
                mItem.media_type = 0;
            }

            // 图片手机旋支持 (media_type 3: photo)
            if (mItem.media_type == 3) {
                int degree = KMediaUtil.getPhotoAngle(mLocalPath);
                if (degree != 0) {
                    // 图片有旋转角度，需要先rotate再上传
                    mTempFile = KConst.CACHE_DIR + System.currentTimeMillis() + ".jpg";
                    KMediaUtil.copyImageFile(mLocalPath, mTempFile);
                    mLocalPath = mTempFile;
                }
            }

            File file = new File(mLocalPath);
            // File.length returns 0 for a missing file, so a text-only tip gets mFileSize 0.
            mFileSize = file.length();
            // Block count rounded up: 250000 bytes gives 2 full blocks plus a remainder of 45200,
            // so 3; 204800 gives exactly 2; an empty file gives 0. The mask clears the sign bit
            // after the cast.
            mStepTotal = (int)(mFileSize / BLOCK_SIZE) & 0x7fffffff;
            if (mFileSize % BLOCK_SIZE != 0) {
                mStepTotal++;
            }
            mStepSeq = 0;
            ok = true;
        } else {
            mProgress = PROGRESS_FAIL;
        }

        return ok;
    }

    /**
     * Posts the tip record as a "set" request. It holds a news node with id 0, the current time in
     * seconds, category 0, state 1 and the topic, and that node has title, place, medias and
     * content children in that order. Returns true only when the portal error is 0.
     */
    private boolean onFinishUpload() {
        ULogger.d("BreakTask.onFilishUpload");

        ReqRsp req = new ReqRsp();
        req.cmd = "set";
        req.data = new ReqRsp.QNode("req-data");
        ReqRsp.QNode qnode = new ReqRsp.QNode("news");
        qnode.attr.putInt("id", 0);
        qnode.attr.putLong("occurtime", System.currentTimeMillis() / 1000);
        qnode.attr.putInt("category", 0);
        qnode.attr.putInt("state", 1);
        qnode.attr.putInt("topic", mItem.topic);

        // The title is sent as an empty node.
        qnode.children.add(new ReqRsp.QNode("title"));

        JRLocation loc = JRadioCenter.instance().getLocation();
        ReqRsp.QNode place = new ReqRsp.QNode("place");
        place.value = loc.addr;
        // GPS goes as "latitude;longitude", with the address as the place text.
        place.attr.putString("gps", loc.latitude + ";" + loc.longitude);
        qnode.children.add(place);

        ReqRsp.QNode medias = new ReqRsp.QNode("medias");
        ReqRsp.QNode media = new ReqRsp.QNode("media");
        // A media node is always sent. Only when the tip has media does it carry id 1, the type
        // and the remote path from prepare.
        if (mItem.media_type > 0) {
            media.attr.putInt("id", 1);
            media.attr.putInt("type", mItem.media_type);
            media.attr.putString("file", mRemotePath);
        }
        medias.children.add(media);
        qnode.children.add(medias);

        ReqRsp.QNode content = new ReqRsp.QNode("content");
        content.value = mItem.content;
        qnode.children.add(content);

        req.data.children.add(qnode);
        JRPortalRsp rsp = new JRPortalRsp(JRPortalUserBreak.request(req));

        return rsp.error != 0 ? false : true;
    }

    /**
     * Deletes only the rotated copy; the user's original file is left alone.
     */
    private void cleanup() {
        if (mTempFile != null && mTempFile.length() > 0) {
            new File(mTempFile).delete();
        }
    }

    /**
     * Reads the block at mOffset, sends it with a one-line header, then advances mOffset by the
     * bytes read. Returns true when the response text is longer than 4 characters, which the loop
     * treats as success.
     */
    private boolean uploadBlock() throws Exception {
        ULogger.d("BreakTask.uploadBlock");
        long elapsed = System.currentTimeMillis();

        // The file is reopened for each block and closed right after the read, so no handle is
        // held during the network call.
        RandomAccessFile f = new RandomAccessFile(mLocalPath, "r");
        f.seek(mOffset);
        int read = f.read(mBuffer);
        f.close();

        // Header fields are separated by semicolons and end with CRLF, and md5 is sent empty. For
        // the 250000-byte example the last header has step_seq=2 and size_block=45200.
        StringBuilder header = new StringBuilder();
        header.append("id=").append(mRemoteID);
        header.append(";file=").append(mRemotePath);
        header.append(";size_file=").append(mFileSize);
        header.append(";step_total=").append(mStepTotal);
        header.append(";md5=");
        // Post-increment, so the first block is sent as 0.
        header.append(";step_seq=").append(mStepSeq++);
        header.append(";size_block=").append(read);
        header.append("\r\n");
        ULogger.d("BreakTask.uploadBlock: req=" + header.toString());

        String rsp = mHttp.upload(mUrl, header.toString().getBytes(), mBuffer, read);

        elapsed = System.currentTimeMillis() - elapsed;
        ULogger.d("BreakTask.uploadBlock: rsp=" + rsp + ", elapsed=" + elapsed + ", speed=" + read / elapsed);

        mOffset += read;
        return rsp.length() > 4;
    }
}
