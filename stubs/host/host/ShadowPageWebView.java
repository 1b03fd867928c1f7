// Stand-in for the web engine of a device's WebView, which Robolectric lacks (its WebView only
// records the address). As a device does, loadUrl fetches the page over HTTP off the main thread,
// then, on the main thread, keeps the page's text and tells the view's WebViewClient: an
// unreachable page gets onReceivedError, then every load ends with onPageFinished. It runs no
// script and draws nothing; the start command prints the page's text. StartApp registers it.
package host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    @RealObject private WebView real;
    private volatile String pageText;

    /** The text of the page last loaded (tags left out), or null until a page has loaded. */
    public String getPageText() {
        return pageText;
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text;
            IOException failure = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                if (headers != null) {
                    headers.forEach(connection::setRequestProperty);
                }
                try (InputStream in = connection.getInputStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                            .replaceAll("(?is)<(script|style)\\b.*?</\\1>", " ")
                            .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
                }
            } catch (IOException e) {
                text = null;
                failure = e;
            }
            String page = text;
            IOException error = failure;
            main.post(() -> {
                pageText = page;
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    if (error != null) {
                        client.onReceivedError(real, WebViewClient.ERROR_CONNECT, error.toString(), url);
                    }
                    client.onPageFinished(real, url);
                }
            });
        }, "webview-load").start();
    }
}
