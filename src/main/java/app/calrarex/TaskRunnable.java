/*
 * Runs one deferred action, chosen by action, against target. target must have the type that
 * branch casts to, or the cast throws. Actions 0 to 3 act on a series grid, a smooth-streaming
 * source, a credential cipher's billing manager and a live player. Any other value treats target
 * as a DashMediaSource.
 */
package app.calrarex;

import android.content.Context;

import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;

import com.google.android.gms.internal.measurement.v3_2;

import java.io.IOException;

import billing.BillingManager;
import billing.CredentialCipher;
import app.playback.LivePlayer;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;
import se.elvinix.utils.LibUtils;

public final class TaskRunnable implements Runnable {
    public final int action;
    public final Object target;

    public TaskRunnable(int i, Object obj) {
        this.action = i;
        this.target = obj;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((SeriesFragment) this.target).gridView.m0();
                return;
            case 1:
                ((SsMediaSource) this.target).A();
                return;
            case 2:
                CredentialCipher credentialCipher = (CredentialCipher) this.target;
                Context context = credentialCipher.context;
                BillingManager billingManager = credentialCipher.manager;
                // With no BillingManager nothing happens. Otherwise LibUtils supplies the billing
                // key and secret for the cipher's context, and both go to setKeys together.
                if (billingManager != null) {
                    LibUtils.getInstance().getClass();
                    String key = LibUtils.getBillingKey(context);
                    LibUtils.getInstance().getClass();
                    billingManager.setKeys(key, LibUtils.getBillingSecret(context));
                    return;
                }
                return;
            case 3:
                LivePlayer livePlayer = (LivePlayer) this.target;
                androidx.media3.exoplayer.c_2 exoPlayer = livePlayer.player;
                exoPlayer.W();
                androidx.media3.exoplayer.i_2 message = exoPlayer.z(exoPlayer.x);
                v3_2.u(!message.f);
                message.c = 7;
                v3_2.u(!message.f);
                message.d = null;
                message.b();
                return;
            default:
                DashMediaSource dashMediaSource = (DashMediaSource) this.target;
                dashMediaSource.getClass();
                // Any exception from E(false) is wrapped in an IOException and stored in Z instead
                // of leaving run. A null target still throws from getClass first.
                try {
                    dashMediaSource.E(false);
                    return;
                } catch (Exception e) {
                    dashMediaSource.Z = new IOException(e);
                    return;
                }
        }
    }
}
