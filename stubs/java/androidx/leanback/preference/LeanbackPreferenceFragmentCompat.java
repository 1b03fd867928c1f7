// Stand-in for androidx.leanback.preference.LeanbackPreferenceFragmentCompat (leanback-preference
// is not served on Maven Central): a plain PreferenceFragmentCompat, which the leanback version
// extends, without the leanback styling.
package androidx.leanback.preference;

import androidx.preference.PreferenceFragmentCompat;

public abstract class LeanbackPreferenceFragmentCompat extends PreferenceFragmentCompat {
    public LeanbackPreferenceFragmentCompat() {
    }
}
