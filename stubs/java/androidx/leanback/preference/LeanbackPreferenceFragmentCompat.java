// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragmentCompat (leanback-preference
// is not served on Maven Central): a plain PreferenceFragmentCompat, which the leanback version
// extends, without the leanback styling. As the leanback version, its context is the activity
// wrapped in the preference theme, so the theme's attributes (android:scrollbars among them) stay
// off the activity's own theme and the dialogs it opens.
package androidx.leanback.preference;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {
    private Context themedContext;

    public LeanbackPreferenceFragmentCompat() {
    }

    @Override
    public Context getContext() {
        if (themedContext == null && getActivity() != null) {
            TypedValue tv = new TypedValue();
            getActivity().getTheme().resolveAttribute(androidx.preference.R.attr.preferenceTheme, tv, true);
            int theme = tv.resourceId != 0 ? tv.resourceId : androidx.preference.R.style.PreferenceThemeOverlay;
            themedContext = new ContextThemeWrapper(super.getContext(), theme);
        }
        return themedContext;
    }
}
