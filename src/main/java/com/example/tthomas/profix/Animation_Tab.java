package com.example.tthomas.profix;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TabHost;

/**
 * Slides the tab contents sideways when the tab changes: to a tab on the right the old page
 * leaves to the left and the new one comes in from the right, and the other way round.
 */
public class Animation_Tab implements TabHost.OnTabChangeListener
{
    private static final int ANIMATION_TIME = 240;

    private final TabHost tabHost;
    private final Interpolator interpolator;
    private View previousView;
    private int currentTab;

    public Animation_Tab(Context context, TabHost tabHost)
    {
        this.tabHost = tabHost;
        this.interpolator = AnimationUtils.loadInterpolator(context, android.R.anim.accelerate_interpolator);
        this.previousView = tabHost.getCurrentView();
        this.currentTab = tabHost.getCurrentTab();
    }

    @Override
    public void onTabChanged(String tabId)
    {
        View currentView = tabHost.getCurrentView();
        int newTab = tabHost.getCurrentTab();

        if (previousView != null && currentView != null && previousView != currentView)
        {
            // +1 slides towards the left (new tab on the right), -1 towards the right
            float direction = newTab > currentTab ? 1.0f : -1.0f;

            previousView.startAnimation(slide(0.0f, -direction));
            currentView.startAnimation(slide(direction, 0.0f));
        }

        previousView = currentView;
        currentTab = newTab;
    }

    private Animation slide(float fromXDelta, float toXDelta)
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, fromXDelta, Animation.RELATIVE_TO_PARENT, toXDelta,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(ANIMATION_TIME);
        animation.setInterpolator(interpolator);
        return animation;
    }
}
