/*
 * Bundles an HTTP method, URL, body and headers. The constructor takes the URL before the method,
 * and headers arrive as a LinkedHashMap, which keeps insertion order.
 */
package app.iptv.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RequestParams {

    public final String method;
    public final String url;
    public final String body;
    public final Map<String, String> headers;

    public RequestParams(String url, String method, String body, LinkedHashMap headers)
    {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
    }

}
