package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 节目搜索
 */
public class AudioPgmActivity extends KBaseActivity {
}
