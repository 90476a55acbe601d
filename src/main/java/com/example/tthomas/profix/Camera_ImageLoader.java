package com.example.tthomas.profix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * This utility provides light image loading methods 
 * It doesn't have any asynchronous, multi-thread, time consuming or cacheing logic
 * It is just for simple loading of arbitrary image dimensions as Bitmap or Drawable
 */
public class Camera_ImageLoader {

	/**
	 * Protected so Camera_PhotoLoader can extend it.
	 */
	protected Camera_ImageLoader() {
		// Exists only to defeat instantiation.
	}
	//VARIABLES
	private static Camera_ImageLoader instance = null;

	private int width = 128;
	private int height = 128;
	private String filePath;
	
	/**
	 * Lazily builds one shared loader. The null check is repeated inside the lock so only one
	 * instance is created.
	 */
	public static Camera_ImageLoader init() {
		if (instance == null) {
			synchronized(Camera_ImageLoader.class) {
				if (instance == null) {
					instance = new Camera_ImageLoader();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Settings persist between callers of the shared instance.
	 */
	public Camera_ImageLoader from(String filePath){
		this.filePath = filePath;
		return this;
	}
	
	/**
	 * Takes height first, while calculateInSampleSize takes width first.
	 */
	public Camera_ImageLoader requestSize(int height, int width){
		this.height = height;
		this.width = width;
		return this;
	}
	
	public Bitmap getBitmap() throws FileNotFoundException{
		if(new File(filePath).exists()){			
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions. The second pass decodes scaled down by
			// inSampleSize.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(filePath, options);
		}
		else{
			throw new FileNotFoundException();
		}
	}
	
	public Drawable getImageDrawable() throws FileNotFoundException {		
		if(new File(filePath).exists()){			
			return Drawable.createFromPath(filePath);
		}
		else{
			throw new FileNotFoundException();
		}
	}
	
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {		
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		// Example: a 4000x3000 image with a 128x128 request has halves 2000 and 1500, giving 16
		// and a 250x187 decode. Images already within the request keep 1.
		if (height > reqHeight || width > reqWidth) {
		
			// Calculate ratios of height and width to requested height and width
			int halfHeight = height / 2;
			int halfWidth = width / 2;
		
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;	
			}	
		}
		
		return inSampleSize;
	}
	
}
