/*
 * Opens ShareAccountActivity when the preference is clicked, using the fragment passed in as
 * context and launcher.
 */
package se.elvinix.tvlibrary.core.ui.mobile;

import android.content.Intent;

import androidx.preference.Preference;

public final class ShareAccountLinkListener implements Preference.OnPreferenceClickListener
{
    public final AboutActivity.AboutFragment aboutActivity;

    public ShareAccountLinkListener(AboutActivity.AboutFragment activity)
    {
        aboutActivity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        aboutActivity.startActivity(new Intent(aboutActivity.requireActivity(), ShareAccountActivity.class));
        // False leaves the click unconsumed, so default preference click handling still runs.
        return false;
    }
}
