/*
 * Opens PurchaseActivity with the integer extra "type" set to 0 when the preference is clicked,
 * using the fragment passed in for both the context and the launch.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;

import androidx.preference.Preference;

public final class PurchaseTypeZeroListener implements Preference.OnPreferenceClickListener
{
    public final AboutActivity.AboutFragment aboutActivity;

    public PurchaseTypeZeroListener(AboutActivity.AboutFragment activity)
    {
        aboutActivity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        Intent intent = new Intent(aboutActivity.requireActivity(), PurchaseActivity.class);
        intent.putExtra("type", 0);
        aboutActivity.startActivity(intent);
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs.
        return false;
    }
}
