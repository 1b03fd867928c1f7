/*
 * When the countdown ends, it starts the app's main activity with CLEAR_TOP and SINGLE_TOP and an
 * EXIT extra set to true, so an existing instance is brought forward and gets the extra.
 */
package se.elvinix.tvlibrary.core.ui;

import android.content.ComponentName;
import android.content.Intent;

import app.ui.CountdownDialogActivity;

public class SleepTimerDialog extends CountdownDialogActivity {
    @Override
    public void onCountdownFinished() {
        Intent startIntent = new Intent()
                .setComponent(new ComponentName("se.quanotec.sparkle", "se.quanotec.sparkle.MainActivity"))
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("EXIT", true);
        startActivity(startIntent);
    }
}
