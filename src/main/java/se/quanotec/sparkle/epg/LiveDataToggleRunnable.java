/*
 * Updates the shared EPG clock LiveData for the given activity. With active observers it is set to
 * the current time in milliseconds; without them, a non-null value is cleared to null. A null
 * activity does nothing.
 */
package se.quanotec.sparkle.epg;

import androidx.lifecycle.LiveData;

import app.settings.TvSettings;

public final class LiveDataToggleRunnable implements Runnable {
  public final androidx.fragment.app.FragmentActivity fragment;

  public LiveDataToggleRunnable(androidx.fragment.app.FragmentActivity fragment) {
    this.fragment = fragment;
  }
  @Override
  public void run() {
    if (fragment != null) {
      androidx.lifecycle.MutableLiveData<Long> clock = TvSettings.SettingsLiveData
        .getInstance(fragment)
        .epgClock;
      if (clock.hasActiveObservers()) {
        clock.setValue(Long.valueOf(System.currentTimeMillis()));
      } else if (clock.getValue() != null) {
        clock.setValue(null);
      }
    }
  }
}
