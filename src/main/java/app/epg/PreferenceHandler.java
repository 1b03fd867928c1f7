package app.epg;

import androidx.preference.Preference;

import se.quanotec.sparkle.SettingsActivity.MainSettings.MainSettingsFragment;

public final class PreferenceHandler implements Preference.c_2, n2.j_2.g_2.a_2 {

    public final Object owner;
    public PreferenceHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public boolean a(Preference preference, Object value) {
        MainSettingsFragment settingsFragment = (MainSettingsFragment) this.owner;
        settingsFragment.getClass();
        // Flag 2 follows the new value, with null or non-Boolean counting as false; the change is
        // always accepted.
        settingsFragment.setAutoFrameRateFlag(2, Boolean.TRUE.equals(value));
        return true;
    }

    @Override
    public m8.a1_2 b(int i, n1.x_2 trackGroup, int[] supports) {
        n2.j_2.d_2 parameters = (n2.j_2.d_2) this.owner;

        m8.w_2.b_2 empty = m8.w_2.t;
        m8.w_2.a_2 callbacks = new m8.w_2.a_2<>();

        // Reads supports[m] for every m below trackGroup.a, so supports needs at least that many
        // entries.
        for(int m = 0; m < trackGroup.a; ++m) {
            callbacks.c(new n2.j_2.b_2(i, trackGroup, m, parameters, supports[m]));
        }
        return callbacks.g();
    }
}
