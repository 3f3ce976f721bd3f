/*
 * Holds a singleton snapshot of external storage state and standard directory paths. The private
 * constructor probes the mount state, a fixed external SD card directory and the public picture,
 * music and movie directories. Every static getter goes through getInstance, so all values reflect
 * the state at the first call and are not refreshed later. Media paths end with "/". They are ""
 * when the lookup throws, and stay null when neither storage is writable.
 */
package com.teltezo.comm.util;

import android.os.Environment;

import java.io.File;

/**
 * 外部存储管理组件，连接外部存储器(SDCARD)与应用程序之间的桥梁。
 */
public class KStorage {
    /**
     * Built on the first getter call and reused afterwards.
     */
    private static KStorage _instance = null;

    private boolean mExternalStorageAvailable = false;
    private boolean mExternalStorageWriteable = false;
    private boolean mExtSdCardAvailable = false;
    private boolean mExtSdCardWriteable = false;
    private String mSdCard = null;
    private String mExtSdCard = null;
    private String mSdCardData = null;
    private String mPictures = null;
    private String mMusics = null;
    private String mMovies = null;

    // 类初始化
    private KStorage() {
        String state = Environment.getExternalStorageState();

        // MOUNTED means readable and writable, MOUNTED_READ_ONLY readable only, and any other
        // state neither.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = false;
            mExternalStorageWriteable = false;
        }

        // 内置SDCard的Android/data目录
        mSdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Ends with "/", which callers such as KLazyImageLoader rely on when appending the package
        // name.
        mSdCardData = mSdCard+"/Android/data/";

        // 外置SDCard
        File extSdCard = new File("/storage/extSdCard/");
        // The external card counts as present when that directory exists; its writability is
        // copied from internal storage, not tested separately.
        if (!extSdCard.exists() || !extSdCard.isDirectory()) {
            mExtSdCardAvailable = false;
            mExtSdCardWriteable = false;
        } else {
            mExtSdCardAvailable = true;
            mExtSdCardWriteable = mExternalStorageWriteable;
        }

        // Media paths are resolved only when some storage is writable; otherwise they stay null.
        if (mExternalStorageWriteable || mExtSdCardWriteable) {
            // 图片路径
            try {
                mPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath()+"/";
            }catch(Exception e) {
                // A failed lookup leaves an empty string, so callers can tell a failure ("") from
                // storage that was never writable (null).
                mPictures = "";
            }

            // 音乐路径
            try {
                mMusics = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath()+"/";
            }catch(Exception e) {
                mMusics = "";
            }
            
            // 视频路径
            try {
                mMovies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath()+"/";
            }catch(Exception e) {
                mMovies = "";
            }
        }
    }

    private static KStorage getInstance() {
        return (null == _instance) ? (_instance = new KStorage()) : _instance;
    }

    /**
     * 获取内置SD卡状态
     * @return      true表示可读
     */
    public static boolean isExternalStorageAvailable() {
        return getInstance().mExternalStorageAvailable;
    }

    /**
     * 获取内置SD卡状态
     * @return      true表示可写
     */
    public static boolean isExternalStorageWriteable() {
        // KLazyImageLoader uses this to choose between disk-cached and direct network loading.
        return getInstance().mExternalStorageWriteable;
    }

    /**
     * 获取外置SD卡状态
     * @return      true表示可读
     */
    public static boolean isExtSdCardAvailable() {
        return getInstance().mExtSdCardAvailable;
    }

    /**
     * 获取外置SD卡状态
     * @return      true表示可写
     */
    public static boolean isExtSdCardWriteable() {
        return getInstance().mExtSdCardWriteable;
    }

    /**
     * 获取内置SD卡根目录路径
     * @return      路径值
     */
    public static String getSdCardPath() {
        return getInstance().mSdCard;
    }

    /**
     * 获取外置SD卡根目录路径
     * @return      路径值
     */
    public static String getExtSdCardPath() {
        return getInstance().mExtSdCard;
    }

    /**
     * 获取图片目录路径
     * @return      路径值
     */
    public static String getPicturePath() {
        return getInstance().mPictures;
    }

    /**
     * 获取音乐目录路经
     * @return      路径值
     */
    public static String getMusicPath() {
        return getInstance().mMusics;
    }

    /**
     * 获取视频目录路径
     * @return      路径值
     */
    public static String getMoviePath() {
        return getInstance().mMovies;
    }

    /**
     * 获取Android程序内置数据目录路径
     * @return      内置SD卡下Android/data/目录的路径值
     */
    public static String getAndroidDataPath() {
        return getInstance().mSdCardData;
    }
}
