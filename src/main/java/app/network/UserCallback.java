/*
 * On status 0, looks up a RecordingEntry through owner.findRecordingById using the stored userName
 * and passes it to the SetupObserver; if the lookup throws, null is passed instead.
 */
package app.network;

import app.epg2.EpgSource;
import app.iptv.model.RecordingEntry;
import app.ui.SetupObserver;

public final class UserCallback implements EpgSource.StatusListener {
    public final JellyfinLiveTvService owner;
    public final SetupObserver listener;
    public final String userName;

    public UserCallback(JellyfinLiveTvService owner, SetupObserver listener, String userName) {
        this.owner = owner;
        this.listener = listener;
        this.userName = userName;
    }

    @Override
    public final void onStatus(int code, String body) {
        // For any non-zero status the listener is never called.
        if (code == 0) {
            RecordingEntry result = null;
            try {
                result = owner.findRecordingById(userName);
            } catch (Exception ignore) {
            }
            listener.onResult(result);
        }
    }
}
