package com.teltezo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltezo.comm.R;
import com.teltezo.comm.util.KLazyImageLoader;
import com.teltezo.comm.widget.ZoomImageView;

/**
 * Image Viewer 全屏浏览图片的Activity
 */
public class ImageViewActivity extends KBaseActivity {
	
	public static void viewImage(Context context, String imgpath) {
		// A null path starts nothing.
		if (imgpath != null) {
			Intent intent = new Intent(context, ImageViewActivity.class);
			intent.putExtra("_data", imgpath);
			context.startActivity(intent);
		}
	}

	private ZoomImageView mImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mImageView = new ZoomImageView(this);
		mImageView.setBackgroundResource(android.R.color.black);
		setContentView(mImageView);
		
		String path = getIntent().getStringExtra("_data");
		mImageView.setImageResource(R.drawable.img_loading_selector); // 默认值
		mImageView.setMaxZoom(6.0f);
		if (path.startsWith("http://"))
		    KLazyImageLoader.setImageLazily(mImageView, path, 0, false, false); // 通过网络加载
		else
		    KLazyImageLoader.setImageLazily(mImageView, path, 2, false, false);
	}
}
