/*
 * Holds the shared constants for the app, grouped into nested static classes: broadcast actions
 * and extra keys, a request code, portal-server command names with their operation values, user
 * types, error codes and message types, break-news and VOD command names, audio types, alarm modes
 * and playback-control message codes. The constants have no behavior of their own, so callers and
 * any remote peer must agree on these exact values.
 */
package com.teltezo.jradio.model;

/* 规范:
 *   广播Action以"jradio.action."开头
 *   广播Extra-Key以"jradio.extra."开头
 */
public class JRadioConst {
	/**
	 * OK and ERR_NONE both equal 0, so a success check against either one gives the same result.
	 */
	public final static int OK = 0;
    public static final int ERR_NONE  = 0; //无错误

	//包名
	public final static String pkgname = "com.teltezo.jradio";

    //广播Action
    public static final class BroadcastAction {
        /*定时器相关事件*/
        public static final String TIMER_EVENT = "jradio.action.evt.timer";
        /*报告播放状态*/
        public static final String PLAY_STATUS = "jradio.action.play.status";
        /*报告速报状态*/
        public static final String BREAK_STATUS = "jradio.action.brk.status";
        /*用户消息*/
        public static final String USR_MSG = "jradio.action.user.msg";
        /*服务请求消息*/
        public static final String SVC_REQ = "jradio.action.svc.req";


    }

    /*源传递相关Extra字段*/
    public static final class BroadcastExtraKey {
        /*播放源*/
        public static final String PLAY_SRC = "jradio.extra.src";
        /*播放进度*/
        public static final String PLAY_PROGRESS = "jradio.extra.progress";
        /*播放状态*/
        public static final String PLAY_STATUS = "jradio.extra.status";
        /*速报 主题*/
        public static final String REPORT_TOPIC = "jradio.extra.rpt.topic";
        /*速报 多媒体类型*/
        public static final String REPORT_MEDIATYPE = "jradio.extra.rpt.mediatype";
        /*速报 多媒体路径*/
        public static final String REPORT_MEDIAPTH = "jradio.extra.rpt.mediapath";
        /*速报 文字内容*/
        public static final String REPORT_CONTENT = "jradio.extra.rpt.content";
        /*速报 录制进度*/
        public static final String REPORT_PROGRESS = "jradio.extra.rpt.progress";
        /*用户消息*/
        public static final String USERMSG = "jradio.extra.usrmsg";
    }
	
	/**
	 * Request codes used by callers to tell apart the results of different requests; LOGIN is the
	 * only one defined.
	 */
	public static final class ReqCode {
		public static final int LOGIN = 10001;
	}
	
	/**
	 * Command names and values for the portal server, followed by error codes from -1 to 9 and
	 * message types 10, 20 and 30, which do not overlap the error codes.
	 */
	public static final class PortalServer{
        public static final String CMD_GET_RANKLIST = "get_ranklist";
        public static final String CMD_LOGIN = "login";
        public static final String CMD_LOGOUT = "logout";
        public static final String CMD_CHECKIN = "checkin";
        public static final String CMD_HEARTBEAT = "heartbeat";
        public static final String CMD_REGIST = "regist";
        public static final String CMD_RESET_PASSWORD = "reset_password";
        public static final String CMD_SET_PASSWORD = "set_password";
        public static final String CMD_GET_USERINFO = "get_userinfo";
        public static final String CMD_GET_FRIENDLIST = "get_friendlist";
        public static final String CMD_SET_USERINFO = "set_userinfo";
        public static final String CMD_SET_USERAVATAR = "set_useravatar";
        public static final String CMD_RECOMMEND = "recommend";
        public static final String CMD_FRIEND = "friend";
        public static final String CMD_GET_LISTENERLIST = "get_listenerlist";
        public static final String CMD_SEARCH_PLAY = "search_play";
        public static final String CMD_SEARCH_PGM = "search_pgm";
        public static final String CMD_UPLOAD_REQ = "upload_req";
        public static final String CMD_UPLAOD = "uplaod";

        /*好友添加操作*/
        public static final String FRIEND_OP_ADD = "add";
        public static final String FRIEND_OP_DEL = "del";
        public static final String FRIEND_OP_AGREE = "agree";
        public static final String FRIEND_OP_REFUSE = "refuse";
        /*推荐节目时操作*/
        public static final String RECOMMEND_OP_ADD = "add";
        public static final String RECOMMEND_OP_SUB = "subtract";
        /*用户注册类型*/
        public static final int USER_TYPE_LOCAL = 0;
        public static final int USER_TYPE_TQQ = 1;
        public static final int USER_TYPE_WEIBO = 2;
        public static final int USER_TYPE_RENREN = 3;

        /**
         * ERR_NOERROR is 0 and ERR_UNKNOWN is -1; each other error has its own positive code.
         */
        public static final int ERR_UNKNOWN = -1;
        public static final int ERR_NOERROR = 0;
        public static final int ERR_NOTLOGIN = 1;     //需登陆
        public static final int ERR_NOTEXISTS = 2;    //不存在
        public static final int ERR_REPEATUSER = 3;   //用户已存在
        public static final int ERR_WRONGPASSW = 4;   //密码错误
        public static final int ERR_AUTHFAIL = 5;     //验证失败
        public static final int ERR_WRONGACCOUNT = 6; //用户名错误
        public static final int ERR_WRONGEMAIL = 7;   //邮箱错误
        public static final int ERR_RECHECKIN = 8;    //重复登陆
        public static final int ERR_RERECOMMEND = 9;  //重复推荐
        
        public static final int MSG_ADD_FRIEND = 10;
        public static final int MSG_CHAT = 20;
        public static final int MSG_SYSTEM = 30;
	}
	/**
	 * The command strings here are separate from PortalServer's, although CMD_RECOMMEND has the
	 * same "recommend" value in both; CMD_GETDETAIL sends "item_query", not a name matching the
	 * constant.
	 */
	public final static class BreakNews{
        public static final String CMD_GET_TOPICLIST = "get_topiclist";
        public static final String CMD_SET = "set";
        public static final String CMD_GETDETAIL = "item_query";
        public static final String CMD_RECOMMEND = "recommend";
        public static final String CMD_QUERY = "query";
        public static final String CMD_UPFILE = "upfile";
	}
	/**
	 * VOD reuses the same "get_topiclist" command string as BreakNews.
	 */
	public final static class VOD{
        public static final String CMD_GET_TOPICLIST = "get_topiclist";
        public static final String CMD_QUERY_VOD = "query_vod";
	}

	/*定时收听时的可用音频类型*/
    public static final class AudioType{
        /**
         * NONE is 0, so a zero audio type read from storage means no audio was chosen.
         */
        public static final int NONE  = 0;
        public static final int RADIO = 1;
        public static final int MUSIC = 2;
    }

    /**
     * WORKDAY (1) combined with WEEKEND (2) gives EVERYDAY (3), while ONEDAY at 0x10 lies outside
     * the 0–3 range of the other modes.
     */
    public static final class AlarmMode{
        public static final int NONE      = 0;
        public static final int WORKDAY   = 1;
        public static final int WEEKEND   = 2;
        public static final int EVERYDAY  = 3;
        public static final int ONEDAY    = 0x10;
    }

    /*播放控制指令常量定义*/
    public static final class AudioMsg{
        /**
         * PLAY is 200; its sub-commands go from 210 to 240 in steps of 10, and the playlist
         * operations use 251 to 253.
         */
        public static final int PLAY = 200;
        public static final int PLAY_CHNG_CHN = 210;   //切换电台
        public static final int PLAY_CHNG_DATE = 220;  //切换日期
        public static final int PLAY_SELECTION = 230;  //选段
        public static final int PLAY_PLAY = 240;       //切换播放或暂停
        public static final int PLAY_LIST_LOAD = 251;  //加载节目单
        public static final int PLAY_LIST_DATCHG = 252;//切换日期加载节目单
        public static final int PLAY_LIST_OFFSET = 253;//改变节目单项目的播放偏移
    }
}
