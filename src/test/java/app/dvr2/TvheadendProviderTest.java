package app.dvr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;


import app.db.ChannelContract;
import app.db.ProgramContract;
import app.db.RecordedProgramContract;
import app.contenturi.TimerContract;
import app.epg2.EpgSource;
import app.iptv.model.ProgramEntry;
import app.sourcefactory.ChannelKind;
import app.settings.TvSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.StandIns;

import se.elvinix.tvlibrary.core.data.DvrSyncService;
import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.dvr.DvrActivity;
import se.elvinix.tvlibrary.core.ui.dvr.DvrQuickMenuActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ProgramActivity;
import se.elvinix.tvlibrary.core.ui.dvr.RecordingActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleActivity;
import se.elvinix.tvlibrary.core.ui.dvr.TimerActivity;
import app.dvr.DvrQuickRecordActivity;
import app.contenturi.ScheduleContract;

/** A Tvheadend source (type 8) set in the settings, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TvheadendProviderTest {
    private File data;
    private Process server;
    private Object earlierWorkManager;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startTheStandInAndSetTheSource() throws Exception {
        File dir = Files.createTempDirectory("tvheadend").toFile();
        data = new File(dir, "data.json");
        new File(dir, "media").mkdir();
        Files.write(new File(dir, "media/old-film.ts").toPath(), new byte[188]); // the recording's file
        String json = new String(Files.readAllBytes(new File("../stubs/tvheadend/example.json").toPath()));
        long now = System.currentTimeMillis() / 1000; // the example's events, from an hour on
        for (String[] at : new String[][] {{"18:00", "1"}, {"18:30", "1.5"}, {"20:00", "2"}, {"22:00", "4"}, {"22:30", "4.5"}}) {
            json = json.replace("\"" + at[0] + "\",", (now + (long) (3600 * Double.parseDouble(at[1]))) + ",");
        }
        Files.write(data.toPath(), json.getBytes());
        int port = StandIns.freePort();
        server = StandIns.start("tvheadend/tvheadend.py", data.getPath(), String.valueOf(port));
        earlierWorkManager = StandIns.startWorkManager();
        StandIns.listedSource().saveSource(1, 8, true, "Tvheadend", "http://127.0.0.1", null, port,
                true, null, null, "admin", "secret", null, null, null, null);
    }

    @After
    public void stopTheStandIn() throws Exception {
        server.destroy();
        StandIns.swapWorkManager(earlierWorkManager);
    }

    /** The EPG sync fills channels and programs; a timer added through the provider is kept by the server; the DVR sync lists it and the recording. */
    @Test
    public void channelsProgramsTimersAndRecordingsComeFromTheTvheadendStandIn() throws Exception {
        StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        assertEquals(2, StandIns.count(ChannelContract.CONTENT_URI));
        assertEquals(3, StandIns.count(ProgramContract.CONTENT_URI));

        EpgSource source = ChannelKind.createRecord(context, new TvSettings(context), null, 1);
        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        source.searchPrograms("ch-film", "2001", "A Film", null, null, null, null, null, null, null, null, null, added::add);
        assertTrue(added.poll(20, TimeUnit.SECONDS) instanceof ProgramEntry);
        assertTrue(new String(Files.readAllBytes(data.toPath())).contains("\"broadcast\": 2001"));

        StandIns.sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        assertEquals(2, StandIns.count(TimerContract.timerUri)); // with the late show's time rule
        assertEquals(1, StandIns.count(RecordedProgramContract.CONTENT_URI));

        android.app.Activity dvr = Robolectric.setupActivity(DvrActivity.class);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 250 && texts.indexOf("Old Film") < 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            texts.setLength(0);
            collect(dvr.getWindow().getDecorView(), texts);
        }
        assertTrue(texts.toString(), texts.indexOf("Old Film") >= 0);
    }

    /** Deleting a recording (a Plus feature: the flags a Plus purchase hands on) drops its row; the next DVR sync removes it on the server. */
    @Test
    public void aDeletedRecordingLeavesTheStandInToo() throws Exception {
        int plus = billing.BillingManager.plusFlags();
        StandIns.sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        long id;
        try (Cursor cursor = context.getContentResolver().query(RecordedProgramContract.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        android.app.Activity activity = Robolectric.buildActivity(RecordingActivity.class,
                new Intent(context, RecordingActivity.class).putExtra("RECORDING_ID", id).putExtra("sync_internal", plus)).setup().get();
        press(activity, "Delete");
        assertEquals("Old Film", ((android.widget.TextView) activity.findViewById(se.quanotec.sparkle.R.id.dvr_details_header_title)).getText().toString());
        assertEquals(0, StandIns.count(RecordedProgramContract.CONTENT_URI));

        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_DVR_SYNC").setClass(context, TaskReceiver.class)
                .putExtra("sync_internal", plus).putExtra("sync_override_start", 0));
        for (int i = 0; i < 200 && new String(Files.readAllBytes(data.toPath())).contains("rec-old"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(!new String(Files.readAllBytes(data.toPath())).contains("rec-old"));
    }

    /** ScheduleActivity deletes a series rule (Plus) on the server; the DVR sync it asks for drops its row. */
    @Test
    public void aDeletedScheduleLeavesTheStandInAndTheRows() throws Exception {
        StandIns.sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        assertEquals(1, StandIns.count(ScheduleContract.scheduleUri));
        try (Cursor rule = context.getContentResolver().query(ScheduleContract.scheduleUri, new String[] {"duration"}, null, null, null)) {
            assertTrue(rule.moveToFirst());
            assertEquals(3600000L, rule.getLong(0)); // the time rule's 23:30 to 00:30 ends the next day
        }
        press(Robolectric.buildActivity(ScheduleActivity.class, new Intent(context, ScheduleActivity.class)
                .putExtra("schedule_id", 1L).putExtra("sync_internal", billing.BillingManager.plusFlags())).setup().get(), "Delete");
        for (int i = 0; i < 200 && StandIns.count(ScheduleContract.scheduleUri) > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(0, StandIns.count(ScheduleContract.scheduleUri));
        assertTrue(!new String(Files.readAllBytes(data.toPath())).contains("tr-late"));
    }

    /** TimerActivity's Delete timer (Plus) reaches the server at once: the time rule's timer is disabled there. */
    @Test
    public void aDeletedTimerIsDisabledOnTheStandInAtOnce() throws Exception {
        StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        StandIns.sync("TASK_START_DVR_SYNC", DvrSyncService.class);
        press(Robolectric.buildActivity(TimerActivity.class, new Intent(context, TimerActivity.class)
                .putExtra("TIMER_ID", 1L).putExtra("sync_internal", billing.BillingManager.plusFlags())).setup().get(), "Delete timer");
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(data.toPath())).contains("\"enabled\": false"); i++)
            Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(data.toPath())).contains("\"enabled\": false"));
    }

    /** The quick menu of a channel lists its coming program; choosing it opens the quick record screen on that program (its times and summary). */
    @Test
    public void theQuickMenuOpensTheQuickRecordScreenOfAProgram() throws Exception {
        StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        android.app.Activity menu = Robolectric.buildActivity(DvrQuickMenuActivity.class, new Intent(context, DvrQuickMenuActivity.class)
                .putExtra("sync_source_id", 1).putExtra("sync_channel_id", "ch-film")).setup().get();
        press(menu, " - A Film");
        Intent next = shadowOf(menu).getNextStartedActivity();
        android.app.Activity record = Robolectric.buildActivity(DvrQuickRecordActivity.class, next).setup().get();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 100 && texts.indexOf("Two people meet.") < 0; i++) { // the film's summary
            shadowOf(Looper.getMainLooper()).idle();
            collect(record.getWindow().getDecorView(), texts);
        }
        assertTrue(texts.indexOf("Two people meet.") >= 0);
    }

    /** ProgramActivity offers a server-side source's program for recording; Record (Plus) makes the timer on the server. */
    @Test
    public void theProgramScreenAddsATimerOnTheStandIn() throws Exception {
        StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user allowed the app's exact alarms
        press(Robolectric.buildActivity(ProgramActivity.class, new Intent(context, ProgramActivity.class)
                .putExtra("PROGRAM_ID", 3L).putExtra("sync_internal", billing.BillingManager.plusFlags())).setup().get(), "Record");
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(data.toPath())).contains("\"broadcast\": 2001"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(data.toPath())).contains("\"broadcast\": 2001"));
    }

    /** Record series on the quick record screen (Plus) while the server is down: once that fails, the button is offered again. */
    @Test
    public void aFailedSeriesRecordOffersTheButtonAgain() throws Exception {
        StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
        android.app.Activity record = Robolectric.buildActivity(DvrQuickRecordActivity.class, new Intent(context, DvrQuickRecordActivity.class)
                .putExtra("sync_program_id", 3L).putExtra("sync_internal", billing.BillingManager.plusFlags())).setup().get();
        server.destroy();
        server.waitFor();
        press(record, "Record series");
        android.view.View button = null;
        for (int i = 0; i < 100 && (button == null || !button.isEnabled()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            for (button = find(record.getWindow().getDecorView(), "Record series"); button != null && !button.isClickable(); )
                button = (android.view.View) button.getParent();
        }
        assertTrue(button.isEnabled());
    }

    /** Clicks the view showing a text that ends so (or its clickable row), once it shows. */
    private static void press(android.app.Activity activity, String text) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            android.view.View view = find(activity.getWindow().getDecorView(), text);
            while (view != null && !view.isClickable())
                view = (android.view.View) view.getParent();
            if (view != null && view.performClick())
                return;
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().endsWith(text) && view.isShown())
            return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void collect(android.view.View view, StringBuilder texts) {
        if (view instanceof android.widget.TextView) {
            texts.append(((android.widget.TextView) view).getText()).append('|');
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), texts);
        }
    }
}
