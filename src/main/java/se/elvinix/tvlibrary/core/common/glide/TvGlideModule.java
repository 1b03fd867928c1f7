/*
 * Glide module that adds the content-URI loader factory to Glide's registry, so ImageSource models
 * can be loaded as InputStreams from a ContentResolver.
 */
package se.elvinix.tvlibrary.core.common.glide;

import android.content.ContentResolver;
import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.module.GlideModule;

import images.ImageSource;

import java.io.InputStream;

/**
 * Glide module used to load images from various content sources.
 */
public class TvGlideModule extends AppGlideModule implements GlideModule {
	@Override
    public final void registerComponents(Context context, Glide builder, Registry registry) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentUriLoader.ContentUriLoaderFactory contentUriLoaderFactory = new ContentUriLoader.ContentUriLoaderFactory(contentResolver);
        // append places this factory after any loaders already registered for ImageSource to
        // InputStream, so those are tried first.
        registry.append(ImageSource.class, InputStream.class, contentUriLoaderFactory);
    }
}
