package com.example.tthomas.profix;

/**
 * Implementers receive a view id through setMenuView; nothing is returned.
 */
public interface Company_DisplayAdvanced_AsyncTaskListener {
    public void setMenuView(int viewId);
}
