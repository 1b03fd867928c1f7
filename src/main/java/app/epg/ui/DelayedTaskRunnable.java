/*
 * Runs one of three small tasks chosen by id. Each case casts outer to the type it expects, so a
 * mismatched id and outer throws ClassCastException. Case 0 restarts the controller's periodic
 * indicator update at once. Case 1 asks the billing manager to connect. Case 2 hands the player's
 * current tracks to its listener. Any other id does nothing.
 */
package app.epg.ui;

import android.os.Handler;

import app.playback.LivePlayer;
import app.playback.PlaybackController;
import billing.BillingManager;
import billing.CredentialCipher;
import se.quanotec.sparkle.epg.EpgController;

public final class DelayedTaskRunnable implements Runnable {
    public final int id;
    public final Object outer;

    public DelayedTaskRunnable(int id, Object outer) {
        this.id = id;
        this.outer = outer;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        switch (id) {
            case 0:
                EpgHolder epgHolder = (EpgHolder) outer;
                EpgController epg = epgHolder.epg;
                Handler handler = epg.scrollHandler;
                // Clearing the handler first keeps one update chain, since PeriodicUpdateRunnable
                // reposts itself every ten seconds.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new PeriodicUpdateRunnable(0, epg), 0L);
                return;
            case 1:
                CredentialCipher credentialCipher = (CredentialCipher) outer;
                BillingManager billingManager = credentialCipher.manager;
                // A null manager here, or a null listener in case 2, makes the case do nothing.
                if (billingManager != null) {
                    billingManager.connect(null, null);
                }
                return;
            case 2:
                LivePlayer playbackController = (LivePlayer) outer;
                PlaybackController.PlayerListener playerListener = playbackController.listener;
                if (playerListener != null) {
                    playerListener.onTracksChanged(playbackController.getTracks2(7));
                }
                return;
            default:
                return;
        }
    }
}
