package se.elvinix.tvlibrary.core.common;

import android.app.Application;

import androidx.lifecycle.b_2;
import androidx.lifecycle.k_2;
import androidx.lifecycle.t_2;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;

public class BaseApplication extends Application implements b_2 {
    @Override
	public final void onCreate()
	{
		super.onCreate();

        // Register this application as an observer
        t_2.A.x.a(this);

        // The flag is only ever set here. A false preference leaves DeviceUtils.allowIncompatible
        // at whatever value it already has.
        if (new TvSettings(this).preferences.getBoolean("allow_incompatible", false)) {
            DeviceUtils.allowIncompatible = true;
        }
	}

	@Override
    public final void a(k_2 owner) {

    }

	@Override
	public final void c() {
        // MonitorService.launchOnBoot reads ready and skips the start-on-boot launch while it is
        // true.
        DeviceUtils.ready = true;
	}

	@Override
	public final void e() {
        DeviceUtils.ready = false;
    }

	@Override
    public final void onStart(k_2 owner) {

    }

	@Override
	public final void onStop(k_2 owner) {

	}

	@Override
    public final void onDestroy(k_2 owner) {

    }
}
