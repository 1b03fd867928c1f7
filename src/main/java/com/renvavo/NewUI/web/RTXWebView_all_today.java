/*
 * WebView that loads the all-sport-today page from the configured API base URL. After each page
 * load finishes, it creeps downward one pixel per 100 ms until the content end is visible. The
 * WebViewClient set in init calls scrollToBottom from onPageFinished. The isScrolling flag allows
 * only one scroll loop at a time, and stopScrolling clears the flag and empties the handler's
 * queue.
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

public class RTXWebView_all_today extends WebView {
    public static final String DEFAULT_URL = mConfig.mApiUrl + "api/sport_tv_today.php";
    public boolean isScrolling = false;
    public Handler handler;

    public RTXWebView_all_today(Context context) {
        super(context);
        init();
    }

    public RTXWebView_all_today(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RTXWebView_all_today(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final void init() {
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

        // Load the page with today's sport on TV
        loadUrl(DEFAULT_URL);
    }

    public void scrollToBottom() {
        if (!isScrolling) {
            // A new Handler is created on every start, bound to the current thread's looper. Later
            // steps re-post through it, which lets stopScrolling remove them.
            handler = new Handler();
            isScrolling = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentScrollY = getScrollY();
                    int scrollViewHeight = getHeight();
                    // Content height is scaled into view pixels so that it is comparable with the
                    // scroll offset and the view height; for example, 1200 at scale 2.0 gives
                    // 2400.
                    int contentHeight = (int) (getContentHeight() * getScale());

                    // Keeps stepping while the bottom edge is above the content end. For example,
                    // a scrollY of 1900 plus a height of 400 is 2300, which is below 2400, so the
                    // view scrolls one more pixel.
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
     * Does nothing when no loop is active. Otherwise it drops every message queued on handler and
     * resets the flag, so the next page load can start a fresh loop.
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
