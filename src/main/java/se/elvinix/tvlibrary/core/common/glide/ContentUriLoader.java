package se.elvinix.tvlibrary.core.common.glide;

import android.content.ContentResolver;
import android.net.Uri;

import com.bumptech.glide.load.data.n_2;

import image.ImageSource;

import java.io.InputStream;

import loader.FactoryRegistry;
import loader.SourceLoader;
import loader.SourceLoaderFactory;

import options.LoadOptions;

/**
 * Glide model loader for loading content URIs.
 */
public final class ContentUriLoader implements SourceLoader {

    public final ContentResolver resolver;

    public ContentUriLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final boolean accepts(Object model) {
        // The cast assumes every model is an ImageSource. Any other type throws
        // ClassCastException.
        Uri uri = ((ImageSource) model).uri;
        // Only URIs with the content scheme are accepted. A null uri returns false rather than
        // throwing.
        return uri != null && "content".equals(uri.getScheme());
    }

    @Override
    public final SourceLoader.LoadResult load(Object model, int width,
            int height, LoadOptions options) {
        ImageSource source = (ImageSource) model;
        Object marker = n_2.w;
        // Pairs the source with an n_2 built from the resolver and the source's uri.
        return new SourceLoader.LoadResult<>(source,
                new n_2(resolver, source.uri, false));
    }

    /**
     * Factory for content URI loaders.
     */
    public static final class ContentUriLoaderFactory
            implements SourceLoaderFactory<ImageSource, InputStream> {

        public final ContentResolver resolver;

        public ContentUriLoaderFactory(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public final SourceLoader<ImageSource, InputStream> build(FactoryRegistry m) {
            // Each build makes a new loader that shares the factory's resolver. The registry
            // argument is not used.
            return new ContentUriLoader(resolver);
        }
    }
}
