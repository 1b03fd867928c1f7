package com.renvavo.spark195.MODS.web;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.renvavo.spark195.mPanelURL;

/**
 * Same structure as RTXWebView, but DEFAULT_URL points at sport_tv_today.php.
 */
public class RTXWebView_all_today extends WebView {
    private static final int SCROLL_DELAY = 100;
    private Handler handler;
    private static final String DEFAULT_URL;
    private boolean isScrolling;

    public native void stopScrolling();
    public native void scrollToBottom();

    // Load the native library before the URL is built
    static {
        // Each class's static block runs on its own, and loading an already loaded library again
        // has no effect.
        System.loadLibrary("RTXApp");
        DEFAULT_URL = mPanelURL.mApiUrl + "api/sport_tv_today.php";
    }

    private native void init();

    public RTXWebView_all_today(Context context) {
        super(context);
    }

    public RTXWebView_all_today(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTXWebView_all_today(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
