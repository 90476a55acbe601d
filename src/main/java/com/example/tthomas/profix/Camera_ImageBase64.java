/*
 * Converts between Bitmaps and Base64 text. encode compresses to JPEG at quality 100 and recycles
 * the passed bitmap, so callers must not reuse it. decode drops everything up to the first comma,
 * such as a data-URI prefix, before decoding.
 */
package com.example.tthomas.profix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Camera_ImageBase64 {

	final String TAG = this.getClass().getSimpleName();

	public static String encode(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();		
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();		
		if(bitmap != null && !bitmap.isRecycled()){ bitmap.recycle(); }
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}

	public static Bitmap decode(String base64str) {
		// Without a comma, indexOf returns -1 and the whole string is decoded.
		byte[] byteArray = Base64.decode(base64str.substring(base64str.indexOf(",")+1), Base64.DEFAULT);
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		return bitmap;
	}

}
