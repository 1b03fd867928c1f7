/*
 * Application subclass that registers itself as an observer of the process lifecycle and mirrors
 * the resumed state into the static DeviceUtils.ready flag. onResume sets the flag to true and
 * onPause sets it to false, so MonitorService.launchOnBoot can tell whether the app is already in
 * the foreground. At startup it also copies the "allow_incompatible" preference into
 * DeviceUtils.allowIncompatible.
 */
package se.elvinix.tvlibrary.core.common;

import android.app.Application;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.settings.TvSettings;

import app.settings2.DeviceUtils;

public class BaseApplication extends Application implements DefaultLifecycleObserver {
    @Override
	public final void onCreate()
	{
		super.onCreate();

        // Register this application as an observer
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // This only ever sets the flag to true; a stored false leaves
        // DeviceUtils.allowIncompatible as it already was.
        if (new TvSettings(this).preferences.getBoolean("allow_incompatible", false)) {
            DeviceUtils.allowIncompatible = true;
        }
	}

	@Override
    public final void onCreate(LifecycleOwner owner) {

    }

	@Override
	public final void onResume(LifecycleOwner owner) {
        DeviceUtils.ready = true;
	}

	@Override
	public final void onPause(LifecycleOwner owner) {
        DeviceUtils.ready = false;
    }

	@Override
    public final void onStart(LifecycleOwner owner) {

    }

	@Override
	public final void onStop(LifecycleOwner owner) {

	}

	@Override
    public final void onDestroy(LifecycleOwner owner) {

    }
}
