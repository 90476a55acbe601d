/*
 * Picasso transformation that darkens an image by drawing it onto a new ARGB_8888 bitmap and then
 * painting black over it at a fixed opacity. key() includes that alpha, so Picasso caches each
 * shade separately.
 */
package com.example.tthomas.profix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

public class AlphaTransformation implements Transformation {

    private int mAlpha;

    public AlphaTransformation(int alpha) {
        mAlpha = Math.max(0, Math.min(255, alpha));
    }

    public AlphaTransformation(float alpha) {
        alpha = Math.max(0.0f, Math.min(1.0f, alpha));
        // Truncates toward zero, so 0.5f gives 127, not 128.
        mAlpha = (int)(alpha * 255);
    }

    @Override public Bitmap transform(Bitmap source) {
        final Paint paint = new Paint();
        final Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0.0f, 0.0f, paint);
        paint.setColor(Color.BLACK);
        paint.setAlpha(mAlpha);
        canvas.drawPaint(paint);

        source.recycle();
        return result;
    }

    @Override public String key() {
        return "shade:" + mAlpha;
    }
}
