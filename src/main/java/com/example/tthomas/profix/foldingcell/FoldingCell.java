package com.example.tthomas.profix.foldingcell;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A cell that folds and unfolds. It holds two children, as layout_qual_cred declares them: first the
 * content view, shown while unfolded, then the title view, shown while folded. A cell starts folded.
 */
public class FoldingCell extends FrameLayout {

    private boolean unfolded = false;
    private int animationDuration = 1000;
    private int backSideColor = 0;
    private boolean animating = false;
    private Drawable background;

    public FoldingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showState();
    }

    /**
     * Sets the unfold animation length (ms) and the colour shown behind the content while it unfolds.
     * additionalFlipsCount is accepted for the callers; this cell unfolds in one step.
     */
    public void initialize(int animationDuration, int backSideColor, int additionalFlipsCount) {
        this.animationDuration = animationDuration;
        this.backSideColor = backSideColor;
    }

    /**
     * Folds an unfolded cell, unfolds a folded one. Unfolding is animated unless skipAnimation.
     */
    public void toggle(boolean skipAnimation) {
        unfolded = !unfolded;
        showState();

        View content = getContentView();
        if (unfolded && !skipAnimation && animationDuration > 0 && content != null) {
            background = getBackground();
            animating = true;
            setBackground(new ColorDrawable(backSideColor));
            content.setPivotY(0);
            content.setScaleY(0f);
            content.animate().scaleY(1f).setDuration(animationDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    endAnimation();
                }
            }).start();
        }
    }

    private View getContentView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private void showState() {
        View title = getChildAt(getChildCount() - 1);
        View content = getContentView();
        if (title != null) title.setVisibility(unfolded && content != null ? View.GONE : View.VISIBLE);
        if (content != null) {
            content.animate().cancel();
            content.setScaleY(1f);
            content.setVisibility(unfolded ? View.VISIBLE : View.GONE);
        }
        endAnimation();
    }

    private void endAnimation() {
        if (animating) {
            animating = false;
            setBackground(background);
        }
    }
}
