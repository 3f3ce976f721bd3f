/*
 * Shows the user's downloaded programs in a list and lets the user act on them. A click plays or
 * stops a finished download, or pauses or resumes an unfinished one. A long click deletes a
 * download after confirmation. ItemLoadTask reads the list from the local database off the UI
 * thread, and commands go out through JRServiceCtrl. Progress and play-status updates come back as
 * local broadcasts, received only between onResume and onPause. The adapter's item list is the
 * shared state: the load task replaces it, while the receiver and updatePlayStatus change items in
 * place, and each change ends with notifyDataSetChanged.
 */
package com.teltezo.jradio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.util.KLocalBroadcast;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.VodItem;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.model.JRadioDB;
import com.teltezo.jradio.player.APlayerInfo;
import com.teltezo.jradio.service.JRPlayDownWorker;
import com.teltezo.jradio.service.JRServiceCtrl;
import com.teltezo.jradio.service.JRadioIntentService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 用户下载列表
 */
public class UserDownListActivity extends KBaseActivity {

	private HeaderBarViewHolder mHeaderViewHolder;
	private LayoutInflater mInflater;
	/**
	 * Fetched once in onCreate; updatePlayStatus reads its src and status to decide which row
	 * counts as playing.
	 */
	private APlayerInfo mPlayInfo;
	private ListView mDownList;
	private DownListAdapter mDownAdapter;
	
	/**
	 * Registered in onResume and unregistered in onPause, so broadcasts sent while paused do not
	 * reach the list.
	 */
	private DownloadStatusReceiver mDownReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_user_downlist);
		
		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar), new HeaderBarViewHolder.OnHdrClickListener() {
			@Override
			public void onBackClick() {
				onBackPressed();
			}
		});
		mHeaderViewHolder.setTitleText(getString(R.string.title_user_downloads));
		
		mPlayInfo = JRadioCenter.instance().getPlayerInfo();
		mInflater = LayoutInflater.from(this);
		mDownList = (ListView)findViewById(R.id.user_download_list);
		mDownAdapter = new DownListAdapter();
		mDownList.setAdapter(mDownAdapter);
		
		mDownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final VodItem item = (VodItem)mDownList.getItemAtPosition(position);
				// Progress above 99 is treated as a finished download; anything lower is an
				// unfinished one whose download can be toggled.
				if(item.progress > 99){
					if(item.playstate > 0){ // 停止播放
						// A nonzero playstate marks this row as the one playing, so the click
						// sends play with 0 and no player info.
						JRServiceCtrl.play(UserDownListActivity.this, 0, null);
					} else { // 播放本地文件
						// Source 37 is the same value updatePlayStatus tests, and pgm_id is set to
						// the item id so the playing row can be matched later.
						APlayerInfo mpi = new APlayerInfo();
						mpi.src = 37;
						mpi.mrl = item.path_local;
						mpi.name = item.name;
						mpi.pgm_id = item.id;
						JRServiceCtrl.play(UserDownListActivity.this, 1, mpi);
					}
				} else { // 暂停/开始下载
					// Only the media URL is carried. Downstat stays at VodItem's default unless
					// the row is at 1 (shown as downloading), in which case 2 is sent, so a click
					// on a downloading row pauses it.
					final VodItem cmditem = new VodItem();
					cmditem.url_media = item.url_media;
					if(item.downstat == 1)
						cmditem.downstat = 2; 
					JRServiceCtrl.download(UserDownListActivity.this, cmditem);
				}
			}
		});
		
		mDownList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position is passed as the dialog's tag id and returned to onPopupDlgOK,
				// which hands it to deleteDownload.
				KPopupDialog dlg = KPopupDialog.build(UserDownListActivity.this, position, 
					new KPopupDialog.OnPopupDlgListener() {
						@Override
						public void onPopupDlgOK(int tagID, Object data, Object userObj) {
							deleteDownload(tagID);
						}
						@Override
						public void onPopupDlgCancel(int tagID, Object userObj) {
						}
					});
				dlg.setTitle("删除下载").setConfirm(((VodItem)mDownList.getItemAtPosition(position)).name);
				dlg.show();
				return true;
			}
		});
		
		// Set after the adapter, so the empty view appears whenever getCount returns 0, including
		// before the first load finishes.
		mDownList.setEmptyView(findViewById(R.id.user_down_list_empty));
		mDownReceiver = new DownloadStatusReceiver();
		
		// 异步加载
		new ItemLoadTask().execute();
		
		Toast.makeText(this, "长按可删除下载条目", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		// Both actions share one receiver, and onReceive dispatches on the action string.
		IntentFilter itf = new IntentFilter("jradio.down.action");
		itf.addAction("jradio.action.play.status");
		KLocalBroadcast.registerReceiver(mDownReceiver, itf);
		super.onResume();
	}

	@Override
	protected void onPause() {
		KLocalBroadcast.unregisterReceiver(mDownReceiver);
		super.onPause();
	}

	/**
	 * Sends the service a command copy with downstat 3 and the local path. It then reloads with
	 * the item id, which makes ItemLoadTask delete the database row and drop the item from the new
	 * list.
	 */
	private void deleteDownload(final int position){
		final VodItem item = (VodItem)mDownList.getItemAtPosition(position);
		VodItem vod = new VodItem();
		vod.url_media = item.url_media;
		vod.path_local = item.path_local;
		vod.downstat = 3;
		JRServiceCtrl.download(this, vod);
		new ItemLoadTask().execute(item.id);
	}
	
	/**
	 * 根据播放状态，更新列表项的状态图标
	 */
	private void updatePlayStatus(){
		// Stays -1 unless the player reports source 37 with status 2; only then does the current
		// pgm_id decide the playing row.
		int playingID = -1;
		if(mPlayInfo.src == 37 
				&& mPlayInfo.status == 2)
			playingID = JRadioCenter.instance().getPlayerInfo().pgm_id;
			
		// Only marks items: playstate becomes 2 for the playing id and 0 for the rest. Callers
		// must notify the adapter for getView to show the new image level.
		for(VodItem item : mDownAdapter.items) 
			item.playstate = (item.id == playingID ? 2 : 0);
	}
	
	//-------------------------------------------
	
	private class DownItemViewHolder {
		TextView chnname;
		TextView pgmname;
		TextView pgmtime;
		TextView stat;
		TextView progress;
		ImageView play;
	}
	
	private class DownListAdapter extends BaseAdapter {		
		private List<VodItem> items = new ArrayList<VodItem>();
		
		public DownListAdapter(){}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public VodItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they change when items are removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(null == convertView){
				convertView = mInflater.inflate(R.layout.user_down_list_item, parent, false);
				
				DownItemViewHolder holder = new DownItemViewHolder();
				holder.chnname = (TextView)convertView.findViewById(R.id.user_down_item_chnname);
				holder.pgmname = (TextView)convertView.findViewById(R.id.user_down_item_pgmname);
				holder.pgmtime = (TextView)convertView.findViewById(R.id.user_down_item_pgmtime);
				holder.progress = (TextView)convertView.findViewById(R.id.user_down_item_progress);
				holder.stat = (TextView)convertView.findViewById(R.id.user_down_item_stat);
				holder.play = (ImageView)convertView.findViewById(R.id.user_down_item_play);
				
				convertView.setTag(holder);
			}
			
			// Views are recycled: the holder is created only when inflating, then reused through
			// the tag.
			DownItemViewHolder holder = (DownItemViewHolder)convertView.getTag();
			VodItem item = items.get(position);
			
			String chnname = "";
			String pgmname = item.name;
			// The name is split at the first space. For example, "AB CD EF" gives channel "AB" and
			// program "CD EF". With no space, the channel is empty and the program is the whole
			// name.
			int pos = item.name.indexOf(' ');
			if(pos != -1){
				chnname = item.name.substring(0, pos);
				pgmname = item.name.substring(pos + 1);
			}
			holder.chnname.setText(chnname);
			holder.pgmname.setText(pgmname);
			holder.pgmtime.setText(item.comment);
			
			holder.play.setImageLevel(item.playstate);
			holder.progress.setText(item.progress + "%");
			if(item.progress > 99){
				holder.play.setVisibility(ImageView.VISIBLE);
				holder.progress.setVisibility(TextView.GONE);
				holder.stat.setVisibility(TextView.GONE);
			} else {
				holder.play.setVisibility(ImageView.GONE);
				holder.progress.setVisibility(TextView.VISIBLE);
				holder.stat.setVisibility(TextView.VISIBLE);
				// Downstat values other than 4, 2 and 1 set no text, so the stat view keeps
				// whatever it last showed.
				if(item.downstat == 4)
					holder.stat.setText("下载失败");
				else if(item.downstat == 2)
					holder.stat.setText("下载暂停");
				else if(item.downstat == 1)
					holder.stat.setText("下载中");
			}
			
			return convertView;
		}
	}
	
	//-------------------------------------------
	
	private class DownloadStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("jradio.down.action".equals(intent.getAction())){
				// The URL goes through KUtil.tweakString before the length check; a zero-length
				// result means the broadcast is ignored.
				String url = KUtil.tweakString(intent.getStringExtra("jradio.down.url"));
				final int stat = intent.getIntExtra("jradio.down.stat", 0);
				final int progress = intent.getIntExtra("jradio.down.step", 0);
				if(url.length() > 0){
					// Rows are matched by media URL, and only the first match is updated; progress
					// comes from the step extra.
					for(VodItem item : mDownAdapter.items){
						if(url.equals(item.url_media)){
							item.downstat = stat;
							item.progress = progress;
							mDownAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if("jradio.action.play.status".equals(intent.getAction())){
				// Recomputes playstate for every row, then redraws.
				updatePlayStatus();
				mDownAdapter.notifyDataSetChanged();
			}
		}
	}
	
	//---------------------------------------
	
	// 在异步任务中加载条目
	private class ItemLoadTask extends AsyncTask<Integer, Integer, List<VodItem>> {
		public ItemLoadTask(){}
		
		@Override
		protected List<VodItem> doInBackground(Integer... params) {
			// An id above 0 requests a delete: the database row is removed first, and any item
			// with that id is also removed from the queried result.
			int id = (params.length > 0 ? params[0] : 0);  // 需要删除
			if(id > 0)
				new JRadioDB(UserDownListActivity.this).deleteDownload(params[0]);

			List<VodItem> items = new JRadioDB(UserDownListActivity.this).queryDownloadList();

			if(id > 0){
				int i = 0;
				for(; i < items.size(); i++){
					if(items.get(i).id == id)
						break;
				}
				if(i < items.size())
					items.remove(i);
			}
			
			// 附加处理：删除无效条目
			for(int i = 0; i < items.size(); i++){
				if(KUtil.isEmptyString(items.get(i).name)){
					new JRadioDB(UserDownListActivity.this).deleteDownload(items.get(i).id);
					items.remove(i);
					break;
				}
			}
			
			// merge 正在下载的进度和状态
			JRPlayDownWorker wkr = JRadioIntentService.mDownWkr.get();
			if(wkr != null){
				for(VodItem item : items){
					if(item.id == wkr.mItem.id){
						item.downstat = wkr.mItem.downstat;
						item.progress = wkr.mItem.progress;
						break;
					}
				}
			}
			
			return items;
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the background work and hidden again in onPostExecute.
			showProgressDlg(true, "请稍候", "正在加载数据 ...");
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(List<VodItem> result) {
	    	// The list is replaced in place on the UI thread, and play state is recomputed before
	    	// notifying, so the fresh items get their play icons.
	    	mDownAdapter.items.clear();
			mDownAdapter.items.addAll(result);
			updatePlayStatus();
			mDownAdapter.notifyDataSetChanged();
			showProgressDlg(false, null, null);
			super.onPostExecute(result);
		}
	}
}
