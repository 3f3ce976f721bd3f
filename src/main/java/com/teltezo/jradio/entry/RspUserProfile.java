package com.teltezo.jradio.entry;

/** 查询用户档案 响应
 */

public class RspUserProfile
{
	/** 用户来源
	 */
	public int src_type = 0;
	
	/** 索引
	 */
	public int uid = 0;

	/** 帐号
	 */
	public String account = "";
	
	/** 昵称
	 */
	public String nickname = "";
	
	/** 性别
	 */
	public int sex = 0;
	
	/** 出生年月
	 */
	public int birthday = 2000;
	
	/** 职业
	 */
	public String career = "";
	
	/** 邮箱
	 */
	public String email = "";
	
	/** 手机号码
	 */
	public String mobile = "";
	
	/** 头像
	 */
	public String avatar = "";
	
	/** 积分
	 */
	public int score = 0;
	
	/** 荣誉称号
	 */
	public String title = "";
	
	/** 当前状态
	 */
	public int status = 0;
	
	/** 是否签到
	 */
	public boolean is_checkin = false;
	
	/** 是否是好友
	 */
	public boolean is_friend = false;
	
	/** 是否在线
	 */
	public boolean is_online = false;
	
	/** 等级
	 */
	public int rank = 0;
	
	/** 签名信息
	 */
	public String signmsg = "";
	
	/** 新浪微博名称
	 */
	public String sn_weibo = "";
	
	/** qq
	 */
	public String sn_qq = "";
	
	/** 人人ID
	 */
	public String sn_renren = "";
	
	/** 加为好友的时间
	 */
	public int friendtime = 0;
}
