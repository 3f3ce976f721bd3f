/*
 * Runs the library's list, media bar and two-thumb seek bar under Robolectric on a plain Activity.
 * Each test drives the widget with synthetic touches or clicks. It then runs the main looper so
 * posted work completes, and checks listener calls, view state or reported values.
 */
package com.teltezo.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.teltezo.comm.control.KXListViewHolder;
import com.teltezo.comm.mp.KMPViewHolder;
import com.teltezo.comm.widget.SeekBarWithTwoThumb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The library controls on their own layouts: pull-to-refresh list, inline media bar, two-thumb seek bar. */
@RunWith(RobolectricTestRunner.class)
public class LibraryControlsTest {
	private Activity act;

	@Before
	public void setUp() {
		// setup drives the activity through create, start and resume, so views can be attached and
		// laid out.
		act = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle() {
		// Runs the main looper's tasks, including those delayed by up to 2 s of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static MotionEvent touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now; meta state is 0.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	@Test
	public void pullToRefreshAndLoadMoreCallTheListener() {
		// calls[0] counts refreshes and calls[1] counts load-more requests.
		final int[] calls = new int[2];
		ListView list = new ListView(act);
		act.setContentView(list);
		KXListViewHolder holder = new KXListViewHolder();
		holder.attach(list);
		holder.setOnRefreshListener(new KXListViewHolder.OnRefreshListener() {
			public void onRefresh() { calls[0]++; }
			public void onLoadMore() { calls[1]++; }
		});
		// Forty rows make the list taller than the window, so it can scroll to a real end.
		String[] rows = new String[40];
		java.util.Arrays.fill(rows, "row");
		list.setAdapter(new ArrayAdapter<String>(act, android.R.layout.simple_list_item_1, rows));
		idle();

		// 下拉超过头部一半后松开
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 0));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 400));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 400));
		idle();
		// Exactly one refresh and no load-more after the pull.
		assertArrayEquals(new int[] {1, 0}, calls);
		// Ends the refresh before the scroll part starts.
		holder.finishLoad();
		idle();

		// 滚动停在末尾
		list.setSelection(list.getCount() - 1);
		idle();
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		// Calls the holder's scroll listener directly with the idle state, as if a fling had just
		// stopped at the end.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertArrayEquals(new int[] {1, 1}, calls);
		// The footer shows while loading more, and finishLoad removes it.
		assertEquals(1, list.getFooterViewsCount());
		holder.finishLoad();
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void mediaBarPlaysAndPausesAVideoPath() {
		View root = LayoutInflater.from(act).inflate(R.layout.mediaplayer_layout, null);
		act.setContentView(root);
		KMPViewHolder mp = new KMPViewHolder();
		mp.attach(root);
		VideoView video = (VideoView) root.findViewById(R.id.mp_videoview);
		ImageView btn = (ImageView) root.findViewById(R.id.mp_control_playpause);

		mp.setVideoPath("/sdcard/video/clip.mp4");
		assertEquals("/sdcard/video/clip.mp4", shadowOf(video).getVideoURIString());
		// The loading indicator stays visible until the player reports it is prepared.
		assertEquals(View.VISIBLE, root.findViewById(R.id.mp_pb_loading).getVisibility());
		// The host's player reports the media ready.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertTrue(video.isPlaying());
		assertEquals(View.GONE, root.findViewById(R.id.mp_pb_loading).getVisibility());
		// While playing, the button shows the pause level; a click toggles both playback and the
		// level.
		assertEquals(KMPViewHolder.IMAGE_LEVEL_PAUSE, btn.getDrawable().getLevel());

		btn.performClick();
		assertFalse(video.isPlaying());
		assertEquals(KMPViewHolder.IMAGE_LEVEL_PLAY, btn.getDrawable().getLevel());
		btn.performClick();
		assertTrue(video.isPlaying());
	}

	@Test
	public void draggingAThumbReportsItsPercentage() {
		// -1 marks values the listener has not yet set.
		final int[] got = {-1, -1};
		SeekBarWithTwoThumb bar = new SeekBarWithTwoThumb(act);
		bar.setSeekBarChangeListener(new SeekBarWithTwoThumb.SeekBarChangeListener() {
			public void SeekBarValueChanged(int left, int right) { got[0] = left; got[1] = right; }
		});
		act.setContentView(bar, new ViewGroup.LayoutParams(300, 40));
		idle();
		// The track is sized in onMeasure from the laid-out height, so on the window's next layout pass.
		bar.requestLayout();
		idle();
		int thumbW = BitmapFactory.decodeResource(act.getResources(), R.drawable.mp_seek_thumb_normal).getWidth();
		// The thumb centre can move from thumbW/2 to 300 - thumbW/2, so the usable track is the
		// width minus one thumb. Example: thumbW 40 gives track 260; dragging to 20 + 130 = 150
		// expects 130 * 100 / 260 = 50 for the left thumb, while the right thumb stays at 100.
		int track = 300 - thumbW;

		// 拿起左滑块, 拖到进度条中点
		bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, thumbW / 2, 20));
		bar.onTouchEvent(touch(MotionEvent.ACTION_MOVE, thumbW / 2 + track / 2, 20));
		bar.onTouchEvent(touch(MotionEvent.ACTION_UP, thumbW / 2 + track / 2, 20));
		assertArrayEquals(new int[] {(track / 2) * 100 / track, 100}, got);
	}
}
