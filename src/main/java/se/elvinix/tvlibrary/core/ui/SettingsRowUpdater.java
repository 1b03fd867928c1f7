package se.elvinix.tvlibrary.core.ui;

/**
 * Uses settings.id as the row id, so the row must carry that same id.
 */
public final class SettingsRowUpdater implements Runnable {
    public final SetupActivity.CompletionFragment owner;
    public final SetupActivity.SourceSettings settings;

    public SettingsRowUpdater(SetupActivity.CompletionFragment owner, SetupActivity.SourceSettings settings) {
        this.owner = owner;
        this.settings = settings;
    }

    @Override
    public void run() {
        owner.M1(owner.G1(settings.id));
    }
}
