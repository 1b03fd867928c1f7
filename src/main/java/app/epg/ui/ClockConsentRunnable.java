package app.epg.ui;

import android.os.Handler;
import android.os.RemoteException;

import app.settings2.DeviceUtils;
import consent.ConsentHandle;
import consent.ConsentLogger;
import consent.ConsentService;
import consent.ConsentSession;
import consent.ConsentTask;
import se.quanotec.sparkle.epg.EpgController;

import java.util.Objects;

/**
 * Runs one of three tasks by id: the clock tick, clearing a handle's pending value, or sending
 * consent settings.
 */
public final class ClockConsentRunnable implements Runnable {
    public final int id;
    public final Object outer;

    public ClockConsentRunnable(int id, Object outer) {
        this.id = id;
        this.outer = outer;
    }

    /**
     * This constructor always selects task 1 and rejects a null handle.
     */
    public ClockConsentRunnable(ConsentHandle handle) {
        this.id = 1;
        Objects.requireNonNull(handle);
        this.outer = handle;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        switch (id) {
            case 0:
                EpgController epg = (EpgController) outer;
                epg.clock.setText(DeviceUtils.formatDateTime(epg.context, System.currentTimeMillis()));
                Handler mainHandler = epg.mainHandler;
                // Every callback on the main handler is removed, not just the clock's, before the
                // next tick is queued 10 seconds out.
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler.postDelayed(new ClockConsentRunnable(0, epg), 10000L);
                return;
            case 1:
                ((ConsentHandle) outer).pending = null;
                return;
            default:
                ConsentTask consentTask = (ConsentTask) outer;
                ConsentService consentService = (ConsentService) consentTask.service;
                ConsentSession consentSession = consentTask.session;
                // Without a session the settings are not sent, and only a warning is logged with
                // no retry.
                if (consentSession == null) {
                    ConsentLogger logger = consentService.logger;
                    ConsentService.initLogger(logger);
                    logger.log.warn("Failed to send storage consent settings to service");
                    return;
                }
                try {
                    consentSession.sendSettings(consentTask.buildSettings(false));
                    // The task is marked sent only after sendSettings returns, so a
                    // RemoteException leaves it unmarked.
                    consentTask.markSent();
                    return;
                } catch (RemoteException e) {
                    ConsentLogger logger = consentService.logger;
                    ConsentService.initLogger(logger);
                    logger.log.error(e, "Failed to send storage consent settings to the service");
                    return;
                }
        }
    }
}
