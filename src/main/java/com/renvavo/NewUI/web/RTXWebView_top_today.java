/*
 * WebView that loads the top-sport page from the configured API base URL and auto-scrolls it once
 * loading finishes. scrollToBottom advances one pixel every 100 ms until the visible bottom
 * reaches the end of the scaled content height. A new scroll loop starts only while isScrolling is
 * false. stopScrolling clears queued steps and the flag.
 */
package com.renvavo.NewUI.web;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renvavo.sparkletv.Config.mConfig;

public class RTXWebView_top_today extends WebView {
    public static final String DEFAULT_URL = mConfig.mApiUrl + "api/sport_top.php";
    public boolean isScrolling = false;
    public Handler handler;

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

    public final void init() {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Fires after each page load completes, so scrolling begins only once content
                // height is known.
                scrollToBottom();
            }
        });
        // Transparent background, rendered on a hardware layer
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        // Enable JavaScript
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Load the top sport page
        loadUrl(DEFAULT_URL);
    }

    public void scrollToBottom() {
        if (!isScrolling) {
            // This Handler belongs to whichever thread calls scrollToBottom; every step after the
            // first is queued on it.
            handler = new Handler();
            isScrolling = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentScrollY = getScrollY();
                    int scrollViewHeight = getHeight();
                    // Converts content height to view pixels with getScale; for example, 800 at
                    // scale 1.0 stays 800.
                    int contentHeight = (int) (getContentHeight() * getScale());

                    if (currentScrollY + scrollViewHeight < contentHeight) {

                        scrollBy(0, 1);
                        handler.postDelayed(this, 100);
                    } else {
                        // Stop scrolling when reaching the end of the content
                        isScrolling = false;
                    }
                }
            }, 100);
        }
    }

    /**
     * Guarded by isScrolling, so repeated calls are harmless. It empties handler's queue and
     * clears the flag so that a later page load can restart scrolling.
     */
    public void stopScrolling() {
        if (isScrolling) {
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            isScrolling = false;
        }
    }
}
