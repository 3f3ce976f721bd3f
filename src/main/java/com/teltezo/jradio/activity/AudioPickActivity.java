package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 音频选择(电台频道或音乐)，结果为pick_category/pick_id/pick_url/pick_addition
 */
public class AudioPickActivity extends KBaseActivity {
}
