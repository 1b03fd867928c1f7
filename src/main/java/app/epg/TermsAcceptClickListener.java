/*
 * Records acceptance of the terms of use under "terms_accepted" in the settings' shared
 * preferences, then starts the main activity and finishes the terms screen.
 */
package app.epg;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.settings.TvSettings;
import app.settings2.SettingsStore;
import se.quanotec.sparkle.MainActivity;
import se.quanotec.sparkle.TermsOfUseActivity;

public final class TermsAcceptClickListener implements View.OnClickListener {

    public final TermsOfUseActivity activity;

    public TermsAcceptClickListener(TermsOfUseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TermsOfUseActivity o = this.activity;
        SettingsStore settings = new TvSettings(o);
        Boolean accepted = Boolean.TRUE;
        SharedPreferences.Editor editor = settings.preferences.edit();
        if (Boolean.TRUE.equals(accepted)) {
            editor.putBoolean("terms_accepted", true);
        } else {
            editor.remove("terms_accepted");
        }
        // apply() commits in memory at once and writes to disk asynchronously, so the main
        // activity starts without waiting for the write.
        editor.apply();
        o.startActivity(new Intent(o, MainActivity.class));
        // Finishing removes the terms screen from the back stack.
        o.finish();
    }
}
