package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * E生活
 */
public class SysELifeActivity extends KBaseActivity {
}
