package app.enigma2.timers;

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
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

@RunWith(RobolectricTestRunner.class)
public class Enigma2SourceTest {
    @Test
    public void anEpgSyncFillsBouquetChannelsAndEpgFromAnEnigma2Receiver() throws Exception {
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
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        settings.saveSource(1, 16, true, "Box", "http://127.0.0.1", null, server.getAddress().getPort(),
                null, null, null, null, null, null, null, null, null);

        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        for (int i = 0; i < 200 && !finished(context); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.stop(0);
        assertEquals(2, count(context, ChannelContract.CONTENT_URI));
        assertEquals(2, count(context, ProgramContract.CONTENT_URI));
    }

    private static boolean finished(Context context) throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get();
        return !work.isEmpty() && work.get(0).getState().isFinished();
    }

    private static int count(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
