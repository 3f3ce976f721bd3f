/*
 * Static helpers that convert between date text, yyyymmdd integers, Unix seconds and display
 * strings, parse numbers leniently, build MD5 hex digests, resolve URLs, walk HLS playlists, and
 * fire Android intents for shortcuts, dialing and SMS. No instance state is kept. The HLS path
 * runs getLowestHLS into the recursive parseHLS, which uses KNetUtil.tweakURL, KHttpReq.pureGet,
 * buildURL and parseInt and fills one map shared across the recursion. The parsing helpers catch
 * exceptions and return 0, a default or an empty string, so callers cannot tell bad input from a
 * real zero or blank.
 */
package com.teltezo.comm.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;

import java.net.URL;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 各种工具函数的总汇
 *
 */
public class KUtil {
    /**
     * Indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so
     * slot 0 is never read.
     */
    public static final String[] WEEKYDAYS = new String[]{"", "日", "一", "二", "三", "四", "五", "六"};

    /**
     * 日期数字按格式输出： [20120219] -> [2012年2月19日  星期日]
     * @param ymd
     * @param showWeekday
     * @return
     */
    public static String date2TextView(int ymd, boolean showWeekday){
        StringBuilder sb = new StringBuilder();
        // Splits the packed number by division: 20120219 gives year 2012, (20120219 % 10000) / 100
        // = 2 and 20120219 % 100 = 19; the parts are not range-checked, so 20121345 prints month
        // 13 and day 45.
        int year = ymd / 10000;
        int month = (ymd % 10000) / 100;
        int day = ymd % 100;
        sb.append(year).append("年").append(month).append("月").append(day).append("日");
        if (showWeekday){
            Calendar cal = Calendar.getInstance();
            // Calendar months are zero-based, hence month - 1; an out-of-range day rolls leniently
            // into the next month before the weekday is read.
            cal.set(year, month - 1, day);
            sb.append("  星期").append(WEEKYDAYS[cal.get(Calendar.DAY_OF_WEEK)]);
        }
        return sb.toString();
    }

    /**
     * 把格式化好的数据时间串变成unix时间戳，
     * 例如： '2012-02-19 16:32:32' -> 1329640352
     * @param str
     * @return
     */
    public static int toUnixTime(String str){
        int x = 0;
        try{
            // Any parse failure is logged and leaves x at 0; the seconds value is truncated to
            // int.
            Date dt = KConst.FMT_DATETIME.parse(str);
            x = (int)(dt.getTime() / 1000);
        }catch (Exception ex){
            ULogger.e(ex);
        }
        return x;
    }

    /**
     * unxi时间戳转换为日期串，如：
     * 1329640352 -> '2012-02-19 16:32:32'
     * @param x
     * @return
     */
    public static String formatUnxiTime(int x){
        // The multiplication is done in long because 1329640352 * 1000 is far beyond the int
        // range; KConst.FMT_DATETIME is the same formatter toUnixTime parses with.
        return KConst.FMT_DATETIME.format(new Date(1000L * x));
    }

    /**
     * 把字符串转换为int， 0 失败，否则真值
     * @param str
     * @return
     */
    public static int parseInt(String str){
        int x = 0;
        try{
            // trim() tolerates surrounding whitespace; null input throws inside the try and, like
            // "12a" or a value past the int range, yields 0.
            x = Integer.parseInt(str.trim());
        }catch (Exception ex){
        }
        return x;
    }

    /**
     * 整数字符串->整数，解析失败则用deftv
     *
     * @param str
     * @param deftv
     * @return
     */
    public static int parseInt(String str, int deftv) {
        // Same as parseInt(String) but the caller chooses the failure value, e.g. parseInt("x",
        // -1) returns -1 so a real 0 stays distinguishable.
        int x = deftv;
        try {
            x = Integer.parseInt(str.trim());
        } catch (Exception ex) {
        }
        return x;
    }

    /**
     * 把30018601184这样的字串转化为long类型
     * @param str
     * @return
     */
    public static long parseLong(String str){
        long x = 0;
        try{
            // Accepts values beyond the int range such as 30018601184; null, blank or non-numeric
            // input returns 0.
            x = Long.parseLong(str.trim());
        }catch (Exception ex){
        }
        return x;
    }

    /**
     * 判断是不是空字符串
     * @param str
     * @return
     */
    public static boolean isEmptyString(String str){
        // Whitespace-only strings such as "  " also count as empty.
        return str == null || str.length() == 0 || str.trim().length() == 0;
    }

    /**
     * 整理一个字串，NULL/先后空格会清除
     * @param str
     * @return
     */
    public static String tweakString(String str){
        // Never returns null, so the result can be split or compared directly.
        return (str == null || str.length() == 0) ? "" : str.trim();
    }

    /**
     * 把“2:04”这样的时长格式，转换成一个可比较的值，例如
     * 26:59 -> 2659
     * @param hhmm
     * @return
     */
    public static int parsePlayTime(String hhmm){
        int x = 0;
        try{
            String[] tmp = hhmm.split("\\:");
            // "2:04" gives 2 * 100 + 4 = 204 and "26:59" gives 2659; a string without ':' fails on
            // tmp[1] and returns 0, and a non-numeric part counts as 0. The ordering only holds
            // while the second part stays below 100.
            x = parseInt(tmp[0]) * 100 + parseInt(tmp[1]);
        }catch(Exception ex){
            ULogger.e(ex);
        }
        return x;
    }

    /**
     * 把日期格式化字符串转换成 y*10000+m*100+d，例如 "2012-02-26" -->> 20120226
     * @param ymd
     * @return
     */
    public static int parseYMD(String ymd){
        int x = 0;
        try{
            // The limit of 3 keeps everything after the second '-' in the day part: "2012-02-26"
            // gives 2012 * 10000 + 2 * 100 + 26 = 20120226, while "2012-02-26 10:00" has a
            // non-numeric day part and gives 20120200.
            String[] dates = ymd.split("\\-", 3);
            x = parseInt(dates[0]) * 10000 + parseInt(dates[1]) * 100 + parseInt(dates[2]);
        }catch(Exception ex){
            ULogger.e(ex);
        }
        return x;
    }

    /**
     * 把“张三|32434”和“张三|255679xxx”，都可以转换成 <张三，http://...>
     * 如果weibo格式不对，返回<"", "">
     * @param instr
     * @param sina 新浪 true， 腾讯 false
     * @return
     */
    public static Pair<String, String> parseWeibo(String instr, boolean sina){
        // String.split drops trailing empty pieces, so "name|" yields one piece and the empty
        // pair, as does "a|b|c" with three; null input becomes "" through tweakString.
        String[] tmp = tweakString(instr).split("\\|");
        return tmp.length == 2 ?
                new Pair<String, String>(tmp[0], (sina ? "http://www.weibo.com/" : "http://t.qq.com/") + tmp[1]) :
                new Pair<String, String>("", "");
    }

    public static String byte2hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        String stmp;
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF turns the signed byte into 0 to 255 and single digits are
            // left-padded, so every byte is exactly two characters: -1 becomes "ff", 10 becomes
            // "0a".
            stmp = Integer.toHexString(b[n] & 0XFF);
            if (stmp.length() == 1)
                sb.append("0");
            sb.append(stmp);
        }
        return sb.toString();
    }

    public static String md5(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes the same only
            // under the same default; a null str throws here and the method returns "".
            md.update(str.getBytes());
            return byte2hex(md.digest()).toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            ULogger.e(e);
        }
        return "";
    }

    public static String md5(byte[] buffer) {
        MessageDigest md = null;
        try {
            // Produces 32 lowercase hex characters, two for each of the 16 digest bytes; any
            // failure is logged and "" is returned.
            md = MessageDigest.getInstance("MD5");
            md.update(buffer);
            return byte2hex(md.digest()).toLowerCase(Locale.ENGLISH);
        } catch (Exception e) {
            ULogger.e(e);
        }
        return "";
    }

    public static String md5file(String path) {
        return "";

    }

    /**
     * 格式化时间串
     * @param cal
     * @return 2011-04-21 17:31:19
     */
    public static String formatDateTime(Calendar cal){
        // Calendar.MONTH is zero-based, hence + 1; Locale.ENGLISH keeps the digits ASCII whatever
        // the device locale.
        return String.format(Locale.ENGLISH,
                "%04d-%02d-%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND)
            );
    }

    /**
     * 基于base创建一个新的URL，
     * 例如base = http://www.base.example/indx.htm
     *     subURL = preload/test.jpg
     *     结果 = http://www.base.example/preload/test.jpg   <br>
     * 产生异常，返回空串
     */
    public static String buildURL(String base, String subURL){
        String str = "";
        try{
            str = new URL(new URL(base), subURL).toString();
        }catch(Exception ex){
        }
        return str;
    }

    /**
     * 解析一个virtual m3u8文件，得到composite列表中的带宽最小的真实url
     * @param vurl
     * @param proxy
     * @return
     */
    public static String getLowestHLS(String vurl, String proxy){
        Map<String, Integer> hlsMap = new HashMap<String, Integer>();
        // Fills the map with every playlist reached: variant streams carry their advertised
        // bandwidth, master or unreadable playlists carry -1, and a top-level media playlist
        // carries 0.
        KUtil.parseHLS(hlsMap, vurl, 0, proxy);
        // Only bandwidths strictly between 0 and this ceiling compete; with {master:-1, a:800000,
        // b:400000} the loop returns b. If nothing qualifies the original vurl comes back
        // unchanged, and on equal bandwidth the first one met in HashMap order wins.
        int minBW = 10240000; //自定义一个最大定额
        for(String url : hlsMap.keySet()){
            if (hlsMap.get(url) > 0 && hlsMap.get(url) < minBW){
                minBW = hlsMap.get(url);
                vurl = url;
            }
        }

        return vurl;
    }

    /**
     * 解析HLS的音视频地址们。真M3U8单个播放地址记录上级给出的码率（顶层为0），列表地址记为 -1
     */
    public static void parseHLS(Map<String, Integer> hlsMap, String url, int bw, String proxy){
        // URLs already in the map are not fetched again; the entry for this URL is written only
        // after its children are processed.
        if (!hlsMap.containsKey(url)){
            String url2 = KNetUtil.tweakURL(url, proxy);
            String content = KHttpReq.pureGet(url2);
            String[] xx = content.split("\n");
            // A reply with fewer than two lines cannot hold a tag plus a URI, so it is recorded as
            // -1 and ignored by getLowestHLS.
            if (xx == null || xx.length < 2){
                hlsMap.put(url, -1);
                return;
            }else{
                //要真正解析url了
                boolean realm3u = true;
                // Stops one short of the end because each variant URI is read from the line after
                // its #EXT-X-STREAM-INF tag.
                for(int i = 0; i < xx.length - 1; i++){
                    // Uppercasing only affects tag matching; the URI on the next line is taken
                    // from xx in its original case.
                    String line = xx[i].toUpperCase(Locale.ENGLISH).trim();
                    if (line.startsWith("#EXT-X-STREAM-INF")) {
                        realm3u = false; //说明不是一个真实的m3u8
                        int k = line.indexOf("BANDWIDTH=");
                        int bw2 = 0;
                        if (-1 != k){
                            // Skips the 10 characters of "BANDWIDTH=" and cuts at the next comma:
                            // "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=400000,RESOLUTION=640X360"
                            // yields 400000; a tag without BANDWIDTH leaves bw2 at 0.
                            line = line.substring(k + 10);
                            k = line.indexOf(",");
                            if (-1 != k){
                                line  = line.substring(0, k);
                            }
                            bw2 = parseInt(line.trim());
                        }
                        String subUrl = buildURL(url, xx[i+1]);
                        // A variant pointing back at the playlist itself is skipped, since its own
                        // map entry does not exist yet and it would be fetched again.
                        if (!subUrl.equals(url)){
                            parseHLS(hlsMap, KUtil.buildURL(url, xx[i + 1]), bw2, proxy);
                        }
                    }
                }

                // Any stream tag marks a master playlist, stored as -1; otherwise this is a media
                // playlist and keeps the bandwidth its parent advertised.
                if (realm3u){
                    //真实的m3u8决不会得到 -1的码率
                    hlsMap.put(url, bw);
                }else{
                    hlsMap.put(url, -1);
                    return;
                }
            }
        }
    }

    /**
     * 判断两个URL是否相等, 内网和外网IP匹配也被认为是相等的
     * @param url1
     * @param url2
     * @return
     */
    public static boolean urlEquals(String url1, String url2){
        url1 = tweakString(url1);
        url2 = tweakString(url2);
        if (url1.startsWith("http://") && url2.startsWith("http://")){
            url1 = KNetUtil.tweakURL(url1, "127.0.0.1"); //地址替换为标志位 127.0.0.1
            url2 = KNetUtil.tweakURL(url2, "127.0.0.1");
        }
        return url1.equals(url2);
    }

    /**
     * 添加程序快捷方式
     * @param context
     * @param mainCls
     * @param labelName
     * @param icoResid
     */
    public static void addShortCut(Context context, Class<?> mainCls, String labelName, int icoResid){
        // The launch intent is wrapped in EXTRA_SHORTCUT_INTENT so the shortcut opens mainCls as a
        // launcher MAIN activity; unlike dial and sendSMS, exceptions are not caught here.
        Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, labelName);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, icoResid));
        shortcutintent.putExtra("duplicate", false);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(context, mainCls);
        shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        context.sendBroadcast(shortcutintent);
    }

    /**
     * 拨打电话
     * @param context
     * @param phone
     */
    public static void dial(Context context, String phone){
        try{
            // ACTION_DIAL only opens the dialer with the number filled in, leaving the call to the
            // user; a missing handler is logged instead of thrown.
            Intent ii = new Intent(Intent.ACTION_DIAL);
            ii.setData(Uri.parse("tel:" + phone));
            context.startActivity(ii);
        }catch (Exception ex){
            ULogger.e(ex);
        }
    }

    /**
     * 发送短信
     *
     * @param context
     * @param to
     *            接收者地址，多个地址用 ; 分隔
     * @param txtMsg
     *            短信内容
     */
    public static void sendSMS(Context context, String to, String txtMsg) {
        try {
            // Recipients go into the smsto: URI as written, so ';'-separated lists pass through;
            // the SMS app opens with the body prefilled from the "sms_body" extra.
            Uri uri = Uri.parse("smsto:" + to);
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", txtMsg);
            context.startActivity(intent);
        } catch (Exception ex) {
            ULogger.e(ex);
        }
    }

    /**
     * 将整数数组ar的值使用符号token连接起来的字符形式
     *
     * @param ar
     *            列表
     * @param token
     *            分隔符
     * @return 字符形式
     */
    public static String join(int[] ar, String token) {
        StringBuilder sb = new StringBuilder();
        // The separator goes only between elements: {1, 2, 3} with "," gives "1,2,3", and an empty
        // array gives "".
        for (int i = 0; i < ar.length; i++){
            if (i > 0){
                sb.append(token);
            }
            sb.append(ar[i]);
        }
        return sb.toString();
    }
}
