package app.ui;

import androidx.lifecycle.Observer;

import java.util.Objects;

import app.settings.BaseActivity;

/**
 * Follows the interface mode for a BaseActivity (kind 2): a changed mode is recorded and the
 * activity is created again, so it lays itself out for the new mode.
 */
public final class ModeObserver implements Observer<Integer> {
    public final int kind;
    public final BaseActivity activity;

    public ModeObserver(int kind, BaseActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onChanged(Integer mode) {
        if (mode != null && !Objects.equals(activity.mode, mode)) {
            activity.mode = mode;
            activity.recreate();
        }
    }
}
