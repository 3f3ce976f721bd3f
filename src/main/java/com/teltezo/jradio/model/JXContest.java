/*
 * Holds the sound key MEDIA_BTN, which PlaySoundPool maps to its button sound.
 */
package com.teltezo.jradio.model;

/**该类用于放置一些比赛相关的通用代码*/
public class JXContest {
	public static final class JXMediaSoundPool{
		public static final int MEDIA_BTN = 1001;
	}
}
