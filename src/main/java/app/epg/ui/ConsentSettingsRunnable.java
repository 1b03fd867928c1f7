package app.epg.ui;

import android.os.RemoteException;

import consent.ConsentHandle;
import consent.ConsentLogger;
import consent.ConsentService;
import consent.ConsentSession;
import consent.ConsentTask;

import java.util.Objects;

/**
 * The Google consent-library tasks split from ClockConsentRunnable (the merged class): they use
 * that library's internals, so this file stays out of the build.
 */
public final class ConsentSettingsRunnable implements Runnable {
    public final int id;
    public final Object outer;

    /**
     * This constructor always selects task 1 and rejects a null handle.
     */
    public ConsentSettingsRunnable(ConsentHandle handle) {
        this.id = 1;
        Objects.requireNonNull(handle);
        this.outer = handle;
    }

    @Override
    public final void run() {
        int id = this.id;
        Object outer = this.outer;
        switch (id) {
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
