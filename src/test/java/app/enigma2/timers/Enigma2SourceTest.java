package app.enigma2.timers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.epg2.EpgSource;
import app.iptv.model.Channel;
import app.iptv.model.ProgramEntry;
import app.iptv.model.RecordingEntry;
import app.iptv.model.Tag;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;

import com.sun.net.httpserver.HttpServer;

import host.StandIns;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Enigma2SourceTest {
    @Test
    public void bouquetsAreCategoriesOfTheirChannelsWithEpg() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String bouquet = "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"userbouquet.news.tv\" ORDER BY bouquet";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = exchange.getRequestURI().getPath().startsWith("/api/") ? "{\"services\":[]}"
                    : query.contains("sRef=1:0:") ? "<e2eventlist><e2event><e2eventid>7</e2eventid><e2eventstart>" + (now - 600)
                            + "</e2eventstart><e2eventduration>3600</e2eventduration><e2eventcurrenttime>" + now + "</e2eventcurrenttime><e2eventtitle>Morning news"
                            + "</e2eventtitle><e2eventservicereference>1:0:1:1:1:1:0:0:0:0:</e2eventservicereference><e2eventservicename>News One</e2eventservicename></e2event></e2eventlist>"
                    : query.contains("sRef=") ? "<e2servicelist><e2service><e2servicereference>1:0:1:1:1:1:0:0:0:0:</e2servicereference><e2servicename>News One</e2servicename></e2service>"
                            + "<e2service><e2servicereference>1:0:1:2:1:1:0:0:0:0:</e2servicereference><e2servicename>News Two</e2servicename></e2service></e2servicelist>"
                    : exchange.getRequestURI().getPath().endsWith("/getservices") ? "<e2servicelist><e2service><e2servicereference>" + bouquet.replace("\"", "&quot;")
                            + "</e2servicereference><e2servicename>News</e2servicename></e2service></e2servicelist>" : "<e2simplexmlresult/>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 16, true, "Box", "http://127.0.0.1", null, server.getAddress().getPort(),
                null, null, null, null, null, null, null, null, null);
        EpgSource source = ChannelKind.createRecord(context, settings, null, 1);
        Tag tag = (Tag) source.getChannels().get(0);
        Channel channel = source.getChannelLookup().findByName("News Two");
        String title = ((app.iptv.model.Program) source.fetchChannelPrograms(channel.getChannelId()).programs.get(0)).title;
        server.stop(0);
        assertEquals("News", tag.getName());
        assertEquals(tag.getId(), channel.getCategories()[0]);
        assertEquals("Morning news", title);
    }

    /** A timer for an EPG event, as ProgramActivity adds one behind its purchase check, is kept by the receiver. */
    @Test
    public void aTimerForAnEventReachesTheReceiver() throws Exception {
        File data = StandIns.exampleCopy("enigma2");
        int port = StandIns.freePort();
        Process server = StandIns.start("enigma2/enigma2.py", data.getPath(), String.valueOf(port));
        Context context = RuntimeEnvironment.getApplication();
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 16, true, "Box", "http://127.0.0.1", null, port, null, null, null, null, null, null, null, null, null);
        BlockingQueue<Object> added = new LinkedBlockingQueue<>();
        ChannelKind.createRecord(context, settings, null, 1).searchPrograms("1:0:1:2:1:1:0:0:0:0:", "201", "Business", null, null, null, null, null, null, null, null, null, added::add);
        Object entry = added.poll(20, TimeUnit.SECONDS);
        String kept = new String(Files.readAllBytes(data.toPath()));
        server.destroy();
        assertTrue(entry instanceof app.iptv.model.ProgramEntry);
        assertTrue(kept, kept.contains("\"eit\": 201"));
    }

    /** An autotimer without a channel, as the box allows, leaves the single timers listed and a new repeating timer found. */
    @Test
    public void anAutotimerWithoutAChannelLeavesTimersListedAndFound() throws Exception {
        File data = StandIns.exampleCopy("enigma2");
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)
                .replace("\"timers\": []", "\"timers\": [{\"service\": \"1:0:1:1:1:1:0:0:0:0:\", \"name\": \"Evening news\", \"begin\": \"12:00\", \"end\": \"23:59\", \"eit\": 102}]")
                .replace("\"autotimers\": []", "\"autotimers\": [{\"id\": 2, \"name\": \"Any\", \"match\": \"Any\", \"enabled\": \"yes\"}]")
                .getBytes(StandardCharsets.UTF_8));
        int port = StandIns.freePort();
        Process server = StandIns.start("enigma2/enigma2.py", data.getPath(), String.valueOf(port));
        Context context = RuntimeEnvironment.getApplication();
        TvSettings settings = new TvSettings(context);
        settings.saveSource(1, 16, true, "Box", "http://127.0.0.1", null, port, null, null, null, null, null, null, null, null, null);
        EpgSource source = ChannelKind.createRecord(context, settings, null, 1);
        try {
            List<ProgramEntry> timers = source.getProgramsList();
            assertEquals(1, timers.size());
            assertEquals("Evening news", timers.get(0).program.title);
            // A channel rule by time (no series id) is looked up among the box's timers once added
            BlockingQueue<Object> added = new LinkedBlockingQueue<>();
            long start = System.currentTimeMillis() / 60000 * 60000 + 3600000;
            source.scheduleRecording("1:0:1:2:1:1:0:0:0:0:", null, "Business", null, start, start + 1800000, null, null, null, null, null, null, null, null,
                    entry -> added.add(entry == null ? "no entry" : entry));
            Object entry = added.poll(20, TimeUnit.SECONDS);
            assertTrue(String.valueOf(entry), entry instanceof RecordingEntry && "Business".equals(((RecordingEntry) entry).program.title));
        } finally {
            server.destroy();
        }
    }
}
