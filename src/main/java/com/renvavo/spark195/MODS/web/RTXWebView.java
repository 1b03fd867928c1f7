package com.renvavo.spark195.MODS.web;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.renvavo.spark195.mPanelURL;

public class RTXWebView extends WebView {
    private static final int SCROLL_DELAY = 100;
    private Handler handler;
    private static final String DEFAULT_URL;
    private boolean isScrolling;


    public native void scrollToBottom();
    public native void stopScrolling();

    private native void init();

    // Load the native library before the URL is built
    static {
        // If the library is missing, this throws and the class cannot initialise, so no instance
        // can be created.
        System.loadLibrary("RTXApp");
        // The path is appended directly, so mApiUrl must end with '/' to give
        // ".../api/RTXSport.php".
        DEFAULT_URL = mPanelURL.mApiUrl + "api/RTXSport.php";
    }

    public RTXWebView(Context context) {
        super(context);
    }

    public RTXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RTXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
