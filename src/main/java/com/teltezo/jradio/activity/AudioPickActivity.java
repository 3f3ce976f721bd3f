/*
 * Lets the user pick a radio channel or a music item and returns the choice to the caller.
 * pick_category chooses the adapter: 1 uses a music list loaded in the background, any other value
 * the radio channel list. The incoming pick_id marks the current choice, and a tap returns at once
 * with pick_id and pick_url added to the request's extras.
 */
package com.teltezo.jradio.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.control.PickListAdapter;
import com.teltezo.jradio.control.PickListMusicAdapter;
import com.teltezo.jradio.control.PickListRadioAdapter;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRPortalTv;

import java.util.List;

/**
 * 音频选择(电台频道或音乐)，结果为pick_category/pick_id/pick_url/pick_addition
 */
public class AudioPickActivity extends KBaseActivity implements AdapterView.OnItemClickListener {
	// 头部栏
	private HeaderBarViewHolder mHeaderViewHolder;
	// 列表
	private ListView mPickList;
	// 列表数据适配器
	private PickListAdapter mPickAdapter;
	// 进入时选中的频道或音乐
	private int mPickID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_pick);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			@Override
			public void onBackClick() {
				onBackPressed();
			}
		});
		mHeaderViewHolder.setTitleText(getString(R.string.audio_pick));

		// pick_category: 0=电台频道, 1=音乐
		mPickID = getIntent().getIntExtra("pick_id", 0);
		if (getIntent().getIntExtra("pick_category", 0) == 1) {
			mPickAdapter = new PickListMusicAdapter(getLayoutInflater(), mPickID);
			// The music adapter starts empty and is filled when QueryMusicTask finishes.
			new QueryMusicTask().execute();
		} else {
			mPickAdapter = new PickListRadioAdapter(getLayoutInflater(), mPickID);
		}
		mPickList = (ListView) findViewById(R.id.audio_pick_list);
		mPickList.setAdapter(mPickAdapter);
		mPickList.setOnItemClickListener(this);
	}

	// 点击即选中并返回；pick_category、pick_addition原样带回
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mPickAdapter.setSelected(position);
		Intent data = new Intent().putExtras(getIntent());
		// Cast to int so the caller reads it back with getIntExtra, as onCreate does.
		data.putExtra("pick_id", (int) mPickAdapter.getSelectedID());
		data.putExtra("pick_url", mPickAdapter.getSelectedURL());
		setResult(RESULT_OK, data);
		finish();
	}

	// 查询音乐列表
	private class QueryMusicTask extends AsyncTask<Void, Integer, List<VodItem>> {
		@Override
		protected void onPreExecute() {
			showProgressDlg(true, "请稍后", "正在查询音乐...");
		}

		@Override
		protected List<VodItem> doInBackground(Void... params) {
			return JRPortalTv.getVodList(2);
		}

		@Override
		protected void onPostExecute(List<VodItem> result) {
			showProgressDlg(false, null, null);
			PickListMusicAdapter adapter = (PickListMusicAdapter) mPickAdapter;
			adapter.resetMusicList(result);
			// The initial pick_id is applied again after resetMusicList replaces the list.
			adapter.setSelectedID(mPickID);
			adapter.notifyDataSetChanged();
		}
	}
}
