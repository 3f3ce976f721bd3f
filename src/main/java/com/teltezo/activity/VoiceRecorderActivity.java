package com.teltezo.activity;

/**
 * 录音(爆料的语音片段)，结果为"voice.recorder.file"
 */
public class VoiceRecorderActivity extends KBaseActivity {
}
