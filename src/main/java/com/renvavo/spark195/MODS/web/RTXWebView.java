/*
 * WebView that loads a fixed page from the panel API base URL and, after each page load, scrolls
 * it down one pixel every 100 ms until the bottom is reached. scrollToBottom and stopScrolling
 * share handler and isScrolling with RTXWebViewScrollTask, which performs each step, reposts
 * itself and clears the flag at the end.
 */
package com.renvavo.spark195.MODS.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvavo.spark195.mPanelURL;

public class RTXWebView extends WebView {
    private static final int SCROLL_DELAY = 100;
    /**
     * Package visible so the scroll task can repost itself; a new handler is created for each
     * scroll run.
     */
    Handler handler;
    private static final String DEFAULT_URL;
    /**
     * Prevents a second scroll loop from starting while one runs; it is cleared by the task at the
     * bottom or by stopScrolling.
     */
    boolean isScrolling;


    public void scrollToBottom() {
        if (!isScrolling) {
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // looper thread such as the UI thread, where onPageFinished is called.
            handler = new Handler();
            isScrolling = true;
            handler.postDelayed(new RTXWebViewScrollTask(this), SCROLL_DELAY);
        }
    }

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

    private void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Start scrolling when the page finishes loading
                scrollToBottom();
            }
        });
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
        // Built once when the class loads; the path is appended directly, so mApiUrl has to end
        // with '/' for the URL to join correctly.
        DEFAULT_URL = mPanelURL.mApiUrl + "api/RTXSport.php";
    }

    public RTXWebView(Context context) {
        super(context);
        init();
    }

    public RTXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

}
