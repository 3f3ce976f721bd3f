package com.teltezo.jradio.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KMediaUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.TvDj;
import com.teltezo.jradio.model.JRadioCenter;

/**
 * 主持人秀
 */
public class SysDJShowActivity extends KBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_djshow);

		// 顶部导航
		new HeaderBarViewHolder().attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			public void onBackClick() {
				onBackPressed();
			}
		}).setTitleText(getString(R.string.title_sys_djshow));

		// 本地缓存的全部主持人，头像在DJ_DIR下
		ListView list = (ListView) findViewById(R.id.sys_djshow_list);
		list.setAdapter(new ArrayAdapter<TvDj>(this, android.R.layout.simple_list_item_1,
				JRadioCenter.instance().queryDjList(this, null)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = (TextView) super.getView(position, convertView, parent);
				TvDj dj = getItem(position);
				text.setText(dj.nickname + "  " + dj.name);
				Bitmap img = KMediaUtil.decodeImageFile(JRadioCenter.DJ_DIR + dj.uid + ".jpg");
				text.setCompoundDrawablePadding(16);
				if (img != null) {
					text.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), img), null, null, null);
				} else {
					text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.avatar_anonymous, 0, 0, 0);
				}
				return text;
			}
		});
	}
}
