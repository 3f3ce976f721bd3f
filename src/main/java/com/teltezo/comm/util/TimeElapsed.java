/*
 * Measures wall-clock milliseconds between successive step calls; the first call measures from
 * construction, and each call resets the start.
 */
package com.teltezo.comm.util;

/**
 * 分段时间记录工具, 第一次调用step得到相对实例化时的累计毫秒数,
 * 再次调用得到两次之间的耗时。
 */
public class TimeElapsed {

    long last = System.currentTimeMillis();

    /**
     * 取得相对上次调用（首次为实例化时间）到当前的耗时毫秒数
     *
     * @return 耗时毫秒数
     */
    public long step() {
        long now = System.currentTimeMillis();
        long elapsed = now - last;
        last = now;
        return elapsed;
    }
}
