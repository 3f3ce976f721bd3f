/*
 * Integer codes for kinds of media content: 0 to 3 and 5, with no constant for 4.
 */
package com.teltezo.comm.mp;

public class MediaType {
	/** 文本 */
	public static final int MT_TEXT  = 0;
	/** 视频 */
	public static final int MT_VIDEO = 1;
	/** 音频 */
	public static final int MT_AUDIO = 2;
	/** 图片 */
	public static final int MT_IMAGE = 3;
	/** 网页链接 */
	public static final int MT_PAGE  = 5;
}
