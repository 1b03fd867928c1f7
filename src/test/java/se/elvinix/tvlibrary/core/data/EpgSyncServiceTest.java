package se.elvinix.tvlibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.db.ChannelContract;
import app.db.ProgramContract;
import app.iptv.model.StreamSource;
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import host.StandIns;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgSyncServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String guide;
    private java.util.Map<String, Object> extras;

    /** Serves the answer for each request's path and query; the guide has one program on now on news1. */
    private String serve(Function<String, String> answer) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis();
        guide = "<tv><channel id=\"news1\"><display-name>News One</display-name></channel><programme start=\""
                + time.format(new Date(now - 600000)) + "\" stop=\"" + time.format(new Date(now + 3000000))
                + "\" channel=\"news1\"><title>Morning news</title></programme></tv>";
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = answer.apply(exchange.getRequestURI().toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Sets up source 1 as the setup wizard saves it, runs the EPG sync broadcast to its end. */
    private void sync(int type, String host, int port, List<StreamSource> guides) throws Exception {
        TestWorkManager.start(context);
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        settings.saveSource(1, type, true, "Home", host, guides, port, null, null, null, "demo", "secret", null, null, extras, null);

        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        for (int i = 0; i < 200 && !finished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals(2, count(ChannelContract.CONTENT_URI));
        assertEquals(1, count(ProgramContract.CONTENT_URI));
    }

    @Test
    public void anEpgSyncFillsChannelsAndProgramsFromAnXtreamSource() throws Exception {
        serve(request -> request.startsWith("/xmltv.php") ? guide
                : request.endsWith("get_live_categories") ? "[{\"category_id\":\"1\",\"category_name\":\"News\"}]"
                : request.endsWith("get_live_streams") ? "[{\"stream_id\":1,\"num\":1,\"name\":\"News One\",\"category_id\":\"1\",\"epg_channel_id\":\"news1\"},"
                        + "{\"stream_id\":2,\"num\":2,\"name\":\"News Two\",\"category_id\":\"1\"}]" : "[]");
        sync(128, "http://127.0.0.1", server.getAddress().getPort(), null);
    }

    @Test
    public void anEpgSyncFillsChannelsAndProgramsFromAPlaylistAndItsGuide() throws Exception {
        String base = serve(request -> request.equals("/guide.xml") ? guide
                : "#EXTM3U\n#EXTINF:-1 tvg-id=\"news1\" group-title=\"News\",News One\n/news1.ts\n"
                        + "#EXTINF:-1 group-title=\"News\",News Two\n/news2.ts\n");
        sync(64, base + "/list.m3u", 80, Collections.singletonList(new StreamSource(base + "/guide.xml", false, null, true)));
    }

    @Test
    public void anEpgSyncFillsChannelsAndProgramsFromAStalkerPortalForItsMac() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Function<String, String> portal = request -> request.contains("handshake") ? "{\"js\":{\"token\":\"T1\"}}"
                : request.contains("do_auth") ? "{\"js\":true}"
                : request.contains("get_genres") ? "{\"js\":[{\"id\":\"1\",\"title\":\"News\"}]}"
                : request.contains("get_all_channels") ? "{\"js\":{\"data\":[{\"id\":\"1\",\"name\":\"News One\",\"number\":\"1\",\"tv_genre_id\":\"1\"},"
                        + "{\"id\":\"2\",\"name\":\"News Two\",\"number\":\"2\",\"tv_genre_id\":\"1\"}]}}"
                : request.contains("get_epg_info") ? "{\"js\":{\"data\":{\"1\":[{\"id\":\"9\",\"name\":\"Morning news\",\"start_timestamp\":"
                        + (now - 600) + ",\"stop_timestamp\":" + (now + 3000) + "}]}}}" : "{\"js\":[]}";
        String base = serve(request -> "");
        server.createContext("/portal.php", exchange -> {
            boolean known = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).startsWith("mac=00%3A1A%3A79%3A00%3A00%3A01;");
            byte[] bytes = (known ? portal.apply(exchange.getRequestURI().toString()) : "Authorization failed.").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        extras = Collections.singletonMap("stalker_mac", "00:1a:79:00:00:01");
        sync(4096, base, 0, null);
    }

    /** The portal flags VOD items with the numbers 1 and 0: the movie sync keeps the movie and leaves out the series. */
    @Test
    public void aMovieSyncFromAStalkerPortalLeavesOutItemsFlaggedAsSeries() throws Exception {
        Function<String, String> portal = request -> request.contains("handshake") ? "{\"js\":{\"token\":\"T1\"}}"
                : request.contains("do_auth") ? "{\"js\":true}"
                : request.contains("type=vod&action=get_categories") ? "{\"js\":[{\"id\":\"10\",\"title\":\"Drama\"}]}"
                : request.contains("type=vod&action=get_ordered_list") ? "{\"js\":{\"total_items\":2,\"max_page_items\":14,\"data\":["
                        + "{\"id\":\"100\",\"name\":\"A Film\",\"category_id\":\"10\",\"is_movie\":1,\"is_series\":0},"
                        + "{\"id\":\"200\",\"name\":\"A Show\",\"category_id\":\"10\",\"is_movie\":0,\"is_series\":1}]}}" : "{\"js\":[]}";
        String base = serve(request -> "");
        server.createContext("/portal.php", exchange -> {
            byte[] bytes = portal.apply(exchange.getRequestURI().toString()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        TestWorkManager.start(context);
        // Source 2: a Stalker source id keeps its client (StalkerClient.instances) for the JVM's life, and source 1's talks to the EPG case's portal
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 2);
        editor.putBoolean("2_vod_paging", true).commit(); // as the settings upgrade sets it for type 4096
        settings.saveSource(2, 4096, true, "Home", base, null, 0, null, null, null, "demo", "secret", null, null,
                Collections.singletonMap("stalker_mac", "00:1a:79:00:00:01"), null);
        StandIns.sync("TASK_START_MOVIE_SYNC", MovieSyncService.class);
        try (Cursor movie = context.getContentResolver().query(Uri.parse("content://se.quanotec.sparkle.extended/movie"), new String[] {"title"}, null, null, null)) {
            assertEquals(1, movie.getCount());
            movie.moveToFirst();
            assertEquals("A Film", movie.getString(0));
        }
    }

    private boolean finished() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get();
        return !work.isEmpty() && work.get(0).getState().isFinished();
    }

    private int count(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
