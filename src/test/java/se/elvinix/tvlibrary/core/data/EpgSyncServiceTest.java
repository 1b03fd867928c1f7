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
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EpgSyncServiceTest {
    @Test
    public void anEpgSyncFillsChannelsAndProgramsFromAnXtreamSource() throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyyMMddHHmmss Z");
        long now = System.currentTimeMillis();
        String guide = "<tv><channel id=\"news1\"><display-name>News One</display-name></channel><programme start=\"" + time.format(new Date(now - 600000)) + "\" stop=\""
                + time.format(new Date(now + 3000000)) + "\" channel=\"news1\"><title>Morning news</title></programme></tv>";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String body = exchange.getRequestURI().getPath().equals("/xmltv.php") ? guide
                    : query.endsWith("get_live_categories") ? "[{\"category_id\":\"1\",\"category_name\":\"News\"}]"
                    : query.endsWith("get_live_streams") ? "[{\"stream_id\":1,\"num\":1,\"name\":\"News One\",\"category_id\":\"1\",\"epg_channel_id\":\"news1\"},"
                            + "{\"stream_id\":2,\"num\":2,\"name\":\"News Two\",\"category_id\":\"1\"}]" : "[]";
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
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, server.getAddress().getPort(),
                null, null, null, "demo", "secret", null, null, null, null);

        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        for (int i = 0; i < 200 && !finished(context); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        server.stop(0);
        assertEquals(2, count(context, ChannelContract.CONTENT_URI));
        assertEquals(1, count(context, ProgramContract.CONTENT_URI));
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
