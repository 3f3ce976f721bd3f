package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 主持人秀
 */
public class SysDJShowActivity extends KBaseActivity {
}
