/*
 * Loads the avatar images of a TvPlay's DJs in the background and rotates them in a ViewSwitcher
 * every 5 seconds. setPlayData calls stopTask to cancel any running load and pending rotation,
 * then starts AvartarLoadTask, which decodes one JPEG per DJ id into the shared mDrawables list.
 * Its onPostExecute shows the first image, hides the switcher when nothing loaded, and schedules
 * AvatarTurner when more than one image exists. AvatarTurner then advances mCurIndex around the
 * list and reposts itself.
 */
package com.teltezo.jradio.control;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.teltezo.comm.ULogger;
import com.teltezo.comm.util.KMediaUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.entry.TvPlay;
import com.teltezo.jradio.model.JRadioCenter;

import java.util.ArrayList;
import java.util.List;

//-- 主播头像列表控制类



public class PlayDJAvatarViewHolder
{
	private ViewSwitcher mAlbumSwitcher;
	private LayoutInflater mInflater;
	private Handler mHandler;
	
	/**
	 * Index into mDrawables of the image on screen; stopTask sets it to -1 and a finished load
	 * sets it to 0.
	 */
	private int mCurIndex = 0;
	private AvatarTurner mTunner;
	private AvartarLoadTask mLoadTask;
	private List<Drawable> mDrawables;
	
	private TvPlay mPlay; 
	
	public PlayDJAvatarViewHolder(View viewSwitcher1, Handler handler)
	{
		mAlbumSwitcher = (ViewSwitcher) viewSwitcher1;
		mInflater = LayoutInflater.from(viewSwitcher1.getContext());
		mHandler = handler;
		
		mTunner = new AvatarTurner();
		mLoadTask = null;	
		mDrawables = new ArrayList<Drawable>();
		mPlay = null;
		
		// Each of the switcher's two child views gets an AlbumViewHolder tag, so onPostExecute and
		// AvatarTurner reach its ImageView through getTag.
		mAlbumSwitcher.setFactory(new ViewSwitcher.ViewFactory() 
		{
			@Override
			public View makeView()
			{
				View view = mInflater.inflate(R.layout.audio_play_dj_album, null);			
				view.setLayoutParams(new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
				AlbumViewHolder holder = new AlbumViewHolder();
				holder.photo = (ImageView) view.findViewById(R.id.audio_play_act_dj_avatar);
				view.setTag(holder);
				return view;
			}
		});
		
		mAlbumSwitcher.setInAnimation(AnimationUtils.loadAnimation(
				mAlbumSwitcher.getContext(), R.anim.kslide_in_right));
		mAlbumSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
				mAlbumSwitcher.getContext(), R.anim.kslide_out_left));		
	}
	
	//-- 由外部调用，用以显示这个界面
	public void setPlayData(TvPlay item1)
	{
		// This is a reference comparison, so passing the same play object again does not restart
		// the load or the rotation.
		if(mPlay != item1) 
		{
			mPlay = item1;
			
			stopTask();
			mLoadTask = new AvartarLoadTask();
			mLoadTask.execute(item1);
		}
	}
	
	private void stopTask()
	{
		// The pending rotation is removed before the list is cleared, so the turner does not run
		// against an emptied or half-loaded list.
		mHandler.removeCallbacks(mTunner);
		
		mCurIndex = -1;
		mDrawables.clear();
		
		if(mLoadTask != null)
		{
			try {
				mLoadTask.cancel(true);
			} catch (Exception e) {}
		}
		mLoadTask = null;
	}
	
	
	private class AlbumViewHolder
	{	
		public ImageView photo;
	}
	

	//-- 装载图片的异步任务
	private class AvartarLoadTask extends AsyncTask<TvPlay, Void, Void>
	{
		public AvartarLoadTask()
		{
			super();
		}

		@Override
		protected Void doInBackground(TvPlay... params)
		{
			//加载主播头像图片
			Resources res = mAlbumSwitcher.getResources();
			TvPlay play = params[0];
			
			// Stops between files once cancelled; a file that decodes to null or throws is
			// skipped, so mDrawables can hold fewer entries than djids.
			for(int i = 0; !isCancelled() && i < play.djids.length; i++) 
			{
				try {
					Bitmap img = KMediaUtil.decodeImageFile(JRadioCenter.DJ_DIR + play.djids[i] + ".jpg");
					if(img != null) 
						mDrawables.add(new BitmapDrawable(res, img));
					
				} catch (Exception e) { ULogger.i(e); }
			}
			
			return null;
		}

		@Override
		protected void onCancelled()
		{
			mLoadTask = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mLoadTask = null;
			mCurIndex = 0;
			
			if(!mDrawables.isEmpty())
			{
				// 显示
				AlbumViewHolder holder = (AlbumViewHolder)
						mAlbumSwitcher.getCurrentView().getTag();
				holder.photo.setImageDrawable(mDrawables.get(mCurIndex));
				
				// A single image is shown without rotation.
				if(mDrawables.size() > 1)
					mHandler.postDelayed(mTunner, 5000);//轮播
			}
			
			mAlbumSwitcher.setVisibility(mDrawables.isEmpty() ? 
					View.INVISIBLE : View.VISIBLE);	
			
			super.onPostExecute(result);
		}		
	}
	
	
	
	//-- 头像轮播控制
	private class AvatarTurner implements Runnable
	{
		@Override
		public void run()		
		{
			if(!mDrawables.isEmpty())
			{
				// With 3 images, index 2 becomes 3 % 3 = 0, so the rotation wraps to the first
				// image.
				mCurIndex++;
				mCurIndex %= mDrawables.size();
				
				// The hidden next view is filled before showNext, so the slide-in animation
				// already shows the new image.
				AlbumViewHolder holder = (AlbumViewHolder)
						mAlbumSwitcher.getNextView().getTag();
				holder.photo.setImageDrawable(mDrawables.get(mCurIndex));
				mAlbumSwitcher.showNext();
				
				if(mDrawables.size() > 1)
					mHandler.postDelayed(this, 5000);//轮播
			}
		}
		
	}
	
	
}
