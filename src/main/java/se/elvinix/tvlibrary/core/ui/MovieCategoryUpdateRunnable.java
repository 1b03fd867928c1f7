/*
 * Refreshes the input settings row for the action given by a MovieCategoryCallback. It reaches the
 * fragment through the callback, looks up the action's position by id when run, and passes that
 * position to notifyActionChanged.
 */
package se.elvinix.tvlibrary.core.ui;

import androidx.leanback.widget.GuidedAction;

public final class MovieCategoryUpdateRunnable implements Runnable {
    public final MovieCategoryCallback callback;
    public final GuidedAction item;

    public MovieCategoryUpdateRunnable(MovieCategoryCallback movieCategoryCallback, GuidedAction action) {
        this.callback = movieCategoryCallback;
        this.item = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SetupActivity.InputSettingsFragment inputSettingsFragment = this.callback.fragment;
        inputSettingsFragment.notifyActionChanged(inputSettingsFragment.findActionPositionById(this.item.getId()));
    }
}
