// Stand-in for androidx.leanback.preference.LeanbackSettingsFragmentCompat (leanback-preference is
// not served on Maven Central): hosts the preference pages in one container and immersive pages
// (dialogs) in a second one on top, on the served androidx.preference.
package androidx.leanback.preference;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import se.quanotec.sparkle.R;

public abstract class LeanbackSettingsFragmentCompat extends Fragment implements
        PreferenceFragmentCompat.OnPreferenceStartFragmentCallback,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {
    public static final String PREFERENCE_FRAGMENT_TAG =
            "androidx.leanback.preference.LeanbackSettingsFragment.PREFERENCE_FRAGMENT";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        FrameLayout preferences = new FrameLayout(inflater.getContext());
        preferences.setId(R.id.settings_preference_fragment_container);
        root.addView(preferences, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout dialogs = new FrameLayout(inflater.getContext());
        dialogs.setId(R.id.settings_dialog_container);
        root.addView(dialogs, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            onPreferenceStartInitialScreen();
        }
    }

    /**
     * Called when the first page is to be shown; implementations call startPreferenceFragment
     */
    public abstract void onPreferenceStartInitialScreen();

    /**
     * Not handled here, so the preference library opens the fragment itself
     */
    @Override
    public boolean onPreferenceStartFragment(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        return false;
    }

    /**
     * Text and list preferences are edited on an immersive page; other dialogs are left to the
     * preference library
     */
    @Override
    public boolean onPreferenceDisplayDialog(@NonNull PreferenceFragmentCompat caller, @NonNull Preference pref) {
        if (pref instanceof EditTextPreference) {
            Fragment f = LeanbackEditTextPreferenceDialogFragmentCompat.newInstance(pref.getKey());
            f.setTargetFragment(caller, 0);
            startImmersiveFragment(f);
            return true;
        }
        if (pref instanceof ListPreference) {
            Fragment f = LeanbackListPreferenceDialogFragmentCompat.newInstanceSingle(pref.getKey());
            f.setTargetFragment(caller, 0);
            startImmersiveFragment(f);
            return true;
        }
        return false;
    }

    /**
     * Shows a preference page, keeping the previous one on the back stack
     */
    public void startPreferenceFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment prevFragment = getChildFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT_TAG);
        if (prevFragment != null) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.settings_preference_fragment_container, fragment, PREFERENCE_FRAGMENT_TAG);
        transaction.commit();
    }

    /**
     * Shows a page over the preferences, such as a dialog
     */
    public void startImmersiveFragment(@NonNull Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        Fragment preferenceFragment = getChildFragmentManager().findFragmentByTag(PREFERENCE_FRAGMENT_TAG);
        if (preferenceFragment != null && !preferenceFragment.isHidden()) {
            transaction.hide(preferenceFragment);
        }
        transaction.add(R.id.settings_dialog_container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
