/*
 * Exposes an onUrlChange(String) method to a WebView's JavaScript through @JavascriptInterface.
 */
package com.example.tthomas.profix;

import android.webkit.JavascriptInterface;

class MyJavaScriptInterface
{
    @JavascriptInterface
    public void onUrlChange(String url)
    {
    }

}
