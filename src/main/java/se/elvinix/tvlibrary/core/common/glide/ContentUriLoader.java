/*
 * Glide model loader that opens an InputStream for an ImageSource whose uri uses the content
 * scheme. handles accepts or rejects each source, and buildLoadData pairs the source, as its cache
 * key, with a StreamLocalUriFetcher that reads through the ContentResolver. The nested factory
 * gives each loader it builds the same resolver, and TvGlideModule registers that factory with
 * Glide.
 */
package se.elvinix.tvlibrary.core.common.glide;

import android.content.ContentResolver;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import images.ImageSource;

import java.io.InputStream;

/**
 * Glide model loader for loading content URIs.
 */
public final class ContentUriLoader implements ModelLoader<ImageSource, InputStream> {

    public final ContentResolver resolver;

    public ContentUriLoader(ContentResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public final boolean handles(ImageSource model) {
        Uri uri = ((ImageSource) model).uri;
        // A null uri or any other scheme, for example "file", returns false, which leaves the
        // source to other registered loaders.
        return uri != null && "content".equals(uri.getScheme());
    }

    @Override
    public final ModelLoader.LoadData<InputStream> buildLoadData(ImageSource model, int width,
            int height, Options options) {
        ImageSource source = (ImageSource) model;
        // The key is built from the source alone, so the requested width, height and options do
        // not change which cached source data is reused.
        return new ModelLoader.LoadData<>(new ObjectKey(source),
                new StreamLocalUriFetcher(resolver, source.uri));
    }

    /**
     * Factory for content URI loaders.
     */
    public static final class ContentUriLoaderFactory
            implements ModelLoaderFactory<ImageSource, InputStream> {

        public final ContentResolver resolver;

        public ContentUriLoaderFactory(ContentResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public final ModelLoader<ImageSource, InputStream> build(MultiModelLoaderFactory m) {
            return new ContentUriLoader(resolver);
        }

        /**
         * Loaders hold only the resolver reference, so there is nothing to release here.
         */
        @Override
        public final void teardown() {
        }
    }
}
