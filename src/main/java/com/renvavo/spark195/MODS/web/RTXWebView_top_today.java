/*
 * WebView that loads the top-sport page from the panel API base URL and, after each page load,
 * scrolls it down one pixel every 100 ms until the bottom. RTXWebViewTopTodayClient triggers
 * scrollToBottom, and RTXWebViewTopTodayTask performs each step through the shared handler and
 * isScrolling flag.
 */
package com.renvavo.spark195.MODS.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.renvavo.spark195.mPanelURL;

public class RTXWebView_top_today extends WebView {
    private static final int SCROLL_DELAY = 100;
    /**
     * Package visible so the task can repost itself; a new handler is created for each scroll run.
     */
    Handler handler;
    private static final String DEFAULT_URL;
    /**
     * Prevents a second scroll loop from starting while one runs; it is cleared by the task at the
     * bottom or by stopScrolling.
     */
    boolean isScrolling;

    public void stopScrolling() {
        if (isScrolling) {
            if (handler != null) {
                // A null token removes every pending callback on this handler, which ends the
                // loop.
                handler.removeCallbacksAndMessages(null);
            }
            isScrolling = false;
        }
    }

    public void scrollToBottom() {
        if (!isScrolling) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // looper thread such as the UI thread.
            handler = new Handler();
            isScrolling = true;
            handler.postDelayed(new RTXWebViewTopTodayTask(this), SCROLL_DELAY);
        }
    }

    private void init() {
        setWebViewClient(new RTXWebViewTopTodayClient(this));
        // Transparent background, rendered on a hardware layer
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);

        // Enable JavaScript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Loading from init means each instance starts fetching as soon as it is constructed.
        loadUrl(DEFAULT_URL);
    }

    static {
        // The path is appended directly, so mApiUrl has to end with '/' for the URL to join
        // correctly.
        DEFAULT_URL = mPanelURL.mApiUrl + "api/sport_top.php";
    }

    public RTXWebView_top_today(Context context) {
        super(context);
        init();
    }

    public RTXWebView_top_today(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTXWebView_top_today(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
