package com.teltezo.jradio.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.activity.WebViewActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.ELifeItem;
import com.teltezo.jradio.model.JRPortalTv;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.List;

/**
 * E生活
 */
public class SysELifeActivity extends KBaseActivity implements AdapterView.OnItemClickListener {
	private GridView mGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_elife);

		// 顶部导航
		new HeaderBarViewHolder().attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			public void onBackClick() {
				onBackPressed();
			}
		}).setTitleText(getString(R.string.title_sys_elife));

		mGrid = (GridView) findViewById(R.id.sys_elife_grid);
		mGrid.setOnItemClickListener(this);
		new ELifeLoadTask().execute();
	}

	/** 点击打开条目的网页 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		WebViewActivity.navigate(this, ((ELifeItem) parent.getItemAtPosition(position)).url_link);
	}

	/** 加载E生活条目的任务 */
	private class ELifeLoadTask extends AsyncTask<Void, Void, List<ELifeItem>> {
		@Override
		protected void onPreExecute() {
			showProgressDlg(true, "请稍候", "正在加载数据...");
		}

		@Override
		protected List<ELifeItem> doInBackground(Void... params) {
			return JRPortalTv.getELifeList();
		}

		@Override
		protected void onPostExecute(List<ELifeItem> result) {
			showProgressDlg(false, null, null);
			mGrid.setAdapter(new ArrayAdapter<ELifeItem>(SysELifeActivity.this, 0, result) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					ImageView image = convertView != null ? (ImageView) convertView : new ImageView(getContext());
					image.setImageResource(R.drawable.img_loading_selector);
					JRadioCenter.instance().setImageLazily(image, getItem(position).url_image);
					return image;
				}
			});
		}
	}
}
