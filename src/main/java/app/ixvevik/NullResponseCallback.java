/*
 * A response callback that does nothing with any reply it receives.
 */
package app.ixvevik;

public final class NullResponseCallback implements HtspClient.ResponseCallback {

    @Override
    public final void onResponse(HtspMessage ignored) {
        // ignored
    }
}
