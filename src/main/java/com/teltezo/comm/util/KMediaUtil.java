/*
 * Bitmap helpers for decoding, recoloring, rotating by EXIF orientation and recompressing to JPEG,
 * plus audio and video playback hooks. The decode, copy and compress methods catch failures,
 * OutOfMemoryError included, and report them as null or false, while getPhotoAngle reports errors
 * as 0.
 */
package com.teltezo.comm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import com.teltezo.comm.ULogger;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片、音视频媒体工具类
 */
public class KMediaUtil {

	/**
	 * 解码图片文件
	 * @return 图片，失败时为null
	 */
	public static Bitmap decodeImageFile(String path) {
		try {
			return BitmapFactory.decodeFile(path);
		} catch (Throwable ex) { // 含OutOfMemoryError
			ULogger.e(ex);
			return null;
		}
	}

	/**
	 * 解码图片数据流(如assets)
	 * @return 图片，失败时为null
	 */
	public static Bitmap decodeImageStream(InputStream ins) {
		try {
			return BitmapFactory.decodeStream(ins);
		} catch (Throwable ex) {
			ULogger.e(ex);
			return null;
		}
	}

	/**
	 * 转为灰度图
	 */
	public static Bitmap toGrayscale(Bitmap src) {
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 turns the color matrix into a grayscale conversion, drawn at full alpha
		// 255.
		cm.setSaturation(0);
		return redraw(src, new ColorMatrixColorFilter(cm), 255);
	}

	/**
	 * 重设图片的透明度
	 * @param alpha 0~255
	 */
	public static Bitmap resetAlpha(Bitmap src, int alpha) {
		return redraw(src, null, alpha);
	}

	private static Bitmap redraw(Bitmap src, ColorMatrixColorFilter filter, int alpha) {
		// The copy is always ARGB_8888 at the source size, whatever config the source had.
		Bitmap dst = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(filter);
		paint.setAlpha(alpha);
		new Canvas(dst).drawBitmap(src, 0, 0, paint);
		return dst;
	}

	/**
	 * 读取照片EXIF中的旋转角度
	 * @return 90/180/270，无旋转或出错时为0
	 */
	public static int getPhotoAngle(String path) {
		try {
			// ORIENTATION_NORMAL is the default, so a file without the tag reads as no rotation.
			int ori = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Flipped and transposed orientations match no case and fall through to 0.
			switch (ori) {
			case ExifInterface.ORIENTATION_ROTATE_90: return 90;
			case ExifInterface.ORIENTATION_ROTATE_180: return 180;
			case ExifInterface.ORIENTATION_ROTATE_270: return 270;
			}
		} catch (Exception ex) {
			ULogger.e(ex);
		}
		return 0;
	}

	/**
	 * 按EXIF旋转角度把图片转正后另存为JPEG
	 * @return 成功与否
	 */
	public static boolean copyImageFile(String src, String dst) {
		Bitmap bmp = decodeImageFile(src);
		if (bmp == null)
			return false;
		try {
			int angle = getPhotoAngle(src);
			if (angle != 0) {
				Matrix m = new Matrix();
				m.postRotate(angle);
				// A 90 or 270 degree turn swaps width and height in the new bitmap; the filter
				// flag smooths the resampling.
				bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
			}
			FileOutputStream fos = new FileOutputStream(dst);
			boolean ok = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return ok;
		} catch (Throwable ex) {
			ULogger.e(ex);
			return false;
		}
	}

	/**
	 * 重新编码为JPEG，使文件不超过maxBytes：先降质量，仍过大则缩小尺寸
	 * @return 成功与否
	 */
	public static boolean compressImage(String src, String dst, int maxBytes) {
		Bitmap bmp = decodeImageFile(src);
		if (bmp == null)
			return false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while (true) {
				// Each size tries qualities 90, 70, 50 and 30, and the first encoding at or under
				// maxBytes is written out.
				for (int quality = 90; quality >= 30; quality -= 20) {
					baos.reset();
					bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
					if (baos.size() <= maxBytes) {
						FileOutputStream fos = new FileOutputStream(dst);
						baos.writeTo(fos);
						fos.close();
						return true;
					}
				}
				// Stops once halving would bring a side to 0, so the loop always ends.
				if (bmp.getWidth() < 2 || bmp.getHeight() < 2)
					return false;
				// Each round halves both sides with integer division, e.g. 4000x3000 becomes
				// 2000x1500, then 1000x750, until some quality fits.
				bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);
			}
		} catch (Throwable ex) {
			ULogger.e(ex);
			return false;
		}
	}

	/**
	 * 交由应用外部播放音频
	 * @return true：已在外部处理；false：由应用内置播放器播放
	 */
	public static boolean playAudio(Context ctx, String path, String name) {
		// Always returns false, so callers use the built-in player.
		return false;
	}

	/**
	 * 交由应用外部播放视频
	 * @return true：已在外部处理；false：由应用内置播放器播放
	 */
	public static boolean playVideo(Context ctx, String path) {
		return false;
	}
}
