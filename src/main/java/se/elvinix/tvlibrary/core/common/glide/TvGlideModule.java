package se.elvinix.tvlibrary.core.common.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.c_2;
import com.bumptech.glide.l_2;

import decode.DrawableDecoder;

import image.BitmapDecoder;
import image.StreamDecoder;

import java.io.InputStream;

import loader.LoaderRegistry;

import media.DecodedImage;

import modules.ComponentModule;

/**
 * Glide module used to load images from various content sources.
 */
public class TvGlideModule extends ComponentModule {
	@Override
    public final void register(Context context, c_2 builder, l_2 registry) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentUriLoader.ContentUriLoaderFactory contentUriLoaderFactory = new ContentUriLoader.ContentUriLoaderFactory(contentResolver);
        LoaderRegistry modelRegistry = registry.a;
        // Lock the registry while appending the factory and clearing its cache, so no lookup sees
        // the new factory alongside stale cached entries.
        synchronized (modelRegistry) {
            modelRegistry.factories.add(contentUriLoaderFactory);
            // Clearing the cache makes later lookups rebuild with the added factory.
            modelRegistry.cache.entries.clear();
        }

        registry.k(DecodedImage.class, Drawable.class, new DrawableDecoder(context));
        registry.k(DecodedImage.class, Bitmap.class, new BitmapDecoder());
        // StreamDecoder turns an InputStream into a DecodedImage, which the two decoders above
        // convert to a Drawable or a Bitmap.
        registry.d("legacy_append", InputStream.class, DecodedImage.class, new StreamDecoder());
    }
}
