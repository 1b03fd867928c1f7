package com.renvavo.spark195.MODS.web;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.renvavo.spark195.mPanelURL;

public class RTXWebView_top_today extends WebView {
    private static final int SCROLL_DELAY = 100;
    private Handler handler;
    private static final String DEFAULT_URL;
    private boolean isScrolling;

    public native void stopScrolling();

    public native void scrollToBottom();

    private native void init();

    static {
        // Must come before DEFAULT_URL and any native call; a missing library fails class
        // initialisation.
        System.loadLibrary("RTXApp");
        // mApiUrl needs a trailing '/' for this to form ".../api/sport_top.php".
        DEFAULT_URL = mPanelURL.mApiUrl + "api/sport_top.php";
    }

    public RTXWebView_top_today(Context context) {
        super(context);
    }

    public RTXWebView_top_today(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTXWebView_top_today(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
