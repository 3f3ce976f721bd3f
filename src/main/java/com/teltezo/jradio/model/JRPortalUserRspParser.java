/*
 * Turns the portal server's XML replies to user requests into JRPortalRsp objects. parse checks
 * the HTTP result and walks the body with an Android pull parser. It reads cmd and error from the
 * response element, and on success hands the same parser, still positioned on the rsp-data start
 * tag, to one private helper chosen by cmd; that helper's return value becomes rsp.data. Each
 * helper advances that shared parser until a closing tag it recognises and fills its own result
 * objects. Each helper swallows its own exceptions, so a partial result is still returned.
 * parseError supplies fallback text for error codes the server sends without a message.
 */
package com.teltezo.jradio.model;

import android.util.Pair;
import android.util.Xml;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.net.KHttpReq;
import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.entry.RspQueryList;
import com.teltezo.jradio.entry.RspUserProfile;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.entry.TvProgram;
import com.teltezo.jradio.entry.UserMsg;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 用户相关HTTP请求的响应解析工具类，将服务器返回的数据解析为{@link JRPortalRsp}对象
 */
public class JRPortalUserRspParser {
    /**
     * Maps a server error code to a user-facing message. Codes 1 through 9 have text. Code 0 and
     * every other value give an empty string, which parse takes as the signal to build a generic
     * message that contains the code.
     */
    public static String parseError(int error) {
        String errmsg = "";
        switch(error) {
            case 0:
                errmsg = "";
                break;
            case 1:
                errmsg = "用户未登录，您需要登录才能进行此操作";
                break;
            case 2:
                errmsg = "用户不存在";
                break;
            case 3:
                errmsg = "用户名重复";
                break;
            case 4:
                errmsg = "密码错误";
                break;
            case 5:
                errmsg = "认证失败";
                break;
            case 6:
                errmsg = "帐号错误";
                break;
            case 7:
                errmsg = "电子邮件错误";
                break;
            case 8:
                errmsg = "您今天已经签到";
                break;
            case 9:
                errmsg = "评分失败";
                break;
        }

        return errmsg;
    }

    /**
     * Builds one JRPortalRsp from an HTTP result. A transport failure (non-200 status, no body, or
     * a body under 10 bytes) skips parsing and sets error -1. Otherwise the fields that get filled
     * depend on how far parsing gets: a parser exception is logged and the partly filled rsp is
     * returned, never rethrown.
     */
    public static JRPortalRsp parse(KHttpReq.HttpRspEx hr)
    {
        JRPortalRsp rsp = new JRPortalRsp();
        // The 10-byte floor rejects bodies too short to hold a response element before any XML
        // work is done.
        if(hr.code == 200
                && hr.bin != null
                && hr.bin.length >= 10) {
            // 封装bin数据为解析流对象
            InputStream ins = new ByteArrayInputStream(hr.bin);

            try {
                // 1. 解析HTTP响应协议文档
                XmlPullParser xpp = Xml.newPullParser();
                // The encoding is passed explicitly, so the body is decoded as UTF-8.
                xpp.setInput(ins, "UTF-8");
                for(;;) {
                    // nextTag skips whitespace text and returns start or end tags; other content,
                    // such as non-blank text, raises an exception that ends parsing through the
                    // catch below.
                    int evtType = xpp.nextTag();
                    if(evtType == XmlPullParser.END_DOCUMENT)
                        break;

                    if(evtType == XmlPullParser.START_TAG) {
                        // The response element has to come before rsp-data, because its cmd and
                        // error attributes decide how rsp-data is handled.
                        if("response".equals(xpp.getName())) {
                            rsp.cmd = xpp.getAttributeValue(null, "cmd");
                            rsp.errmsg = "";
                            rsp.error = KUtil.parseInt(xpp.getAttributeValue(null, "error"));
                            // A nonzero error picks its message in three steps: the server's
                            // errmsg attribute, then parseError's text, then a generic
                            // internal-error text. For example, error 12 with no errmsg gets an
                            // empty string from parseError, so the generic text containing [12] is
                            // used.
                            if(rsp.error != 0) {
                                rsp.errmsg = xpp.getAttributeValue(null, "errmsg");
                                if(KUtil.isEmptyString(rsp.errmsg)) {
                                    // 服务器没有返回详细错误信息，根据错误码给出一般提示
                                    rsp.errmsg = parseError(rsp.error);
                                    if(rsp.errmsg.length() < 1) {
                                        rsp.errmsg = String.format(KConst.LOCALE, "服务端内部错误[%d]，请通知管理员！", rsp.error);
                                    }

                                }
                                // Stopping here means rsp-data is never read for a failed command,
                                // so data keeps whatever value JRPortalRsp starts with.
                                break;
                            }
                        }
                        else if("rsp-data".equals(xpp.getName())) {
                            // 根据cmd进一步解析data部分
                            if(rsp.error == 0) {
                                if(rsp.cmd.equals("heartbeat")) {
                                    // 解析心跳返回的用户消息列表
                                    rsp.data = parse_heartbeat(xpp);
                                }
                                else if(rsp.cmd.equals("regist")
                                        || rsp.cmd.equals("set_userinfo")
                                        || rsp.cmd.equals("set_useravatar")
                                        || rsp.cmd.equals("set_password")
                                        || rsp.cmd.equals("reset_password")
                                        || rsp.cmd.equals("checkin")
                                        || rsp.cmd.equals("friend")
                                        || rsp.cmd.equals("recommend")) {
                                    // These commands give the client nothing to read, so data is
                                    // set to null explicitly. A cmd that matches no branch leaves
                                    // data untouched.
                                    rsp.data = null;
                                }
                                else if(rsp.cmd.equals("upload_req")) {
                                    rsp.data = parse_upload_req(xpp);
                                }
                                else if(rsp.cmd.equals("login")) {
                                    rsp.data = parse_login(xpp);
                                }
                                else if(rsp.cmd.equals("get_userinfo")) {
                                    rsp.data = parse_get_userinfo(xpp);
                                }
                                else if(rsp.cmd.equals("get_friendlist")) {
                                    rsp.data = parse_friendlist(xpp);
                                }
                                else if(rsp.cmd.equals("get_ranklist")) {
                                    rsp.data = parse_ranklist(xpp);
                                }
                                else if(rsp.cmd.equals("get_listenerlist")) {
                                    rsp.data = parse_listenerlist(xpp);
                                }
                                else if(rsp.cmd.equals("search_pgm")) {
                                    rsp.data = parse_search_pgm(xpp);
                                }
                                else if(rsp.cmd.equals("search_play")) {
                                    rsp.data = parse_search_play(xpp);
                                }
                            }

                            // Parsing ends after the first rsp-data element whatever the cmd, so
                            // anything after it in the body is ignored.
                            break;
                        }
                    }
                    else if(evtType == XmlPullParser.END_TAG) {
                        if("rsp-data".equals(xpp.getName())) {
                            break;
                        }
                    }
                }
            }
            catch (Exception ex) {
                // Errors from the parser or from the dispatch above end up here and are logged
                // only; the caller gets the rsp as filled so far.
                ULogger.e(ex);
            }
            finally {
                // A failure while closing the in-memory stream is ignored, since the result is
                // already built.
                try { ins.close(); } catch (Exception ex2) {}
            }
        }
        else {
            // -1 marks a transport or local failure and is kept apart from server codes, which
            // come from the error attribute. The message carries the HTTP code and the request's
            // own errmsg.
            rsp.error = -1;
            rsp.errmsg = String.format(KConst.LOCALE, "网络或内部错误[%d]：%s",
                    hr.code, hr.errmsg);
        }

        return rsp;
    }

    private static Pair<Integer, String> parse_upload_req(XmlPullParser xpp) throws Exception {
        int evtType = XmlPullParser.START_TAG;
        Pair<Integer, String> fileparam = Pair.create(0, "");

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("file".equals(xpp.getName())) {
                        // path is stored exactly as getAttributeValue returns it, so a missing
                        // path attribute yields null rather than the empty default.
                        fileparam = Pair.create(
                                KUtil.parseInt(xpp.getAttributeValue(null, "id")),
                                xpp.getAttributeValue(null, "path"));
                        break;
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    break;
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return fileparam;
    }

    /**
     * Fills an RspUserProfile from the first user element of a login reply. It scans like
     * parse_upload_req: it stops at the first user start tag or at any end tag. Without a match,
     * the profile comes back as constructed.
     */
    private static RspUserProfile parse_login(XmlPullParser xpp) throws Exception {
        int evtType = XmlPullParser.START_TAG;
        RspUserProfile user = new RspUserProfile();

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("user".equals(xpp.getName())) {
                        user.uid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                        user.account = KUtil.tweakString(xpp.getAttributeValue(null, "account"));
                        user.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "nickname"));
                        user.score = KUtil.parseInt(xpp.getAttributeValue(null, "score"));
                        user.rank = KUtil.parseInt(xpp.getAttributeValue(null, "rank"));
                        user.is_checkin = KUtil.parseInt(xpp.getAttributeValue(null, "checkin")) > 0;
                        user.title = KUtil.tweakString(xpp.getAttributeValue(null, "title"));
                        user.status = KUtil.parseInt(xpp.getAttributeValue(null, "status"));
                        user.signmsg = KUtil.tweakString(xpp.getAttributeValue(null, "signmsg"));
                        user.is_checkin = user.status > 0;
                        break;
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    break;
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return user;
    }
    /**
     * Fills an RspUserProfile from the first user element of a get_userinfo reply. It uses the
     * same scan as parse_login but reads the wider set of attributes: contact fields, social
     * network ids, avatar and the friendship flag.
     */
    private static RspUserProfile parse_get_userinfo(XmlPullParser xpp) throws Exception {
        int evtType = XmlPullParser.START_TAG;
        RspUserProfile user = new RspUserProfile();

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("user".equals(xpp.getName())) {
                        user.uid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                        user.account = KUtil.tweakString(xpp.getAttributeValue(null, "account"));
                        user.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "nickname"));
                        user.sex = KUtil.parseInt(xpp.getAttributeValue(null, "sex"));
                        // birthday is read as a plain integer, like the other numeric attributes.
                        user.birthday = KUtil.parseInt(xpp.getAttributeValue(null, "birthday"));
                        user.email = KUtil.tweakString(xpp.getAttributeValue(null, "email"));
                        user.mobile = KUtil.tweakString(xpp.getAttributeValue(null, "mobile"));
                        user.career = KUtil.tweakString(xpp.getAttributeValue(null, "career"));
                        user.sn_weibo = KUtil.tweakString(xpp.getAttributeValue(null, "sn_weibo"));
                        user.sn_qq = KUtil.tweakString(xpp.getAttributeValue(null, "sn_qq"));
                        user.sn_renren = KUtil.tweakString(xpp.getAttributeValue(null, "sn_renren"));
                        user.avatar = KUtil.tweakString(xpp.getAttributeValue(null, "avatar"));
                        user.score = KUtil.parseInt(xpp.getAttributeValue(null, "score"));
                        user.title = KUtil.tweakString(xpp.getAttributeValue(null, "title"));
                        user.status = KUtil.parseInt(xpp.getAttributeValue(null, "status"));
                        user.is_friend = KUtil.parseInt(xpp.getAttributeValue(null, "is_friend")) > 0;
                        user.rank = KUtil.parseInt(xpp.getAttributeValue(null, "rank"));
                        user.signmsg = KUtil.tweakString(xpp.getAttributeValue(null, "signmsg"));
                        break;
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    break;
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return user;
    }


    /**
     * Collects every user element of a friend list until friend-list closes; paging totals come
     * from the friend-list start tag. Each user is built at its start tag and is only added at its
     * matching end tag, after which the slot is reset. Unlike the single-record helpers, end tags
     * of other elements do not stop the loop. On an exception, the users completed so far are
     * returned.
     */
    private static RspQueryList<RspUserProfile> parse_friendlist(XmlPullParser xpp) throws Exception {
        RspQueryList<RspUserProfile> userList = new RspQueryList<RspUserProfile>();
        RspUserProfile user = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("user".equals(xpp.getName())) {
                        // The null check keeps a nested user start tag from replacing a profile
                        // still being filled; the first user end tag then adds it.
                        if(user == null) {
                            user = new RspUserProfile();
                            user.uid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                            user.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "nickname"));
                            user.rank = KUtil.parseInt(xpp.getAttributeValue(null, "rank"));
                            user.score = KUtil.parseInt(xpp.getAttributeValue(null, "score"));
                            user.avatar = KUtil.tweakString(xpp.getAttributeValue(null, "avatar"));
                            user.title = KUtil.tweakString(xpp.getAttributeValue(null, "title"));
                            user.signmsg = KUtil.tweakString(xpp.getAttributeValue(null, "signmsg"));
                            // friendtime comes from the createtime attribute. is_friend is set
                            // true for every entry, without reading any attribute.
                            user.friendtime = KUtil.parseInt(xpp.getAttributeValue(null, "createtime"));
                            user.is_friend = true;
                            user.is_online = KUtil.parseInt(xpp.getAttributeValue(null, "online")) > 0;
                        }
                    }
                    else if("friend-list".equals(xpp.getName())) {
                        userList.total = KUtil.parseInt(xpp.getAttributeValue(null, "total"));
                        userList.page_cnt = KUtil.parseInt(xpp.getAttributeValue(null, "page_cnt"));
                        userList.page_index = KUtil.parseInt(xpp.getAttributeValue(null, "page_index"));
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    if("user".equals(xpp.getName())) {
                        if(user != null){
                            userList.dataList.add(user);
                        }
                        // Resetting here lets the next user start tag begin a new profile.
                        user = null;
                    }
                    else if("friend-list".equals(xpp.getName())) {
                        break;
                    }
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return userList;
    }
    /**
     * Collects the users of a rank list like parse_friendlist, but there is no wrapper element.
     * The paging attributes are read from rsp-data itself, and the loop ends when rsp-data closes.
     * This works because the first pass inspects the rsp-data tag the parser was left on.
     */
    private static RspQueryList<RspUserProfile> parse_ranklist(XmlPullParser xpp) throws Exception {
        RspQueryList<RspUserProfile> userList = new RspQueryList<RspUserProfile>();
        RspUserProfile user = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("user".equals(xpp.getName())) {
                        if(user == null) {
                            user = new RspUserProfile();
                            user.uid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                            user.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "nickname"));
                            user.rank = KUtil.parseInt(xpp.getAttributeValue(null, "rank"));
                            user.score = KUtil.parseInt(xpp.getAttributeValue(null, "score"));
                            user.avatar = KUtil.tweakString(xpp.getAttributeValue(null, "avatar"));
                            user.title = KUtil.tweakString(xpp.getAttributeValue(null, "title"));
                            user.is_online = KUtil.parseInt(xpp.getAttributeValue(null, "online")) > 0;
                        }
                    }
                    else if("rsp-data".equals(xpp.getName())) {
                        userList.total = KUtil.parseInt(xpp.getAttributeValue(null, "total"));
                        userList.page_cnt = KUtil.parseInt(xpp.getAttributeValue(null, "page_cnt"));
                        userList.page_index = KUtil.parseInt(xpp.getAttributeValue(null, "page_index"));
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    if("user".equals(xpp.getName())) {
                        if(user != null){
                            userList.dataList.add(user);
                        }
                        user = null;
                    }
                    else if("rsp-data".equals(xpp.getName())) {
                        break;
                    }
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return userList;
    }
    /**
     * Collects the users of a listener list like parse_friendlist, with listener-list as the
     * wrapper that carries paging and ends the loop.
     */
    private static RspQueryList<RspUserProfile> parse_listenerlist(XmlPullParser xpp) throws Exception {
        RspQueryList<RspUserProfile> userList = new RspQueryList<RspUserProfile>();
        RspUserProfile user = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("user".equals(xpp.getName())) {
                        if(user == null) {
                            user = new RspUserProfile();
                            user.uid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                            // account is filled from the username attribute here, not from account
                            // as in the single-profile helpers.
                            user.account = KUtil.tweakString(xpp.getAttributeValue(null, "username"));
                            user.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "nickname"));
                            user.rank = KUtil.parseInt(xpp.getAttributeValue(null, "rank"));
                            user.score = KUtil.parseInt(xpp.getAttributeValue(null, "score"));
                            user.is_friend = KUtil.parseInt(xpp.getAttributeValue(null, "is_friend")) > 0;
                            user.avatar = KUtil.tweakString(xpp.getAttributeValue(null, "avatar"));
                            user.signmsg = KUtil.tweakString(xpp.getAttributeValue(null, "signmsg"));
                            user.title = KUtil.tweakString(xpp.getAttributeValue(null, "title"));
                            user.is_online = KUtil.parseInt(xpp.getAttributeValue(null, "online")) > 0;
                        }
                    }
                    else if("listener-list".equals(xpp.getName())) {
                        userList.total = KUtil.parseInt(xpp.getAttributeValue(null, "total"));
                        userList.page_cnt = KUtil.parseInt(xpp.getAttributeValue(null, "page_cnt"));
                        userList.page_index = KUtil.parseInt(xpp.getAttributeValue(null, "page_index"));
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    if("user".equals(xpp.getName())) {
                        if(user != null){
                            userList.dataList.add(user);
                        }
                        user = null;
                    }
                    else if("listener-list".equals(xpp.getName())) {
                        break;
                    }
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return userList;
    }
    /**
     * Collects the pgm elements of a program search into TvProgram objects, with search-result as
     * the wrapper that carries paging and ends the loop. Items are built and added the same way as
     * in the user-list helpers.
     */
    private static RspQueryList<TvProgram> parse_search_pgm(XmlPullParser xpp) throws Exception {
        RspQueryList<TvProgram> pgmList = new RspQueryList<TvProgram>();
        TvProgram pgm = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("pgm".equals(xpp.getName())) {
                        if(pgm == null) {
                            pgm = new TvProgram();
                            // Several fields take differently named attributes: pgmid from uid,
                            // introduction from comment, category from type.
                            pgm.pgmid = KUtil.parseInt(xpp.getAttributeValue(null, "uid"));
                            pgm.name = KUtil.tweakString(xpp.getAttributeValue(null, "name"));
                            pgm.playtime = KUtil.parseInt(xpp.getAttributeValue(null, "play_time"));
                            pgm.playmode = KUtil.tweakString(xpp.getAttributeValue(null, "play_mode"));
                            pgm.introduction = KUtil.tweakString(xpp.getAttributeValue(null, "comment"));
                            pgm.category = KUtil.tweakString(xpp.getAttributeValue(null, "type"));
                        }
                    }
                    else if("search-result".equals(xpp.getName())) {
                        pgmList.total = KUtil.parseInt(xpp.getAttributeValue(null, "total"));
                        pgmList.page_cnt = KUtil.parseInt(xpp.getAttributeValue(null, "page_cnt"));
                        pgmList.page_index = KUtil.parseInt(xpp.getAttributeValue(null, "page_index"));
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    if("pgm".equals(xpp.getName())) {
                        if(pgm != null){
                            pgmList.dataList.add(pgm);
                        }
                        pgm = null;
                    }
                    else if("search-result".equals(xpp.getName())) {
                        break;
                    }
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return pgmList;
    }
    /**
     * Collects the play elements of a play search into TvPlay objects and also rewrites their url
     * and time values. It has two levels of try. The inner catch covers handling of the current
     * tag and returns at once. The outer catch covers nextTag. Either way the plays completed so
     * far are returned and a play in progress is dropped.
     */
    private static RspQueryList<TvPlay> parse_search_play(XmlPullParser xpp) throws Exception {
        RspQueryList<TvPlay> playList = new RspQueryList<TvPlay>();
        TvPlay play = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            // One Calendar, in the default time zone, serves every play. setTimeInMillis resets it
            // each time, so the one-day shift below never carries over to the next play.
            Calendar calendar = Calendar.getInstance();

            for(;;) {
                try {
                    if (evtType == XmlPullParser.START_TAG) {
                        if ("play".equals(xpp.getName())) {
                            if (play == null) {
                                play = new TvPlay();
                                play.playid = KUtil.parseInt(xpp.getAttributeValue(null, "playid"));
                                play.chnid = KUtil.parseInt(xpp.getAttributeValue(null, "chnid"));
                                play.name = KUtil.tweakString(xpp.getAttributeValue(null, "name"));

                                String url = KUtil.tweakString(xpp.getAttributeValue(null, "url"));
                                if(url.length() > 10 && !url.startsWith("http://")) {
                                    play.url = "http://" + JRPortalServer.HOST_PORTAL + url;
                                }
                                else {
                                    play.url = url;
                                }

                                // The time attribute is in seconds and is scaled to milliseconds.
                                // The clock time is then packed as hour*100+minute, so 21:05 gives
                                // 2105.
                                calendar.setTimeInMillis(KUtil.parseLong(xpp.getAttributeValue(null, "time")) * 1000);
                                play.setPlaytime(calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE));
                                // A play at 03:15 gives 315, which is below 430, so the calendar
                                // moves back one day before the date fields are computed. The
                                // clock time itself is left as it is.
                                if(play.playtime < 430) {
                                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                                }
                                // ymd packs the date as a yyyymmdd integer; the +1 is needed
                                // because Calendar months are zero-based. For example, month index
                                // 2 and day 1 contribute 301. datestr holds the same date without
                                // zero padding, like yyyy-3-1.
                                play.ymd = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH)+1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
                                play.datestr = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH)+1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
                                // The presenter attribute is passed whole, as one string, to
                                // setDjIDs.
                                play.setDjIDs(KUtil.tweakString(xpp.getAttributeValue(null, "presenter")));
                            }
                        }
                        else if ("search-result".equals(xpp.getName())) {
                            playList.total = KUtil.parseInt(xpp.getAttributeValue(null, "total"));
                            playList.page_cnt = KUtil.parseInt(xpp.getAttributeValue(null, "page_cnt"));
                            playList.page_index = KUtil.parseInt(xpp.getAttributeValue(null, "page_index"));
                        }
                    } else if (evtType == XmlPullParser.END_TAG) {
                        if ("play".equals(xpp.getName())) {
                            if (play != null) {
                                playList.dataList.add(play);
                            }
                            play = null;
                        } else if ("search-result".equals(xpp.getName())) {
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    return playList;
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return playList;
    }

    /**
     * Turns the msg elements of a heartbeat reply into UserMsg objects and stops when msgs closes.
     * Unlike the list helpers, every msg start tag creates a fresh message with no null check.
     * Each message is added at its msg end tag. The list may be empty, both when there are no
     * messages and when an exception occurs.
     */
    private static List<UserMsg> parse_heartbeat(XmlPullParser xpp) throws Exception {
        List<UserMsg> msgs = new ArrayList<UserMsg>();
        UserMsg msg = null;
        int evtType = XmlPullParser.START_TAG;

        try {
            // This time is captured once and serves as the fallback for every message whose time
            // is 0.
            long curtime = System.currentTimeMillis();

            for(;;) {
                if(evtType == XmlPullParser.START_TAG) {
                    if("msg".equals(xpp.getName())) {
                        msg = new UserMsg();
                        msg.type = KUtil.parseInt(xpp.getAttributeValue(null, "type"));
                        msg.uid = KUtil.parseInt(xpp.getAttributeValue(null, "from_uid"));
                        msg.nickname = KUtil.tweakString(xpp.getAttributeValue(null, "from_nickname"));
                        msg.text = KUtil.tweakString(xpp.getAttributeValue(null, "text"));
                        // Seconds are scaled to milliseconds; a time attribute of 0 gives 0 and
                        // takes the fallback below.
                        long time = KUtil.parseLong(xpp.getAttributeValue(null, "time")) * 1000;
                        if(time == 0) {
                            time = curtime;
                            curtime++;  // 使连续收到的两条消息具有不同的时间戳
                        }
                        // time is stored back in whole seconds, truncated, while timestr is
                        // formatted from the full millisecond value.
                        msg.time = (int)(time / 1000);
                        msg.timestr = KConst.FMT_DATETIME.format(new Date(time));
                    }
                }
                else if(evtType == XmlPullParser.END_TAG) {
                    if("msg".equals(xpp.getName())) {
                        if(msg != null){
                            msgs.add(msg);
                        }
                        msg = null;
                    }
                    else if("msgs".equals(xpp.getName())) {
                        break;
                    }
                }

                evtType = xpp.nextTag();
                if(evtType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        }
        catch (Exception ex) {}

        return msgs;
    }
}
