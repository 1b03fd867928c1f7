package se.elvinix.tvlibrary.core.data.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.contenturi.MovieContract;
import app.epg2.EpgSource;
import app.settings.TvSettings;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageProviderTest {
    /** A movie's poster is served through its source: the provider's file holds what the source fetched from the movie's image URL. */
    @Test
    public void aMoviePosterComesThroughItsSource() throws Exception {
        byte[] poster = "poster bytes".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/poster.png", exchange -> {
            exchange.sendResponseHeaders(200, poster.length);
            exchange.getResponseBody().write(poster);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        new TvSettings(context).saveSource(1, 64, true, "List", base + "/list.m3u", null, null,
                null, null, null, null, null, null, null, null, null);
        ContentValues movie = new ContentValues();
        movie.put("source_id", 1);
        movie.put("title", "Film");
        movie.put("image", base + "/poster.png");
        long id = ContentUris.parseId(context.getContentResolver().insert(MovieContract.movieUri, movie));

        ImageProvider provider = Robolectric.setupContentProvider(ImageProvider.class, "se.quanotec.sparkle.images");
        ParcelFileDescriptor file = provider.openFile(Uri.parse("content://se.quanotec.sparkle.images/movie/" + id), "r");
        EpgSource source = (EpgSource) provider.loaderCache.get(1L);
        source.executor.shutdown();
        source.executor.awaitTermination(20, TimeUnit.SECONDS);
        byte[] served;
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(file)) {
            served = in.readAllBytes();
        }
        server.stop(0);
        assertEquals("poster bytes", new String(served, StandardCharsets.UTF_8));
    }
}
