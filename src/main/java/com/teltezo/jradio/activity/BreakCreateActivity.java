package com.teltezo.jradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.activity.ImageViewActivity;
import com.teltezo.activity.KBaseActivity;
import com.teltezo.comm.control.BreakNewsHelper;
import com.teltezo.comm.util.KUtil;
import com.teltezo.jradio.R;
import com.teltezo.jradio.control.BreakTopicPopupList;
import com.teltezo.jradio.control.HeaderBarViewHolder;
import com.teltezo.jradio.entry.BreakItem;
import com.teltezo.jradio.entry.MediaTopic;
import com.teltezo.jradio.entry.MediaTopicCache;
import com.teltezo.jradio.model.JRadioCenter;
import com.teltezo.jradio.service.JRServiceCtrl;

/**
 * 发布爆料
 */
public class BreakCreateActivity extends KBaseActivity implements View.OnClickListener, BreakTopicPopupList.OnPopupCloseListener {
	/** the header bar view holder */
	private HeaderBarViewHolder mHeaderViewHolder;
	/** 媒体选取/拍摄 */
	private BreakNewsHelper mHelper;
	private TextView mTxtTopic;
	private ImageView mImage;
	private View mAttachDel;
	private View mPlay;
	/** 附件面板 */
	private View mAttachEx;
	private TextView mAttachExCaption;
	private Button mAttachExTake;
	private Button mAttachExPick;
	/** 附件面板的媒体类型 */
	private int mAttachType;
	/** 所选主题 */
	private int mTopicID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_break_create);

		mHeaderViewHolder = new HeaderBarViewHolder();
		mHeaderViewHolder.attach(findViewById(R.id.header_bar),
				new HeaderBarViewHolder.OnHdrClickListener() {
					@Override
					public void onBackClick() {
						BreakCreateActivity.this.onBackPressed();
					}
				});
		mHeaderViewHolder.setTitleText(getString(R.string.title_break_create));

		mHelper = new BreakNewsHelper();
		mHelper.attach(this);

		mTxtTopic = (TextView)findViewById(R.id.break_create_topic);
		mImage = (ImageView)findViewById(R.id.break_create_image);
		mAttachDel = findViewById(R.id.break_create_attach_del);
		mPlay = findViewById(R.id.break_create_play);
		mAttachEx = findViewById(R.id.break_create_attachex);
		mAttachExCaption = (TextView)findViewById(R.id.break_create_attachex_caption);
		mAttachExTake = (Button)findViewById(R.id.break_create_attachex_take);
		mAttachExPick = (Button)findViewById(R.id.break_create_attachex_pick);

		int[] ids = {R.id.break_create_topic, R.id.break_create_attach_image, R.id.break_create_attach_audio,
				R.id.break_create_attach_video, R.id.break_create_image, R.id.break_create_attach_del,
				R.id.break_create_play, R.id.break_create_upload, R.id.break_create_giveup,
				R.id.break_create_attachex_take, R.id.break_create_attachex_pick, R.id.break_create_attachex_cancel};
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}

		MediaTopicCache cache = JRadioCenter.instance().mBreakTopicCache;
		if (getIntent().hasExtra("jr.s.param.notify.id")) {
			// 从上传通知进入：恢复正在(或最后)上传的爆料
			BreakItem item = JRadioCenter.instance().getBreakingItem();
			mTopicID = item.topic;
			setEditText(R.id.break_create_content, item.content);
			mHelper.setMedia(item.media_type, item.media_url);
		} else if (cache.size() > 0) {
			mTopicID = cache.getByIndex(0).id;
		}
		MediaTopic topic = cache.getByID(mTopicID);
		mTxtTopic.setText(topic != null ? topic.name : "");
		showMedia();
	}

	@Override
	public void onClick(View v) {
		int type = mHelper.getMediaType();
		switch (v.getId()) {
		case R.id.break_create_topic:
			BreakTopicPopupList.popup(v, this, mTopicID, null);
			break;
		case R.id.break_create_attach_image:
			showAttachEx(3, "添加图片", "拍照", "从相册选取");
			break;
		case R.id.break_create_attach_audio:
			showAttachEx(2, "添加语音", "录音", "选取音频");
			break;
		case R.id.break_create_attach_video:
			showAttachEx(1, "添加视频", "录像", "选取视频");
			break;
		case R.id.break_create_attachex_take:
			mAttachEx.setVisibility(View.GONE);
			mHelper.take(mAttachType);
			break;
		case R.id.break_create_attachex_pick:
			mAttachEx.setVisibility(View.GONE);
			mHelper.pick(mAttachType);
			break;
		case R.id.break_create_attachex_cancel:
			mAttachEx.setVisibility(View.GONE);
			break;
		case R.id.break_create_attach_del:
			mHelper.reset();
			showMedia();
			break;
		case R.id.break_create_image:
		case R.id.break_create_play:
			if (type == 3) {
				ImageViewActivity.viewImage(this, mHelper.getMediaPath());
			} else if (type == 1) {
				JRServiceCtrl.playVideo(this, mHelper.getMediaPath());
			} else if (type == 2) {
				JRServiceCtrl.playAudio(this, mHelper.getMediaPath(), getString(R.string.title_break_create));
			}
			break;
		case R.id.break_create_upload:
			upload();
			break;
		case R.id.break_create_giveup:
			finish();
			break;
		}
	}

	@Override
	public void onPopupClose(int index, int id, String name) {
		mTopicID = id;
		mTxtTopic.setText(name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mHelper.onActivityResult(requestCode, resultCode, data);
		showMedia();
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** 附件面板：拍摄或选取 */
	private void showAttachEx(int type, String caption, String take, String pick) {
		mAttachType = type;
		mAttachExCaption.setText(caption);
		mAttachExTake.setText(take);
		mAttachExPick.setText(pick);
		mAttachEx.setVisibility(View.VISIBLE);
	}

	/** 显示附件：图片、语音或视频 */
	private void showMedia() {
		int type = mHelper.getMediaType();
		mImage.setVisibility(type != 0 ? View.VISIBLE : View.GONE);
		mAttachDel.setVisibility(type != 0 ? View.VISIBLE : View.GONE);
		mPlay.setVisibility(type == 1 || type == 2 ? View.VISIBLE : View.GONE);
		if (type == 3) {
			JRadioCenter.instance().setImageLazily(mImage, mHelper.getMediaPath(), true);
		} else if (type == 2) {
			mImage.setImageResource(R.drawable.break_mediatype_audio);
		} else {
			mImage.setImageResource(R.drawable.img_loading_selector);
		}
	}

	/** 后台上传，进度见通知栏 */
	private void upload() {
		String content = getEditText(R.id.break_create_content);
		if (KUtil.isEmptyString(content)) {
			Toast.makeText(this, "请输入爆料内容", Toast.LENGTH_SHORT).show();
		} else if (JRadioCenter.instance().mIsBreaking.get()) {
			Toast.makeText(this, "上一条爆料正在上传，请稍候", Toast.LENGTH_SHORT).show();
		} else {
			JRServiceCtrl.breaknews(this, mTopicID, content, mHelper.getMediaType(), mHelper.getMediaPath());
			Toast.makeText(this, "正在后台上传爆料", Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
