/*
 * Runnable that redraws the setup-finished fragment's action whose id equals the settings' id. It
 * finds that action's position at run time and notifies that position changed.
 */
package se.elvinix.tvlibrary.core.ui;

public final class SettingsRowUpdater implements Runnable {
    public final SetupActivity.SetupFinishedFragment owner;
    public final SetupActivity.SourceSettings settings;

    public SettingsRowUpdater(SetupActivity.SetupFinishedFragment owner, SetupActivity.SourceSettings settings) {
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public void run() {
        owner.notifyActionChanged(owner.findActionPositionById(settings.id));
    }
}
