package app.recording;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import app.db.ChannelContract;
import app.epg2.EpgSource;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import host.StandIns;

import se.elvinix.tvlibrary.core.data.DvrSyncService;
import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

/** A rule made on the device (ScheduleManager) for a playlist source with a DVR folder. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {
    /** An airing of the rule's title that a later guide brings gets its timer at the next EPG sync. */
    @Test
    public void aLaterAiringGetsATimerAtTheNextEpgSync() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File web = Files.createTempDirectory("web").toFile(), folder = Files.createTempDirectory("dvr").toFile();
        int port = StandIns.freePort();
        String base = "http://127.0.0.1:" + port;
        Files.write(new File(web, "list.m3u").toPath(), ("#EXTM3U\n#EXTINF:-1 tvg-id=\"news\",News One\n" + base + "/news.ts\n").getBytes());
        guide(web, "2024", 3);
        Process server = StandIns.start("web/web.py", web.getPath(), String.valueOf(port));
        Object earlierWorkManager = StandIns.startWorkManager();
        try {
            ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
            TvSettings settings = StandIns.listedSource();
            settings.saveSource(1, 64, true, "Home", base + "/list.m3u", null, 80, null, null, null, null, null, null, null, null, null);
            settings.preferences.edit().putString("1_dvr_location", folder.getPath())
                    .putString("1_epg_sources", "[{\"Url\":\"" + base + "/guide.xml\",\"Enabled\":true}]").commit();
            StandIns.sync("TASK_START_EPG_SYNC", EpgSyncService.class);
            String channelId;
            try (Cursor cursor = context.getContentResolver().query(ChannelContract.CONTENT_URI, new String[] {"channel_id"}, null, null, null)) {
                cursor.moveToFirst();
                channelId = cursor.getString(0);
            }
            EpgSource source = ChannelKind.createRecord(context, settings, null, 1);
            new ScheduleManager(context, source).addSchedule(new TimerSchedule(null, null, channelId, "Night News", null,
                    null, null, null, null, null, null, null, null, null, null));
            assertEquals(1, new TimerRepository(context, source).loadTimers().size());

            guide(web, "2024", 3, 27); // tomorrow's airing too: S2024E2, after S2024E1 (seasons numbered by year)
            StandIns.sync("TASK_START_DVR_SYNC", DvrSyncService.class); // the rule's row
            context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class).putExtra("sync_force_sync", true).putExtra("sync_clear_cache", true));
            for (int i = 0; i < 300 && new TimerRepository(context, source).loadTimers().size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            List<Timer> timers = new TimerRepository(context, source).loadTimers();
            assertEquals(2, timers.size());
            for (Timer timer : timers) {
                assertEquals("S" + timer.getSeason() + "E" + timer.getEpisode(), Boolean.TRUE, timer.getEnabled());
            }
        } finally {
            server.destroy();
            StandIns.swapWorkManager(earlierWorkManager);
        }
    }

    /** Writes the XMLTV guide: "Night News" on the channel, an hour long, from the given hours on, episodes 1, 2, … of the season. */
    private static void guide(File dir, String season, int... hoursFromNow) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<tv><channel id=\"news\"><display-name>News One</display-name></channel>\n");
        long hour = (System.currentTimeMillis() / 3600000) * 3600000;
        for (int i = 0; i < hoursFromNow.length; i++) {
            int h = hoursFromNow[i];
            xml.append("<programme start=\"").append(format.format(new Date(hour + h * 3600000L))).append("\" stop=\"")
                    .append(format.format(new Date(hour + (h + 1) * 3600000L))).append("\" channel=\"news\"><title>Night News</title>")
                    .append("<episode-num system=\"onscreen\">S" + season + "E" + (i + 1) + "</episode-num>").append("</programme>\n");
        }
        Files.write(new File(dir, "guide.xml").toPath(), xml.append("</tv>\n").toString().getBytes());
    }
}
