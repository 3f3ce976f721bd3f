/*
 * Supplies a looping channel strip for a Gallery. It offers 10000 positions over 10 channel images
 * and reuses a single ImageView per channel. Selection changes are debounced: each one cancels the
 * pending switch task and posts it again 1 second later, so the task runs only once scrolling
 * rests. The selected position shows the pressed image and all others show the normal image.
 */
package com.teltezo.jradio.control;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.teltezo.comm.util.KScreen;
import com.teltezo.jradio.R;

public class PlayChnGalleryAdapter extends BaseAdapter implements
		AdapterView.OnItemSelectedListener {
	
	/**
	 * Not read in this class; getView uses the literal 10.
	 */
	public static final int CHANNEL_CNT = 10;
	
	/**
	 * Indices 0 to 9 are normal images and 10 to 19 pressed ones, so the pressed image for channel
	 * i is at i + 10.
	 */
	private int[] mChnImageIDs = {
			R.drawable.audio_play_chn01_normal, R.drawable.audio_play_chn07_normal,
			R.drawable.audio_play_chn05_normal, R.drawable.audio_play_chn03_normal,
			R.drawable.audio_play_chn06_normal, R.drawable.audio_play_chn04_normal,
			R.drawable.audio_play_chn02_normal, R.drawable.audio_play_chn09_normal,
			R.drawable.audio_play_chn08_normal, R.drawable.audio_play_chn10_normal,
			                   
			R.drawable.audio_play_chn01_press, R.drawable.audio_play_chn07_press,
			R.drawable.audio_play_chn05_press, R.drawable.audio_play_chn03_press,
			R.drawable.audio_play_chn06_press, R.drawable.audio_play_chn04_press,
			R.drawable.audio_play_chn02_press, R.drawable.audio_play_chn09_press,
			R.drawable.audio_play_chn08_press, R.drawable.audio_play_chn10_press
			};
	
	private Context mContext;
	private Handler mHandler;
	private Runnable mSwitchTask;
	/**
	 * Starts at 0, so position 0 counts as selected until the first selection event; -1 means
	 * nothing is selected.
	 */
	private int mSelection;
	private SparseArray<ImageView> mImageViews;
	
	public PlayChnGalleryAdapter(Context context, Handler handler, Runnable switchTask) {
		mContext = context;
		mHandler = handler;
		mSwitchTask = switchTask;
		mImageViews = new SparseArray<ImageView>();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View itemView,int position, long itemID) {
		if (mSelection != position) {
			mHandler.removeCallbacks(mSwitchTask);
			mSelection = position;
			super.notifyDataSetChanged();
			// Reposting after removeCallbacks means only the last selection in any 1-second burst
			// triggers the switch.
			mHandler.postDelayed(mSwitchTask, 1000);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		mHandler.removeCallbacks(mSwitchTask);
		if (mSelection != -1) {
			mSelection = -1;
			super.notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		// A large count lets the strip scroll a long way while position % 10 repeats the channels.
		return 10000;
	}
	
	@Override
	public Object getItem(int position) {
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int chnIdx = position % 10;
		// convertView is ignored. Each channel index always returns its cached view, created on
		// first use.
		ImageView imgView = mImageViews.get(chnIdx);
		if (imgView == null) {
			imgView = new ImageView(mContext);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(
					(int) (101 * KScreen.density), (int) (72 * KScreen.density));
			imgView.setLayoutParams(lp);
			mImageViews.append(chnIdx, imgView);
			// -1 never equals a valid image index, so the first pass always sets an image.
			imgView.setTag(-1);
		}
		
		// For example, selected position 23 maps to channel 3 and image index 13.
		if (position == mSelection) chnIdx += 10;
		//当前选中的，或者已经更换成选中的，跳过改变资源的步骤
		int oldid = (Integer)imgView.getTag();
		if (oldid != chnIdx) {
			imgView.setImageResource(mChnImageIDs[chnIdx]);
			imgView.setTag(chnIdx);
		}
		return imgView;
	}
}
