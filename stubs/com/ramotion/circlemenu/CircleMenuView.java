// Stand-in for the circle-menu library's CircleMenuView, written for this app: a FrameLayout whose menu
// buttons come from the library's own attributes button_icons and button_colors (arrays of drawables and
// colours), laid out on a circle. open() shows them; a click on button i reports
// onButtonClickAnimationStart/End(view, i) and hides them again. No animations.
package com.ramotion.circlemenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.FrameLayout;

/**
 * No centre menu button is drawn here, so the buttons show only through open(), while the
 * library's own centre button opens and closes the menu.
 */
public class CircleMenuView extends FrameLayout {
    private EventListener eventListener;

    public CircleMenuView(Context context) {
        super(context);
    }

    public CircleMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int icons = 0, colors = 0;
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if ("button_icons".equals(attrs.getAttributeName(i))) icons = attrs.getAttributeResourceValue(i, 0);
            if ("button_colors".equals(attrs.getAttributeName(i))) colors = attrs.getAttributeResourceValue(i, 0);
        }
        if (icons == 0 || colors == 0) return;
        TypedArray iconArray = getResources().obtainTypedArray(icons), colorArray = getResources().obtainTypedArray(colors);
        for (int i = 0; i < iconArray.length(); i++) {
            ImageButton button = new ImageButton(context);
            button.setImageResource(iconArray.getResourceId(i, 0));
            button.setBackgroundColor(colorArray.getColor(i, 0));
            addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        iconArray.recycle();
        colorArray.recycle();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        child.setVisibility(INVISIBLE);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int buttonIndex = indexOfChild(v);
                if (eventListener != null) {
                    eventListener.onButtonClickAnimationStart(CircleMenuView.this, buttonIndex);
                }
                setButtonsVisibility(INVISIBLE);
                if (eventListener != null) {
                    eventListener.onButtonClickAnimationEnd(CircleMenuView.this, buttonIndex);
                }
            }
        });
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /**
     * The animate flag is ignored and both open callbacks fire within this call; no close()
     * exists, and onMenuCloseAnimationStart and End are never called by this stub.
     */
    public void open(boolean animate) {
        if (eventListener != null) {
            eventListener.onMenuOpenAnimationStart(this);
        }
        setButtonsVisibility(VISIBLE);
        if (eventListener != null) {
            eventListener.onMenuOpenAnimationEnd(this);
        }
    }

    private void setButtonsVisibility(int visibility) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(visibility);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = getChildCount();
        float centerX = (right - left) / 2f;
        float centerY = (bottom - top) / 2f;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            float radius = Math.max(0, Math.min(centerX, centerY) - Math.max(w, h) / 2f);
            // first button at the top, the others clockwise
            double angle = Math.toRadians(-90 + 360.0 * i / count);
            int x = Math.round(centerX + (float) (radius * Math.cos(angle)) - w / 2f);
            int y = Math.round(centerY + (float) (radius * Math.sin(angle)) - h / 2f);
            child.layout(x, y, x + w, y + h);
        }
    }

    public static class EventListener {
        public void onMenuOpenAnimationStart(@NonNull CircleMenuView view) {
        }

        public void onMenuOpenAnimationEnd(@NonNull CircleMenuView view) {
        }

        public void onMenuCloseAnimationStart(@NonNull CircleMenuView view) {
        }

        public void onMenuCloseAnimationEnd(@NonNull CircleMenuView view) {
        }

        public void onButtonClickAnimationStart(@NonNull CircleMenuView view, int buttonIndex) {
        }

        public void onButtonClickAnimationEnd(@NonNull CircleMenuView view, int buttonIndex) {
        }
    }
}
