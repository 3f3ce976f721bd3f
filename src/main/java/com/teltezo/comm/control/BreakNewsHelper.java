/*
 * Starts media capture or selection from a host activity and turns the activity's result into a
 * media type and a file path, which are kept in two fields. A caller attaches the activity first
 * and calls pick or take. It then forwards every onActivityResult to this helper, which checks the
 * request code itself. pick and take both go through onRequest, which launches a system picker,
 * the video or image camera, or the voice recorder activity. onActivityResult then resolves a
 * content URI through a media-store query, or reads the path that the recorder returned.
 */
package com.teltezo.comm.control;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;

import com.teltezo.activity.KBaseActivity;
import com.teltezo.activity.VoiceRecorderActivity;
import com.teltezo.comm.util.KStorage;
import com.teltezo.comm.util.KUtil;
import com.teltezo.comm.widget.KPopupDialog;

import java.io.File;

/**
 * 媒体选取/拍摄辅助类：
 * 1 同时支持图像、视频、音频等三种媒体的选取或拍摄
 * 2 可通过setMedia恢复之前的状态（音频、视频、图像）
 * 媒体类型：0 无，1 视频，2 音频，3 图像
 */
public class BreakNewsHelper {
	// 后续的任何数字，都应该明确必须大于该值
	private final static int REQCODE_PICK_MEDIA=0x100;
	// 视频（直接录制）
	private final static int REQCODE_TAKE_VIDEO=REQCODE_PICK_MEDIA+1; 
	// 音频（直接录制）
	private final static int REQCODE_TAKE_AUDIO=REQCODE_PICK_MEDIA+2; 
	// 图像（直接拍摄）
	private final static int REQCODE_TAKE_IMAGE=REQCODE_PICK_MEDIA+3; 
	
	// 当前调用者activity
	private KBaseActivity mActivity;
	// 正在处理的媒体类型
	private int mMediaType=0;
	// 正在处理的媒体路径/用户选择的媒体路径
	private String mMediaPath="";
	
	/**
	 * 重要：必须调用。调用方一般于onCreate中attach
	 * @param activity 调用者activity
	 */
	public void attach(KBaseActivity activity) {
		this.mActivity=activity;
	}
	
	/**
	 * 数据恢复时，设置媒体信息。
	 * @param mediaType : 正在处理的媒体
	 * @param mediapath : 正在处理的媒体路径/用户选择的媒体路径
	 */
	public void setMedia(int mediaType, String mediapath) {
		// A negative type leaves the current type untouched, and an empty path keeps the previous
		// path, so either value can be restored on its own.
		if (mediaType >= 0) {
			this.mMediaType = mediaType;
		}
		if (!KUtil.isEmptyString(mediapath)) {
			this.mMediaPath = mediapath;
		}
	}
	
	/**
	 * 获取当前正在编辑的媒体信息，如果没有，返回0
	 * @return 返回媒体类型
	 */
	public int getMediaType() {
		return mMediaType;
	}
	
	/**
	 * 获取当前正在编辑的媒体信息
	 * @return 媒体文件路径
	 */
	public String getMediaPath() {
		return mMediaPath;
	}
	
	/**
	 * 重置媒体类型
	 */
	public void reset() {
		// Only the type is cleared and mMediaPath keeps its last value, so callers should check
		// getMediaType before using the path.
		mMediaType = 0;
	}
	
	/**
	 * 请求选择媒体。调用前必须先attach
	 * @param mediaType 期望选择的媒体类型
	 */
	public void pick(int mediaType) {
		this.onRequest(REQCODE_PICK_MEDIA, mediaType);
	}
	
	/**
	 * 请求拍摄媒体。调用前必须先attach
	 * @param mediaType 期望拍摄的媒体类型
	 */
	public void take(int mediaType) {
		// Types other than 1, 2 and 3 start nothing and leave the state unchanged.
		if (mediaType == 1) {
			this.onRequest(REQCODE_TAKE_VIDEO, 1);
		} else if (mediaType == 2) {
			this.onRequest(REQCODE_TAKE_AUDIO, 2);
		} else if (mediaType == 3) {
			this.onRequest(REQCODE_TAKE_IMAGE, 3);
		}
	}
	
	/**
	 * attach之后，其Activity的onActivityResult中，必须调用此方法。调用前无需判断requestCode
	 * @return 是否已拍摄/选择媒体
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result other than RESULT_OK, such as a cancelled capture, sets the type to 0 so the
		// method returns false; the path is left as it was.
		if (resultCode == Activity.RESULT_OK){
			// pickMedia already stored the requested type before launching, so a successful pick
			// keeps that type and only replaces the path; a pick that resolves no path still
			// returns true with an empty path.
			if (requestCode == REQCODE_PICK_MEDIA){
				mMediaPath = "";
				if (data != null) {
					this.onPickMediaResult(data);
				} else {
					// 没有媒体被选中时，有可能返回空的Intent
					mMediaType = 0;
				}
			}else if (requestCode == REQCODE_TAKE_IMAGE) {
				// The camera wrote to the file chosen in onRequest, whose full path is already in
				// mMediaPath, so only the type is set here.
				mMediaType = 3;
			}else if (requestCode == REQCODE_TAKE_AUDIO) {
				// VoiceRecorderActivity hands back the recorded file's path under this extra key.
				mMediaPath = data.getStringExtra("voice.recorder.file");
				mMediaType = 2;
			}else if (requestCode == REQCODE_TAKE_VIDEO){ 
				// The capture result carries a content URI, and the path comes from the DATA
				// column of its first row; with no row the previous path is kept.
				Uri uriVideo = data.getData(); 
				//根据录像的uri取出录像路径 
				Cursor cursor = mActivity.getContentResolver().query(uriVideo, null, null, null, null); 
				if (cursor.moveToNext()) {
					mMediaPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)); 
				}
				cursor.close();
				mMediaType = 1;
			} 
		}else{
			mMediaType = 0;
		}
		return mMediaType!=0;
	}
	
	//---------- 内部方法 ----------
	
	// 发起请求
	private void onRequest(int reqcode,int mediatype) {
		switch (reqcode){
		case REQCODE_PICK_MEDIA : // 相册中选取照片、音频、视频
			{
				this.pickMedia(mediatype);
			}
			break;
		case REQCODE_TAKE_VIDEO: // 视频（直接录制）
			if (KStorage.isExternalStorageWriteable()) {
				mMediaType = 1;
				Intent it1 = new Intent(
						MediaStore.ACTION_VIDEO_CAPTURE);
				// A quality extra of 0 requests the low-quality video setting.
				it1.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);// 视频质量
				mActivity.startActivityForResult(it1, REQCODE_TAKE_VIDEO);
			}else
				KPopupDialog.msgBox(mActivity, "错误", Html.fromHtml("您的手机没有存储设备，<br>无法完成后续操作。"));
			break;
		case REQCODE_TAKE_AUDIO: // 音频（直接录制）
			if (KStorage.isExternalStorageWriteable()) {
				mMediaType = 2;
				Intent intent=new Intent(mActivity,VoiceRecorderActivity.class);
				mActivity.startActivityForResult(intent, REQCODE_TAKE_AUDIO);
			}else
				KPopupDialog.msgBox(mActivity, "错误", Html.fromHtml("您的手机没有存储设备，<br>无法完成后续操作。"));
			break;
		case REQCODE_TAKE_IMAGE: // 图像（直接拍摄）
			if (KStorage.isExternalStorageWriteable()) {
				mMediaType = 3;
				// 新建拍照intent
				Intent it2 = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// 创建拍照时图片存放路径和文件名
				mMediaPath = KStorage.getPicturePath();
				// 设置拍照时的图像的文件名称
				String s = "p_" + System.currentTimeMillis()
						+ ".jpg";
				// 未完整的路径
				File outIntent = new File(mMediaPath);
				// 如果路径不存在就会创建
				if (!outIntent.exists()) {
					outIntent.mkdirs();// 创建文件夹的方法
				}
				// 通过路径和名称共同创建新文件
				File out = new File(mMediaPath, s);
				// 获取完整路径
				mMediaPath += s;
				// 转换URI
				Uri uri = Uri.fromFile(out);
				//设置拍摄后的图像存放路径url
				it2.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				// 设置拍摄后的图像 质量。括号里填0为低，填1为高
				it2.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				// 开始拍照
				mActivity.startActivityForResult(it2, REQCODE_TAKE_IMAGE);
			}else
				KPopupDialog.msgBox(mActivity, "错误", Html.fromHtml("您的手机没有存储设备，<br>无法完成后续操作。"));
			break;
		}
	}
	
	// 相册选取照片或媒体
	private void pickMedia(int mediatype) {
		// The type is stored before launching because the pick result carries only a URI and gives
		// no media type.
		mMediaType=mediatype;
		// 相册中选择照片
		if(mMediaType==3){ 
			Intent it = new Intent(Intent.ACTION_PICK);
			it.setType("image/*");
			mActivity.startActivityForResult(it, REQCODE_PICK_MEDIA);
		}
		// 选择音频
		else if(mMediaType==2){
			Intent intent = new Intent();   
			 /* Type设定为audio */
	        intent.setType("audio/*");    
	        /* 使用Intent.ACTION_GET_CONTENT这个Action */
	        intent.setAction(Intent.ACTION_GET_CONTENT);
	        /* 选取音频后返回本画面 */
	        mActivity.startActivityForResult(Intent.createChooser(intent, "选取音频"), REQCODE_PICK_MEDIA);
		}
		// 相册中选择视频
		else if(mMediaType==1){
			Intent it = new Intent(Intent.ACTION_PICK);
            // 想要展示的数据类型 是video
        	it.setType("video/*");
        	mActivity.startActivityForResult(it, REQCODE_PICK_MEDIA); 
		}
	}
	
	// 处理选择图片/音频/视频的结果
	private void onPickMediaResult(Intent data) {
		mMediaPath="";
		Uri mediaUri = data.getData();
		// 获取图像对应文件路径；或视频文件、音频文件路径
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = mActivity.getContentResolver().query(mediaUri,
				proj, null, null, null);
		// The path is read from the first row only; if the query returns no row, mMediaPath stays
		// empty.
		if (cursor.moveToFirst()) {
			int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			mMediaPath = cursor.getString(column_index); // 媒体路径
		}
		cursor.close();
	}
}
