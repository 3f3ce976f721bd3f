/*
 * Loads bitmaps into ImageViews off the UI thread through a singleton that is itself a Thread
 * running a Looper. Each setImageLazily call queues an ImageLoadTask and sends one message to that
 * looper. For each message the worker first drops the task if a newer one targets the same view.
 * It then loads from the network, from assets or from an absolute file path, optionally grays or
 * fades the bitmap, and posts it to the view's UI thread. Network images go through a disk cache
 * kept in a dated folder tree when external storage is writable. A static URL-to-file table backs
 * that cache; it is read when the thread starts, written after each successful cached load, and
 * written again when the looper quits. begin must run first; until the worker has created
 * mHandler, requests get an ID but are not queued.
 */
package com.teltezo.comm.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 图片延时加载工具类。
 */
public class KLazyImageLoader extends Thread implements Handler.Callback {

    public static final int MODE_INET = 0;      // 读网络
    public static final int MODE_ASSET = 1;     // 读asset
    public static final int MODE_SDCARD = 2;    // 读sdcard

    /**
     * Message code handled by handleMessage; msg.obj carries the ImageLoadTask.
     */
    public static final int WHAT_LOAD_IMAGE = 0x10;

    private static String mCacheDir;            // 缓存文件目录
    private static String mCacheTableFile;      // 缓存对照表文件
    /**
     * Maps the loopback-host form of an image URL to its local file; shared between the worker and
     * callers of getCachedPath and clearCache, hence the synchronized wrapper.
     */
    private static Map<String, String> mCaches = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * While null, toRemoteUrl and toLoopbackUrl both return URLs unchanged.
     */
    private static String mRemoteHost = null;   // 远端主机
    private static KLazyImageLoader _instance = null;

    /**
     * Starts at 1 so that 0 stays free to mean failure from setImageLazily.
     */
    private int mTaskIDSeed = 1;
    private Context mContext;
    private Handler mHandler = null;
    /**
     * Tasks sent to the handler but not yet handled; execTask scans it to find newer requests for
     * the same view.
     */
    private List<ImageLoadTask> mTasks;         // 正等待中的任务

    /**
     * 图片加载任务。
     */
    private static class ImageLoadTask {
        int tid;                            // 任务ID
        /**
         * Held weakly so a queued task does not keep a discarded view and its context alive.
         */
        WeakReference<ImageView> mImage;    // 展示Image的界面元素
        String url;                         // 图片URL
        int mode = MODE_INET;               // 加载方式
        boolean enforce = false;            // 是否强制加载
        boolean gray = false;               // 是否展示灰度图片
        /**
         * Applied only when strictly between 0 and 255, and only when gray is false.
         */
        int alpha = -1;                     // 设置图片透明度，0-255，-1表示不调整
    }

    /**
     * 显示图片的任务类。
     */
    private class ShowImageTask implements Runnable {
        private WeakReference<ImageView> mImage;
        private Bitmap mBitmap;
        public ShowImageTask(WeakReference<ImageView> image, Bitmap bitmap) {
            mImage = image;
            mBitmap = bitmap;
        }
        /**
         * Runs on the UI thread; a Runnable stored as the view's tag is run right after the bitmap
         * is set, as a completion hook.
         */
        public void run() {
            if (null != mImage && null != mBitmap) {
                ImageView imageView = mImage.get();
                if (null != imageView) {
                    mImage.get().setImageBitmap(mBitmap);
                    Object tag = imageView.getTag();        // 附加操作
                    if (null != tag && tag instanceof Runnable) {
                        ((Runnable) tag).run();
                    }
                }
            }
        }
    };

    /**
     * 开启图片缓载，在参数context.getPackageName()+"/cache/"子目录下自动为图片设定缓存
     * @param context           参数，不能为null
     */
    public static void begin(Context context) {
        // Only the first call creates the loader; later calls are ignored even with a different
        // context.
        if (_instance == null) {
            _instance = new KLazyImageLoader(context);
            // The data path already ends in "/", so the joined string holds "//", which the next
            // line collapses, e.g. ".../Android/data//pkg/cache/" becomes
            // ".../Android/data/pkg/cache/".
            mCacheDir = KStorage.getAndroidDataPath()+"/"+context.getPackageName()+"/cache/";
            mCacheDir = mCacheDir.replaceAll("//", "/");
            mCacheTableFile = mCacheDir+"imgcache.table";

            // mHandler is created inside run on the new thread, so it stays null for a short time
            // after start returns.
            _instance.start();
        }
    }

    /**
     * 终止图片缓存服务
     */
    public static void terminate() {
        if (null != _instance) {
            try {
                // Quitting the looper lets run continue past Looper.loop and write the cache
                // table; if mHandler is still null the resulting exception is caught and logged.
                _instance.mHandler.getLooper().quit();
            } catch (Exception e) {try{interrupted();}catch(Exception e1){;}
                ULogger.e(e);
            }
            // Clearing the singleton lets a later begin create and start a fresh loader.
            _instance = null;
        }
    }

    /**
     * 设置远端图片加载地址
     * @param host  远端主机地址
     */
    public static void setRemoteHost(String host) {
        mRemoteHost = host;
    }

    /**
     * Reads or writes the cache table as one "url=path" line per entry, and does nothing unless
     * external storage is writable.
     */
    private static void rwCaches(boolean read) {
        if (KStorage.isExternalStorageWriteable()) {
            if (read) {
                mCaches.clear();
                // A missing table yields an empty array, hence one empty line that the position
                // check below skips.
                String[] lines = (new String(KFileUtil.readFile(mCacheTableFile))).split("\n");
                for (String line : lines) {
                    int pos = line.lastIndexOf('=');
                    if (pos > 0 && pos < line.length() - 1) {
                        mCaches.put(line.substring(0, pos), line.substring(pos+1));
                    }
                }
            } else {
                StringBuilder sb = new StringBuilder();
                for (String key : mCaches.keySet()) {
                    sb.append(key).append("=").append(mCaches.get(key)).append("\n");
                }
                KFileUtil.writeFile(mCacheTableFile, sb.toString().getBytes());
            }
        }
    }

    private static String toRemoteUrl(String url) {
        return null != mRemoteHost ? KNetUtil.tweakURL(url, mRemoteHost) : url;
    }
    private static String toLoopbackUrl(String url) {
        return null != mRemoteHost ? KNetUtil.tweakURL(url, "127.0.0.1") : url;
    }
    private static void putCache(String url, String localfile) {
        // Keys are normalised here so that lookups through getCachedPath match entries stored by
        // downloads.
        mCaches.put(toLoopbackUrl(url), localfile);
    }

    /**
     * 延时加载图片，在参数context.getPackageName()+"/cache/"子目录下自动为图片设定缓存
     * @param imgView           参数，不能为null
     * @param url               参数，不能为null
     * @return                  下载任务ID号，如果为0表示错误
     */
    public static int setImageLazily(ImageView imgView, String url) {
        return setImageLazily(imgView, url, MODE_INET, false, false, -1);
    }

    /**
     * 延时加载图片，在参数context.getPackageName()+"/cache/"子目录下自动为图片设定缓存
     * @param imgView           参数，不能为null
     * @param url               参数，不能为null
     * @param mode              加载方式，MODE_INET:读网络(url指向网络)；
     *                                          MODE_ASSET:读asset(url为asset目录下的相对路径)；
     *                                          MODE_SDCARD:读sdcard(url为sdcard下的绝对路径)；
     * @param enforce           是否强制下载
     * @param gray              是否显示灰度图
     * @return                  下载任务ID号，如果为0表示错误
     */
    public static int setImageLazily(ImageView imgView, String url, int mode, boolean enforce, boolean gray) {
        return setImageLazily(imgView, url, mode, enforce, gray, -1);
    }

    /**
     * 延时加载图片，在参数context.getPackageName()+"/cache/"子目录下自动为图片设定缓存
     * @param imgView           参数，不能为null
     * @param url               参数，不能为null
     * @param mode              加载方式，MODE_INET:读网络(url指向网络)；
     *                                          MODE_ASSET:读asset(url为asset目录下的相对路径)；
     *                                          MODE_SDCARD:读sdcard(url为sdcard下的绝对路径)；
     * @param enforce           是否强制下载
     * @param gray              是否显示灰度图
     * @param alpha             透明度，范围0-255
     * @return                  下载任务ID号，如果为0表示错误
     */
    public static int setImageLazily(ImageView imgView, String url, int mode, boolean enforce, boolean gray, int alpha) {
        // Stays 0 when begin has not run or the URL is empty, which is the documented error value.
        int tid = 0;

        if (null != _instance && !KUtil.isEmptyString(url)) {
            // The task carries the loopback form; execTask and downImage turn it back into the
            // remote form only for the actual request.
            url = toLoopbackUrl(url);

            ImageLoadTask task = new ImageLoadTask();
            task.tid = _instance.mTaskIDSeed ++;
            task.mImage = new WeakReference<ImageView>(imgView);
            task.url = url;
            task.mode = mode;
            task.enforce = enforce;
            task.gray = gray;
            task.alpha = alpha;

            if (null != _instance.mHandler) {
                // The task is listed before its message is sent, so execTask can always find and
                // remove it.
                _instance.mTasks.add(task);
                _instance.mHandler.sendMessage(_instance.mHandler.obtainMessage(WHAT_LOAD_IMAGE, task));
            }

            // The ID is returned even when mHandler is still null and the task was not queued.
            tid = task.tid;
        }

        return tid;
    }

    /**
     * 获取指定图片URL的缓存文件路径
     * @param url   图片URL
     * @return      图片缓存文件路径，为空表示无缓存
     */
    public static String getCachedPath(String url) {
        // Returns null when no entry exists; the file an entry names is not checked for existence.
        return mCaches.get(toLoopbackUrl(url));
    }

    /**
     * 清理缓存
     */
    public static void clearCache() {
        // Only the in-memory map is emptied; cached files stay on disk, and the table file is
        // overwritten at the next write.
        mCaches.clear();
    }

    // 私有构造函数
    private KLazyImageLoader(Context context) {
        mContext = context;
        mTasks = Collections.synchronizedList(new ArrayList<ImageLoadTask>());
    }

    /**
     * Order matters: the table is loaded before the looper starts, Looper.loop blocks until
     * terminate quits it, and the table is saved only after that.
     */
    public void run() {
        ULogger.i("KLazyImageLoader running ...");
        rwCaches(true);     // 读入缓存表

        Looper.prepare();
        // The handler binds to this thread's looper and routes messages to handleMessage below.
        mHandler = new Handler(this);
        Looper.loop();

        rwCaches(false);    // 写入缓存表
        ULogger.i("JRLazyImageLoader terminated.");
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_LOAD_IMAGE:
                execTask((ImageLoadTask)msg.obj);
                break;
        }

        // Returning false lets the Handler also run its own handleMessage, which does nothing
        // here.
        return false;
    }

    protected void execTask(ImageLoadTask task) {
        Bitmap bitmap = null;

        // 同一ImageView还有后续任务时，跳过本次加载
        synchronized (mTasks) {
            // The current task is removed before the scan; if any still-queued task targets the
            // same view, this one is dropped, e.g. three quick requests for one view load only the
            // third.
            mTasks.remove(task);
            for (int i=0; i<mTasks.size(); i++) {
                if (mTasks.get(i).mImage.get() == task.mImage.get()) {
                    return;
                }
            }
        }

        // 装载图片
        try {
            if (task.mode == MODE_INET) {
                // Without writable storage the bitmap is decoded straight from the HTTP stream and
                // nothing is cached.
                if (!KStorage.isExternalStorageWriteable()) {
                    KHttpReq.HttpRsp rsp = new KHttpReq().download(task.url);
                    if (rsp.code == 200) {
                        InputStream ins = rsp.conn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(ins);
                        ins.close();
                    }
                } else {
                    String url = toLoopbackUrl(task.url);
                    String localfile = downImage(url, null, task.enforce);
                    if (localfile != null) {
                        // The table is saved after every successful load so the cache survives the
                        // process ending without terminate.
                        rwCaches(false);    // 写入缓存表
                        bitmap = KMediaUtil.decodeImageFile(localfile);
                    }
                }
            } else if(task.mode == MODE_ASSET) {
                InputStream ins = mContext.getAssets().open(task.url);
                bitmap = KMediaUtil.decodeImageStream(ins);
                ins.close();
            } else if(task.mode == MODE_SDCARD) {
                // In this mode url is an absolute file path, not a URL.
                bitmap = KMediaUtil.decodeImageFile(task.url);
            }
        } catch (Exception e) {
            ULogger.e(e);
        }

        // 在UI线程中为ImageView更新图片
        if (null != bitmap && null != task.mImage) {
            // Gray takes precedence; an alpha value is ignored for gray tasks.
            if (task.gray) {
                bitmap = KMediaUtil.toGrayscale(bitmap);
            } else if (task.alpha > 0 && task.alpha < 255) {
                bitmap = KMediaUtil.resetAlpha(bitmap, task.alpha);
            }
            ImageView imageView = task.mImage.get();
            if (null != imageView) {
                // Activity contexts use runOnUiThread; other contexts fall back to posting to the
                // view's own message queue.
                if (imageView.getContext() instanceof Activity) {
                    ((Activity)imageView.getContext()).runOnUiThread(new ShowImageTask(task.mImage, bitmap));
                } else {
                    imageView.post(new ShowImageTask(task.mImage, bitmap));
                }
            }
        }
    }

    /**
     * 下载图片（同步操作，调用后等待）
     * 
     * @param url           下载地址
     * @param localfile     本地文件(为空表示自动确定)
     * @param enforce       是否强制下载(忽略缓存)
     * @return              下载成功返回文件路径, 否则返回null
     */
    public static String downImage(String url, String localfile, boolean enforce) {
        String path;

        // Without enforce, an existing explicit localfile is reused and recorded, then a cached
        // path is used only if its file still exists.
        if (!enforce) {
            if (!KUtil.isEmptyString(localfile) && (new File(localfile).exists())) {
                putCache(url, localfile);
                return localfile;
            }
            path = (String) mCaches.get(url);
            if (!KUtil.isEmptyString(path) && (new File(path).exists())) {
                return path;
            }
        }

        // 调用对象下载图片
        boolean ret = false;
        Calendar calendar = Calendar.getInstance();

        if (KUtil.isEmptyString(localfile)) {
            StringBuilder sb = new StringBuilder();

            // 自动创建目录(按日期)
            sb.append(mCacheDir);
            // Calendar months are zero-based, hence the +1; files are grouped into year/month
            // subfolders of the cache directory.
            String subdir = String.format(Locale.ENGLISH, "%04d/%02d/", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1);
            sb.append(subdir);
            File dir = new File(sb.toString());
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 确定文件路径
            sb.append(calendar.getTimeInMillis());
            // The file is named after the current time in milliseconds plus the URL text from its
            // last dot, e.g. ".../pic.jpg" gives "<millis>.jpg".
            int pos = url.lastIndexOf(".");
            if (-1 != pos) {
                sb.append(url.substring(pos));
            }

            localfile = sb.toString();
        }

        // The request goes to the remote host, while the cache entry is keyed by the loopback form
        // of the same URL.
        if (new KHttpReq().download(toRemoteUrl(url), localfile)) {
            putCache(url, localfile);
            ret = true;
        }

        path = ret ? localfile : null;
        return path;
    }
}
