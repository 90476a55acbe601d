// Stand-in for the SimpleRatingBar library, written for this app: a view holding a rating of 0 to 5,
// drawn as five stars filled up to the rating (fractions partly filled).
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SimpleRatingBar extends View {
    private static final int NUMBER_OF_STARS = 5;
    private static final String FULL_STAR = "\u2605";
    private static final String EMPTY_STAR = "\u2606";

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float rating;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    /**
     * The attributes are only passed on to View, so the library's own settings, such as number of
     * stars, step size and colours, are ignored and fixed here.
     */
    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(255, 193, 7));
        paint.setTextSize(24 * getResources().getDisplayMetrics().density);
    }

    public void setRating(float rating) {
        this.rating = Math.max(0, Math.min(NUMBER_OF_STARS, rating));
        invalidate();
    }

    public float getRating() {
        return rating;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(paint.measureText(FULL_STAR) * NUMBER_OF_STARS) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(paint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float starWidth = paint.measureText(FULL_STAR);
        float baseline = getPaddingTop() - paint.ascent();
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            float left = getPaddingLeft() + i * starWidth;
            canvas.drawText(EMPTY_STAR, left, baseline, paint);
            float fill = Math.max(0, Math.min(1, rating - i));
            if (fill > 0) {
                canvas.save();
                canvas.clipRect(left, 0, left + starWidth * fill, getHeight());
                canvas.drawText(FULL_STAR, left, baseline, paint);
                canvas.restore();
            }
        }
    }
}
