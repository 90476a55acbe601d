package com.example.tthomas.profix;

/**
 * Called once a RecyclerView has been laid out, so a screen can work with its measured size.
 */
public interface RecyclerViewReadyCallback
{
    void onLayoutReady();
}
