package se.elvinix.tvlibrary.core.ui.multiview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.media3.common.Player;

import androidx.work.WorkManager;

import app.catalog.provider.Channel;
import app.db.ChannelContract;
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;

import channelselector.ui.ChannelUpdateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import se.elvinix.tvlibrary.core.data.EpgSyncService;
import se.elvinix.tvlibrary.core.data.TaskReceiver;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MultiviewActivityTest {
    @Test
    public void twoRememberedChannelsPlayAtOnceAndAgainAfterLeaving() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String base = serve();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, context.getPackageName() + ".androidx-startup");
        TvSettings settings = new TvSettings(context);
        SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.putString("multiview_channel_uris", "[\"" + ChannelContract.CONTENT_URI + "/1\",\"" + ChannelContract.CONTENT_URI + "/2\"]");
        editor.commit();
        settings.saveSource(1, 64, true, "Home", base + "/list.m3u", null, 80, null, null, null, null, null, null, null, null, null);
        // The channels come from the playlist through the EPG sync, as on a device
        context.sendBroadcast(new Intent("se.elvinix.intent.TASK_START_EPG_SYNC").setClass(context, TaskReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && !WorkManager.getInstance(context).getWorkInfosForUniqueWork(EpgSyncService.class.getName()).get().get(0).getState().isFinished(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        org.robolectric.android.controller.ActivityController<MultiviewActivity> controller =
                Robolectric.buildActivity(MultiviewActivity.class, new Intent()).setup();
        MultiviewActivity activity = controller.get();
        for (int i = 0; i < 200 && ready(activity) < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(2, ready(activity));
        // Home, then back to the app: both items are back in the grid and play again
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        controller.restart().start().resume();
        for (int i = 0; i < 200 && ready(activity) < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(2, activity.fragment.items.size());
        assertEquals(2, ready(activity));
    }

    /** A reload that finds three channels where the row held one reports the two new positions as inserted. */
    @Test
    public void aReloadWithMoreChannelsInsertsTheNewPositions() {
        ChannelSelectorActivity.ChannelSelectorFragment selector = new ChannelSelectorActivity.ChannelSelectorFragment();
        selector.channelRowAdapter = new ArrayObjectAdapter();
        ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter row = new ChannelSelectorActivity.ChannelSelectorFragment.ChannelAdapter(0, null);
        ArrayList<Long> ids = new ArrayList<>();
        ArrayList<Channel> channels = new ArrayList<>();
        for (long id = 1; id <= 3; id++) {
            Channel.Builder builder = new Channel.Builder();
            builder.id = id;
            ids.add(id);
            channels.add(builder.build());
        }
        row.pendingItems.add(1L);
        row.items.add(channels.get(0));
        StringBuilder inserted = new StringBuilder();
        row.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.append(positionStart).append('+').append(itemCount);
            }
        });
        new ChannelUpdateTask(row, ids, channels, new SelectionHolder(new ItemSelectedListener(selector, null))).run();
        assertEquals("1+2", inserted.toString());
        assertEquals(3, row.size());
    }

    /** Serves a two-channel playlist and, at any other path, ten seconds of WAV silence; returns its address. */
    private static String serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] list = ("#EXTM3U\n#EXTINF:-1,News One\n" + base + "/news1.ts\n#EXTINF:-1,News Two\n" + base + "/news2.ts\n").getBytes();
        ByteBuffer wav = ByteBuffer.allocate(160044).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(160036).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(160000);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".m3u") ? list : wav.array();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return base;
    }

    private static int ready(MultiviewActivity activity) {
        int ready = 0;
        for (MultiviewActivity.MultiviewItemFragment item : activity.fragment.items) {
            ready += item.player.player.getPlaybackState() == Player.STATE_READY ? 1 : 0;
        }
        return ready;
    }
}
