/*
 * Helpers for photos on disk: a sampled decode that keeps a bitmap near a requested size, and a
 * matrix that turns the picture upright from its EXIF tag.
 */
package com.tc.yuanshi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public class YSBitmapUtil {
	private static final String TAG = YSBitmapUtil.class.getSimpleName();

	/**
	 * Decodes the file, scaled down by powers of two while both sides stay at least w and h; 0 and
	 * 0 decode it whole.
	 */
	public static Bitmap getBitmapFromFile(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (w > 0 && h > 0) {
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = 1;
			// Doubles while halving again would keep both sides at or above the target: a 1000x800
			// picture asked for 200x200 stops at 4, giving 250x200.
			while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
				sampleSize *= 2;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * The rotation that turns the picture upright, from its EXIF orientation.
	 */
	public static Matrix getRotateMatrix(String path) {
		Matrix matrix = new Matrix();
		// Orientations other than the three rotations, and files whose EXIF cannot be read, leave
		// the identity matrix.
		try {
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		} catch (IOException e) {
			Log.e(TAG, "getRotateMatrix", e);
		}
		return matrix;
	}
}
