package com.teltezo.jradio.activity;

import com.teltezo.activity.KBaseActivity;

/**
 * 爆料列表
 */
public class BreakListActivity extends KBaseActivity {
}
