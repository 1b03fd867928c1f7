package se.elvinix.tvlibrary.core.data.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.contenturi.MovieCategoryContract;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbContentProviderTest {
    @Test
    public void aMovieInsertedThroughTheExtendedProviderIsQueriedBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("movie_id", "100");
        values.put("source_id", 128);
        values.put("title", "A Film");
        Uri inserted = resolver.insert(MovieContract.movieUri, values);
        assertTrue(ContentUris.parseId(inserted) > 0);

        try (Cursor cursor = resolver.query(inserted, new String[] {"title", "source_id"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("A Film", cursor.getString(0));
            assertEquals(128, cursor.getInt(1));
        }
    }

    @Test
    public void deletingMoviesThroughACategoryFilterRemovesOnlyThatCategorysMovies() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long[] categories = new long[2];
        long[] movies = new long[2];
        for (int i = 0; i < 2; i++) {
            ContentValues category = new ContentValues();
            category.put("title", "Category " + i);
            category.put("source_id", 128);
            categories[i] = ContentUris.parseId(resolver.insert(MovieCategoryContract.movieCategoryUri, category));
            ContentValues movie = new ContentValues();
            movie.put("title", "Film " + i);
            movie.put("source_id", 128);
            movies[i] = ContentUris.parseId(resolver.insert(MovieContract.movieUri, movie));
            ContentValues link = new ContentValues();
            link.put("movie_category_id", categories[i]);
            link.put("movie_id", movies[i]);
            resolver.insert(MovieToCategoryContract.movieToCategoryUri, link);
        }

        assertEquals(1, resolver.delete(MovieContract.buildMovieFilterUri(null, null, categories[0],
                null, null, null, null, null), null, null));
        try (Cursor cursor = resolver.query(MovieContract.movieUri, new String[] {"_id"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(movies[1], cursor.getLong(0));
        }
    }
}
