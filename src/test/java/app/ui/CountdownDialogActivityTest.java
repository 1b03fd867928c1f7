package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import se.elvinix.tvlibrary.core.ui.ReminderDialog;
import se.elvinix.tvlibrary.core.ui.SleepTimerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CountdownDialogActivityTest {
    /** Runs the dialog until its 2 s countdown is over; returns what it started. */
    static Intent countdown(Class<? extends Activity> dialog, Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(dialog, intent.putExtra("dialog_timeout", 2000L)).setup().get();
        for (int i = 0; i < 30 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theSleepTimerEndsTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent started = countdown(SleepTimerDialog.class, new Intent(context, SleepTimerDialog.class));
        assertEquals("se.quanotec.sparkle.MainActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXIT", false));
    }

    @Test
    public void aReminderTunesItsChannel() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent started = countdown(ReminderDialog.class, new Intent(context, ReminderDialog.class).putExtra("sync_channel_id", 42L));
        assertEquals("content://se.quanotec.sparkle.base/channel/42", started.getDataString());
    }
}
