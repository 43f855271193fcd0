/* Stand-in for the SafeDK runtime's WebView hook, which no registry here serves: it only logs. */
package com.safedk.android.internal;

import android.webkit.WebView;

import com.safedk.android.utils.Logger;

public class i {

    public static void a(String sdkPackage, WebView webView, String url) {
        Logger.d("SafeDKNetwork", sdkPackage + " loads " + url);
    }
}
