package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 系统设置
 */
public class SysSettingActivity extends KBaseActivity {
}
