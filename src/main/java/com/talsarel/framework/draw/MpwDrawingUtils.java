package com.talsarel.framework.draw;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MpwDrawingUtils {

	/**
	 * Decodes the file with a power-of-two sample size that keeps both sides at least maxDim
	 * (4000x3000 with maxDim 800 gives 2000x1500). With rotateByExif the bitmap is turned upright
	 * by the file's EXIF orientation (camera and gallery photos). Null when the file is missing or
	 * cannot be decoded.
	 */
	public static Bitmap decodeFile(File f, int maxDim, boolean rotateByExif) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);

		int width = bounds.outWidth, height = bounds.outHeight;
		int scale = 1;
		while (width / 2 >= maxDim && height / 2 >= maxDim) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), options);

		if (bitmap != null && rotateByExif) {
			int degrees = 0;
			try {
				switch (new ExifInterface(f.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
				}
			} catch (IOException e) {
			}
			if (degrees != 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			}
		}
		return bitmap;
	}

	public static Bitmap getAssetBitmap(Context context, String assetPath) throws IOException {
		InputStream is = context.getAssets().open(assetPath);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
	}

	/**
	 * The file path of a file:// URI, or of a content:// URI through the MediaStore DATA column.
	 * Otherwise (no row, other scheme) the URI's path part, which may name no existing file.
	 */
	public static String getRealPathFromURI(Context context, Uri uri) {
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && !cursor.isNull(0)) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}

	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}
	}
}
