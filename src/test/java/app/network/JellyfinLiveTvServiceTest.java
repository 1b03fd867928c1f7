package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JellyfinLiveTvServiceTest {
    @Test
    public void logsInAndLoadsLiveChannelsAndPrograms() throws Exception {
        HttpServer server = server();
        EpgSource source = source(server, 1, "secret");
        Channel channel = source.getChannelLookup().findByName("News Two");
        String title = ((app.iptv.model.Program) source.fetchChannelPrograms(channel.getChannelId()).programs.get(0)).title;
        server.stop(0);
        assertEquals("2", channel.getNumber());
        assertEquals("Morning news", title);
    }

    /** The setup screen's check (loadSettings asks for the server's details) fails for a wrong password: the login's refusal is an error (4) that the screen shows. */
    @Test
    public void aWrongPasswordFailsTheSetupCheck() throws Exception {
        HttpServer server = server();
        java.util.concurrent.BlockingQueue<Integer> codes = new java.util.concurrent.LinkedBlockingQueue<>();
        source(server, 2, "wrong").loadSchedules((code, details) -> codes.add(code));
        Integer code = codes.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        server.stop(0);
        assertEquals(Integer.valueOf(4), code);
    }

    /** The DVR sync stores a recording under its Name, on its ChannelId's channel (a film: no episode title). */
    @Test
    public void aRecordingKeepsItsNameAndChannel() throws Exception {
        HttpServer server = server();
        Object earlier = host.StandIns.startWorkManager();
        host.StandIns.listedSource();
        source(server, 1, "secret");
        host.StandIns.sync("TASK_START_EPG_SYNC", se.elvinix.tvlibrary.core.data.EpgSyncService.class);
        host.StandIns.sync("TASK_START_DVR_SYNC", se.elvinix.tvlibrary.core.data.DvrSyncService.class);
        android.database.Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(app.db.RecordedProgramContract.CONTENT_URI,
                new String[] {"title", "channel_id"}, null, null, null);
        server.stop(0);
        host.StandIns.swapWorkManager(earlier);
        row.moveToFirst();
        assertEquals("Old film", row.getString(0));
        assertEquals(1, row.getLong(1)); // News One
    }

    /** Without paddings of its own, a timer takes the source's stored ones (in milliseconds: 60000 is "1 minute") and sends them as seconds. */
    @Test
    public void aTimerSendsTheStoredPaddingsAsSeconds() throws Exception {
        HttpServer server = server();
        java.util.concurrent.BlockingQueue<String> bodies = new java.util.concurrent.LinkedBlockingQueue<>();
        server.createContext("/LiveTv/SeriesTimers", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        EpgSource source = source(server, 1, "secret");
        new TvSettings(RuntimeEnvironment.getApplication()).preferences.edit().putInt("1_dvr_start_time", 60000).putInt("1_dvr_stop_time", 120000).commit();
        long start = System.currentTimeMillis() + 3600000L;
        java.util.concurrent.BlockingQueue<String> done = new java.util.concurrent.LinkedBlockingQueue<>();
        source.scheduleRecording("c1", null, "Film", null, start, start + 3600000L, null, null, null, null, null, null, null, null, recording -> done.add("done"));
        String body = bodies.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        done.poll(20, java.util.concurrent.TimeUnit.SECONDS);
        server.stop(0);
        MediaServerClient.httpHeaders = null; // the login is static: the next case logs in afresh
        MediaServerClient.accessToken = null;
        assertTrue(body, String.valueOf(body).contains("\"PrePaddingSeconds\":60,\"PostPaddingSeconds\":120,"));
    }

    private static EpgSource source(HttpServer server, int id, String password) {
        Context context = RuntimeEnvironment.getApplication();
        TvSettings settings = new TvSettings(context);
        settings.saveSource(id, 1024, true, "Media", "http://127.0.0.1", null, server.getAddress().getPort(),
                true, null, null, "demo", password, null, null, null, null);
        return ChannelKind.createRecord(context, settings, null, id);
    }

    private static HttpServer server() throws Exception {
        String program = "{\"Id\":\"p1\",\"Name\":\"Morning news\",\"StartDate\":\"2000-01-01T00:00:00.0000000Z\",\"EndDate\":\"2100-01-01T00:00:00.0000000Z\",\"Genres\":[\"News\"]}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String login = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean known = "token1".equals(exchange.getRequestHeaders().getFirst("x-mediabrowser-token"));
            String body = path.equals("/Users/AuthenticateByName") && login.contains("\"Pw\":\"secret\"") ? "{\"AccessToken\":\"token1\",\"User\":{\"Id\":\"u1\"}}"
                    : !known ? null
                    : path.equals("/LiveTv/Channels") && exchange.getRequestURI().getQuery().contains("userId=u1") ? "{\"Items\":[{\"Id\":\"c1\",\"Name\":\"News One\",\"ChannelNumber\":\"1\"},{\"Id\":\"c2\",\"Name\":\"News Two\",\"ChannelNumber\":\"2\"}]}"
                    : path.equals("/LiveTv/Programs") ? "{\"Items\":[" + program + "]}"
                    : path.equals("/LiveTv/Recordings") ? "{\"Items\":[{\"Id\":\"r1\",\"ChannelId\":\"c1\",\"Name\":\"Old film\",\"DateCreated\":\"2000-01-01T00:00:00.0000000Z\",\"RunTimeTicks\":36000000000}]}" : "{\"Items\":[]}";
            byte[] bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }
}
