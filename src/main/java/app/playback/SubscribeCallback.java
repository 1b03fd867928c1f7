/*
 * Handles the subscribeTrackUpdates result by ignoring the returned flag.
 */
package app.playback;

import app.epg2.ResultCallback;

public final class SubscribeCallback implements ResultCallback<Boolean> {

    @Override
    public void onResult(Boolean result) {
        // Do nothing
    }
}
