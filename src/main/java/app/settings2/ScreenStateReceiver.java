package app.settings2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import se.elvinix.tvlibrary.core.common.MonitorService;

/**
 * Registered by MonitorService while it runs: when the screen comes back on, the app is started
 * again if the user chose to start it on boot.
 */
public final class ScreenStateReceiver extends BroadcastReceiver {
    public final MonitorService service;

    public ScreenStateReceiver(MonitorService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            service.launchOnBoot();
        }
    }
}
