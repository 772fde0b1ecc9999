package com.al.salam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.al.salam.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapUtils {

	private static final int QR_CODE_SIZE = 400;

	private static final int VIDEO_FRAME_WIDTH = 480;

	/**
	 * Decodes a scaled-down copy of an image file. The sample size is largeSample for images wider
	 * than 800 px, mediumSample above 400 px and smallSample otherwise. The result is then
	 * re-encoded as JPEG from quality downward in steps of 10 until it takes at most maxKB
	 * kilobytes. Returns null when the file cannot be decoded.
	 */
	public static Bitmap getImage(String path, int largeSample, int mediumSample,
			int smallSample, int quality, int maxKB) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, newOpts);
		int w = newOpts.outWidth;
		int sampleSize = smallSample;
		if (w > 800) {
			sampleSize = largeSample;
		} else if (w > 400) {
			sampleSize = mediumSample;
		}
		newOpts.inJustDecodeBounds = false;
		newOpts.inSampleSize = sampleSize;// 设置采样率
		Bitmap bitmap = BitmapFactory.decodeFile(path, newOpts);
		if (bitmap == null) {
			return null;
		}
		return compressImage(bitmap, quality, maxKB);
	}

	private static Bitmap compressImage(Bitmap image, int quality, int maxKB) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = quality;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		while (baos.toByteArray().length / 1024 > maxKB && options > 10) {
			options -= 10;
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
		image.recycle();
		return bitmap;
	}

	/**
	 * The first frame of a video file, scaled down to at most 480 px wide, or null.
	 */
	public static Bitmap getVideoFrame(String path) {
		Bitmap frame = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			frame = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			Log.d("BitmapUtils", "no frame in " + path);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (frame != null && frame.getWidth() > VIDEO_FRAME_WIDTH) {
			int height = frame.getHeight() * VIDEO_FRAME_WIDTH / frame.getWidth();
			Bitmap scaled = Bitmap.createScaledBitmap(frame, VIDEO_FRAME_WIDTH, height, true);
			if (scaled != frame) {
				frame.recycle();
			}
			frame = scaled;
		}
		return frame;
	}

	/**
	 * The thumbnail of a downloaded video. The frame is saved beside the video as key + ".jpg", so
	 * it is taken from the video only once. A video whose frame cannot be read shows the default
	 * image, so it can still be opened.
	 */
	public static Bitmap getVideoFrame(Context context, String key, String path) {
		FileUtils fileUtils = new FileUtils(context);
		String frameName = key + ".jpg";
		if (fileUtils.isFileExists(frameName) && fileUtils.getFileSize(frameName) != 0) {
			Bitmap bitmap = BitmapFactory.decodeFile(fileUtils.getFilePath(frameName));
			if (bitmap != null) {
				return bitmap;
			}
		}
		Bitmap frame = getVideoFrame(path);
		if (frame == null) {
			return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_image);
		}
		try {
			fileUtils.saveBitmap(frameName, frame);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return frame;
	}

	/**
	 * 生成二维码: a black on white QR code of the content.
	 */
	public static Bitmap generateQRCode(String content) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
				QR_CODE_SIZE, QR_CODE_SIZE, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
