package com.example.tthomas.profix;

import android.view.View;

/**
 * Stops a double tap from running an onClick handler twice: the view is disabled for a moment.
 */
public final class MultiClickPreventer
{
    private static final long DELAY_IN_MS = 1000;

    private MultiClickPreventer()
    {
    }

    public static void preventMultiClick(final View view)
    {
        // A view the screen has disabled itself is left alone.
        if (view == null || !view.isEnabled())
        {
            return;
        }

        view.setEnabled(false);
        view.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                view.setEnabled(true);
            }
        }, DELAY_IN_MS);
    }
}
