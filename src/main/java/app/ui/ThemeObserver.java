package app.ui;

import androidx.lifecycle.Observer;

import java.util.Objects;

import app.settings.BaseActivity;

/**
 * Follows the theme for a BaseActivity (kind 3): a changed theme is recorded and the activity is
 * created again with it.
 */
public final class ThemeObserver implements Observer<Integer> {
    public final int kind;
    public final BaseActivity activity;

    public ThemeObserver(int kind, BaseActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onChanged(Integer theme) {
        if (theme != null && !Objects.equals(activity.filterCategoryId, theme)) {
            activity.filterCategoryId = theme;
            activity.recreate();
        }
    }
}
