/*
 * Holds the state of the current media item (playback status, source kind, location, channel and
 * program identity, and progress) as a mutable record that can cross process boundaries as an
 * Android Parcelable. assign copies a new request into an existing instance but leaves status
 * untouched, so callers set status afterwards. equals compares only the media location. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together. getTitle, getMessage and getRedirectClass derive the status-bar text and the screen to
 * open from status, src and the program fields.
 */
package com.teltezo.jradio.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltezo.comm.util.KConst;
import com.teltezo.comm.util.KNetUtil;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.activity.AudioPickActivity;
import com.teltezo.jradio.activity.AudioPlayActivity;
import com.teltezo.jradio.activity.UserAlarmActivity;
import com.teltezo.jradio.activity.UserDownListActivity;
import com.teltezo.jradio.activity.UserPlayListActivity;
import com.teltezo.jradio.activity.UserZzzActivity;
import com.teltezo.jradio.model.JRPortalServer;

import java.util.Locale;

public class APlayerInfo implements Parcelable {
	public static final int STATUS_IDLE = 0;//空闲
	public static final int STATUS_BUFFERING = 1;//准备播放
	public static final int STATUS_PLAYING = 2;//正在播放
	public static final int STATUS_PAUSED = 3;//暂停
	public static final int STATUS_COMPLETION = 4;//播放结束
	public static final int STATUS_ERROR = 10;//发生错误

	public static final int SRC_UNKOWN = 0;	  		//不明来源
	/**
	 * Radio sources share bit 0x10 and user-side sources share 0x20 with a small index.
	 * isPlayingRadio relies on this split: 0x21 to 0x25 never carry the 0x10 bit.
	 */
	public static final int SRC_RADIO_PLAY = 0x10;	//电台
	public static final int SRC_RADIO_PLAY_LIVE = 0x10 | 0x01;//文声电台直播
	public static final int SRC_RADIO_PLAY_VOD = 0x10 | 0x02;//文声电台点播
	public static final int SRC_AUDIO_PICK = 0x20|1;		//语音
	public static final int SRC_USER_MYLIST = 0x20|2;   //声音列表
	public static final int SRC_USER_ALARM = 0x20|3;  //闹钟铃声
	public static final int SRC_USER_ZZZ = 0x20|4;	  //定时休眠
	public static final int SRC_USER_DOWNLOAD = 0x20|5 ;  //声音下载管理
	
	/**
	 * 媒体播放的状态
	 * <p>STATUS_idle 空闲</p>
	 * <p>STATUS_buffering 准备播放</p>
	 * <p>STATUS_playing 正在播放</p>
	 * <p>STATUS_paused 暂停</p>
	 * <p>STATUS_completion 播放结束</p>
	 * <p>STATUS_error 发生错误</p>
	 * 
	 */
	public int status = STATUS_IDLE;		
	
	/**
	 * 声音的来源 
	 * <p>SRC_RADIO_PLAY 电台</p>
	 * <p>SRC_AUDIO_PICK 语音</p>
	 * <p>SRC_USER_MYLIST 我的播放列表</p>
	 * <p>SRC_USER_ALARM 闹钟铃声</p>
	 * <p>SRC_USER_ZZZ 定时休眠</p>
	 * <p>SRC_USER_DOWNLOAD 下载管理</p>
	 * 
	 */
	public int src = SRC_UNKOWN;

	/**
	 * 媒体名称
	 */
	public String name = "";				
	
	/**
	 * 媒体位置:地址
	 */
	public String mrl = "";					
	
	/**
	 * 媒体长度:秒
	 */
	public int duration = 1;				
	
	/**
	 * 当前播放的电台
	 * <p>0:表示当前不在播放电台.</p>
	 * <p>大于0:表示当前播放的电台的id.</p>
	 */
	public int chn_id = 0;

	/**
	 * 当前播放电台的名称
	 */
	public String chn_name = "";
	
	/**
	 * 当前播放的节目
	 * <p>0:表示当前不在播放节目.</p>
	 * <p>大于0:表示当前播放的节目的id.</p>
	 */
	public int pgm_id = 0;
	
	/**
	 * 当前播放节目的名称
	 */
	public String pgm_name = "";
	
	/**
	 * 当前播放节目的期号:yyyymmdd
	 */
	public int ymd = 0;
	
	/**
	 * 当前播放节目的时间:HHmm
	 */
	public int hm = 0;
	
	/**
	 * 播放界面类名
	 */
	public String redirect_clsname = "";

	/**
	 * 当前媒体播放进度
	 * <p>-1:表示进度无效</p>
	 * <p>0~100:表示进度百分比</p>
	 */
	public int progress = 0;

	public APlayerInfo() {}
	
	public void clear() {
		status = STATUS_IDLE;
		src = SRC_UNKOWN;
		chn_id = 0;
		chn_name = "";
		pgm_id = 0;
		pgm_name = "";
		ymd = 0;
		hm = 0;
		mrl = "";
		name = "";
		redirect_clsname = "";
		// Unlike the field default of 0, clear marks progress as invalid (-1). duration is not
		// reset.
		progress = -1;
	}
	
	public boolean isPlayingRadio() {
		// Tests the radio bit rather than exact codes. For SRC_RADIO_PLAY_VOD, 0x12 & 0x10 = 0x10
		// and the test passes; for SRC_USER_ALARM, 0x23 & 0x10 = 0 and it fails. Idle, completed
		// and error states also count as not playing.
		return (src & SRC_RADIO_PLAY) > 0
				&& (status==STATUS_BUFFERING || status==STATUS_PLAYING || status==STATUS_PAUSED); 
	}
	
	/**
	 * Yields 0 whenever no radio is active, even if chn_id still holds an old channel.
	 */
	public int getPlayingCHN() {
		return isPlayingRadio() ? chn_id : 0;
	}
	
	public int getPlayingPGM() {
		return isPlayingRadio() ? pgm_id : 0;
	}

	/**
	 * Identity is the media location only, compared through KUtil.urlEquals. JRAudioPlayer.playReq
	 * uses this to decide whether a start request names the media already loaded.
	 */
	public boolean equals(Object o) {
		boolean same = false;
		if(o instanceof APlayerInfo) {
			APlayerInfo mpi2 = (APlayerInfo)o;	
			same = KUtil.urlEquals(mrl, mpi2.mrl);
		}	
		return same;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("JRMediaPlayInfo[status=").append(status);	
		sb.append(", src=").append(src);
		sb.append(", name=").append(name);	
		sb.append(", mrl=").append(mrl);	
		sb.append(", duration=").append(duration);	
		sb.append(", chn_id=").append(chn_id);	
		sb.append(", chn_name=").append(chn_name);	
		sb.append(", pgm_id=").append(pgm_id);	
		sb.append(", pgm_name=").append(pgm_name);	
		sb.append(", ymd=").append(ymd);	
		sb.append(", hm=").append(hm).append("]");
		return sb.toString();
	}
	
	/**
	 * 对除status外的值都进行位拷贝
	 */
	public void assign(APlayerInfo that) {
		src = that.src;
		name = that.name;
		// The location first passes through KUtil.tweakString. A URL on the loopback address or
		// the listed portal host is then rebased onto JRPortalServer.HOST_PORTAL, so stored links
		// follow the configured host.
		mrl = KUtil.tweakString(that.mrl);
		//当mrl以这些地址开头时,替换为默认的主机地址
		if(mrl.startsWith("http://127.0.0.1") || mrl.startsWith("http://jradio-portal.example/")){
			mrl = KNetUtil.tweakURL(mrl, JRPortalServer.HOST_PORTAL);
		}
		duration = that.duration;
		chn_id = that.chn_id;
		chn_name = that.chn_name;
		pgm_id = that.pgm_id;
		pgm_name = that.pgm_name;
		ymd = that.ymd;
		hm = that.hm;
		progress = that.progress;
		redirect_clsname = that.redirect_clsname;
	}
	
	public boolean isHLS() {
		// Locale.ENGLISH keeps the lower-casing independent of the device locale, so ".M3U8" also
		// matches. The result selects the player implementation in JRMediaPlayer.getInstance.
		return mrl.toLowerCase(Locale.ENGLISH).endsWith(".m3u8");
	}
	
	public String getTitle() {
		// The app label comes first, then a status word; an unknown status adds nothing. The
		// channel name is appended only when chn_id > 0.
		StringBuilder title = new StringBuilder("劲听");
    	switch(status) {
		case APlayerInfo.STATUS_IDLE://空闲
			title.append(" 空闲中");break;
		case APlayerInfo.STATUS_BUFFERING://准备播放
			title.append(" 准备播放");break;
		case APlayerInfo.STATUS_PLAYING://正在播放
			title.append(" 正在播放");break;
		case APlayerInfo.STATUS_PAUSED://暂停
			title.append(" 已暂停");break;
		case APlayerInfo.STATUS_COMPLETION://播放完成
			title.append(" 播放完成");break;
		case APlayerInfo.STATUS_ERROR://发生错误
			title.append(" 发生错误");break;
			default:break;
    	}
		if(chn_id>0) 
			title.append("  ").append(chn_name);
		return title.toString();
	}

	public String getMessage() {
		StringBuilder msg = new StringBuilder(name);
		if(src==APlayerInfo.SRC_RADIO_PLAY_LIVE
				|| src==APlayerInfo.SRC_RADIO_PLAY_VOD) {
			msg.append(" ").append(pgm_name);
			// Splits the yyyymmdd integer with division: ymd/10000 is the year, ymd/100%100 the
			// month and ymd%100 the day, each zero-padded.
			msg.append(String.format(KConst.LOCALE, " (%04d.%02d.%02d", ymd/10000, ymd/100%100,ymd%100));
			// For example, hm = 935 gives 935/100 = 9 and 935%100 = 35, which formats as "
			// 09:35)".
			msg.append(String.format(KConst.LOCALE, " %02d:%02d)", hm/100,hm%100));
		}
		
		// trim drops the leading space left when name is empty.
		return msg.toString().trim();
	}
	
	
	private static class APlayerInfoCreator implements Parcelable.Creator<APlayerInfo> {
		@Override
		public APlayerInfo createFromParcel(Parcel in) {
			return new APlayerInfo(in);
		}
		@Override
		public APlayerInfo[] newArray(int size) {
			return new APlayerInfo[size];
		}	
	}
	
	public static final Parcelable.Creator<APlayerInfo> CREATOR = new APlayerInfoCreator();
	
	/**
	 * Field order must match writeToParcel exactly; a mismatch shifts every later value.
	 */
	private APlayerInfo(Parcel in) {
		status = in.readInt();
		src = in.readInt();
		name = in.readString();
		mrl = in.readString();
		duration = in.readInt();
		chn_id = in.readInt();
		chn_name = in.readString();
		pgm_id = in.readInt();
		pgm_name = in.readString();
		ymd = in.readInt();
		hm = in.readInt();
		redirect_clsname = in.readString();
		progress = in.readInt();
	}

	public Class<?> getRedirectClass() {
		Class<?> cls = null;
		
		//try class name
		if(!KUtil.isEmptyString(redirect_clsname)) {
			try{ cls = Class.forName(redirect_clsname); 
			} catch (Exception ex) { }
		}
		
		//try some activity
		if(cls==null) {
			// An src with no case here, such as SRC_UNKOWN, leaves the result null.
			switch(src){
			case APlayerInfo.SRC_RADIO_PLAY_LIVE:
			case APlayerInfo.SRC_RADIO_PLAY_VOD:
				cls = AudioPlayActivity.class;
				break;
			case APlayerInfo.SRC_AUDIO_PICK:
				cls = AudioPickActivity.class;
				break;
			case APlayerInfo.SRC_USER_MYLIST:
				cls = UserPlayListActivity.class;
				break;
			case APlayerInfo.SRC_USER_ALARM:
				cls = UserAlarmActivity.class;
				break;
			case APlayerInfo.SRC_USER_ZZZ:
				cls = UserZzzActivity.class;
				break;
			case APlayerInfo.SRC_USER_DOWNLOAD:
				cls = UserDownListActivity.class;
				break;
			}
		}
		
		return cls;
	}
	
	@Override
	public int describeContents() {
		return mrl!=null ? mrl.hashCode() : 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Write order is the read order of the Parcel constructor; add new fields to both at the
		// same position.
		out.writeInt(status);    
		out.writeInt(src);
		out.writeString(name);    
		out.writeString(mrl);    
		out.writeInt(duration);  
		out.writeInt(chn_id);    
		out.writeString(chn_name);
		out.writeInt(pgm_id);    
		out.writeString(pgm_name);    
		out.writeInt(ymd);       
		out.writeInt(hm);
		out.writeString(redirect_clsname);    
		out.writeInt(progress);
	}

}
