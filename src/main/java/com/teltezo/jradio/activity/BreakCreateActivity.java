package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 发布爆料
 */
public class BreakCreateActivity extends KBaseActivity {
}
