/*
 * Second step of the server-info query: combines the earlier version reply with the getSysTime
 * reply into RequestParams and reports them as event 0. Without a gmtoffset, only the version is
 * filled in.
 */
package app.ixvevik;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.epg2.EventListener;
import app.iptv.model.RequestParams;

public final class TimeInfoCallback implements HtspClient.ResponseCallback {
    public final HtspMessage response;
    public final EventListener callback;

    public TimeInfoCallback(HtspMessage message, EventListener eventListener) {
        response = message;
        callback = eventListener;
    }

    @Override
    public final void onResponse(HtspMessage message) {
        HtspMessage response = this.response;
        RequestParams info;
        if (message == null || (message.getLong("gmtoffset") == null)) {
            // The version check already happened in ServerVersionCallback, so the earlier reply
            // holds a number here.
            String version = String.valueOf(response.getLong("htspversion"));
            info = new RequestParams(version, null, null, null);
        }
        else {
            long offsetMinutes = message.getLong("gmtoffset");
            String version = String.valueOf(response.getLong("htspversion"));
            String sign = offsetMinutes >= 0 ? "+" : "-";
            long hours = TimeUnit.MINUTES.toHours(offsetMinutes);
            // For example, offset 330 gives 5 hours and 330 % 60 = 30, so GMT+05:30. Offset -90
            // gives -1 hour (toHours truncates toward zero) and -90 % 60 = -30, so after abs it
            // becomes GMT-01:30.
            String string = String.format(Locale.getDefault(), "GMT%s%02d:%02d", sign, Math.abs(hours), Math.abs(offsetMinutes % 60));
            info = new RequestParams(version, string, null, null);
        }
        callback.onEvent(0, info);
    }
}
