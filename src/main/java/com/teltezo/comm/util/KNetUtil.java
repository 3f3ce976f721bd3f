/*
 * Network helpers for connectivity checks, URL host rewriting, byte-order conversion, and opening
 * download or web pages. Connectivity is known two ways. isConnected(Context) polls
 * ConnectivityManager directly. isConnected() reads mNetState, a cached value set by
 * registReceiver and refreshed by NetworkReceiver on each connectivity broadcast. Until
 * registReceiver(context, true) runs, mNetState stays -1 and isConnected() reports false.
 */
package com.teltezo.comm.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import com.teltezo.activity.WebViewActivity;

import java.io.File;
import java.nio.ByteOrder;

/**
 * 常用网络工具方法。
 * 
 *
 */
public class KNetUtil {
    public static final int NET_TYPE_NONE   = 0;
    public static final int NET_TYPE_MOBILE = 1;    // 移动网络
    public static final int NET_TYPE_WIFI   = 2;    // WIFI网络
    public static final int NET_TYPE_OTHER  = 3;    // 其它网络

    /**
     * A single receiver instance is kept so that registration and unregistration refer to the same
     * object.
     */
    private static NetworkReceiver mReceiver = new NetworkReceiver();
    /**
     * -1 means never measured; only mobile, wifi and other (values above 0) count as connected.
     */
    private static int mNetState = -1;

    /**
     * 根据广播接收器记录的网络状态判断是否联网。
     * @return 返回当前是否联网
     */
    public static boolean isConnected() {
        return (mNetState > 0);
    }
    
    /**
     * 判断网络处于可用状态(包括wifi，2G等)。
     * 
     * @param context 环境对象
     * @return 返回当前网络是否可用
     */
    public static boolean isConnected(Context context) {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo[] nis = connMgr.getAllNetworkInfo();

        if (nis != null) {
            for (int i=0; i<nis.length; i++) {
                // Any network in the CONNECTED state is enough, whatever its type.
                if (nis[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 获取网络类型。
     * @param context 环境对象
     * @return 网络类型值
     */
    @SuppressWarnings("deprecation")
    public static int getNetworkState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifiInfo = connectivityManager.getActiveNetworkInfo();

        // The active network is checked first; with no active network or another type, a scan of
        // all networks separates OTHER from NONE.
        if(mWifiInfo != null && mWifiInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NET_TYPE_MOBILE;
        } else if(mWifiInfo != null && mWifiInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return NET_TYPE_WIFI;
        } else {
            if (isConnected(context)) {
                return NET_TYPE_OTHER;
            } else {
                return NET_TYPE_NONE;
            }
        }
    }

    /**
     * 将URL中的主机地址替换为新的主机地址
     * @param url       指定的URL
     * @param newHost   新的主机地址
     * @return  返回替换后的URL
     */
    public static String tweakURL(String url, String newHost) {
        StringBuilder sb = new StringBuilder();
        int pos = 0;

        url = KUtil.tweakString(url);
        newHost = KUtil.tweakString(newHost);

        if (url.startsWith("http://") && newHost.length() > 0) {
            sb.append("http://").append(newHost);

            // 提取其后的路径段
            pos = url.indexOf("/", 8);
            if (pos > 0) {
                sb.append(url.substring(pos));
            }

            url = sb.toString();
        }

        return url;
    }

    /**
     * 四字节从网络字节序转为主机字节序。
     * @param val   被转换的数值
     * @return 转换后的数值
     */
    public static int ntohl(int val) {
        // On little-endian hosts bytes are reversed, e.g. 0x01020304 becomes 0x04030201;
        // big-endian hosts return the value unchanged.
        return !ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN) ? 
                Integer.reverseBytes(val) : val;
    }

    /**
     * 在WEB网站上下载文件。
     *
     * @param context 环境对象
     * @param url 下载连接
     */
    public static void download(Context context, String url) {
        // DownloadManager arrived in API level 9, so older systems hand the URL to a browser
        // instead.
        if (KConst.ANDROID_VERSION < 9) {
            // 调用系统浏览器下载
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } else {
            // 调用DownloadManager下载
            downloadEx(context, url);
        }
    }

    @SuppressLint("NewApi")
    private static void downloadEx(Context context, String url) {
        // 调用DownloadManager下载
        DownloadManager downMgr = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        // Both mobile and Wi-Fi networks may carry the download.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setTitle("\u52b2\u542c\u5347\u7ea7\u4e0b\u8f7d");
        request.setVisibleInDownloadsUi(true);

        String dir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/cache/";
        String filename = "jradio.apk";
        (new File(dir+filename)).delete();
        request.setDestinationInExternalFilesDir(context, dir, filename);

        downMgr.enqueue(request);
    }

    /**
     * 在手机浏览器/网站上打开指定的WEB网页。
     *
     * @param context 环境对象
     * @param url 网页地址
     */
    public static void browse(Context context, String url) {
        try {
            // 调用系统浏览器打开
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            // When no app handles the VIEW intent, the page opens in the in-app WebViewActivity.
            WebViewActivity.navigate(context, url);
        }
    }

    /**
     * 注册网络状态广播接收机。
     * @param context   环境对象
     * @param regist    true注册，false注销
     */
    public static void registReceiver(Context context, boolean regist) {
        try {
            if (regist) {
                // The current state is read at registration so the cached value is valid before
                // any broadcast arrives.
                mNetState = getNetworkState(context);
                // The application context is used so the registration is not tied to the calling
                // activity.
                context.getApplicationContext().registerReceiver(mReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } else {
                // Exceptions, such as unregistering a receiver that was never registered, are
                // swallowed.
                context.getApplicationContext().unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {}
    }

    /**
     * 网络状态广播接收器
     **/
    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each connectivity broadcast recomputes the cached state from the active network.
            mNetState = getNetworkState(context);
        }
    }
}
