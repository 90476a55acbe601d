package com.example.tthomas.profix;

/**
 * Implementers receive a view id through getViewId; nothing is returned.
 */
public interface Company_DisplayAdvanced_AsyncTaskListener {
    public void getViewId(int viewId);
}
