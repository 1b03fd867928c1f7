package se.elvinix.tvlibrary.core.ui.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contenturi.MovieCategoryContract;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;
import app.settings.TvSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoviesActivityTest {
    static long insert(ContentResolver resolver, android.net.Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        android.net.Uri row = resolver.insert(uri, values);
        return row == null ? 0 : ContentUris.parseId(row);
    }

    static void source(Context context) {
        TvSettings settings = new TvSettings(context);
        android.content.SharedPreferences.Editor editor = settings.preferences.edit();
        settings.addSourceId(editor, 1);
        editor.commit();
        settings.saveSource(1, 128, true, "Home", "http://127.0.0.1", null, 1, null, null, null, "demo", "secret", null, null, null, null);
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String show(Activity activity) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity.getWindow().getDecorView());
    }

    /** A source with one category, "Films", holding one movie, "A Film" */
    static Context storeOneFilm() {
        Context context = RuntimeEnvironment.getApplication();
        source(context);
        ContentResolver resolver = context.getContentResolver();
        long category = insert(resolver, MovieCategoryContract.movieCategoryUri, "movie_category_id", "10", "source_id", 1, "browsable", 1, "title", "Films", "sort_index", 0);
        long movie = insert(resolver, MovieContract.movieUri, "movie_id", "100", "source_id", 1, "title", "A Film", "categories", "10");
        insert(resolver, MovieToCategoryContract.movieToCategoryUri, "movie_category_id", category, "movie_id", movie, "page", 0, "sort", 0);
        return context;
    }

    @Test
    public void theMovieScreenListsTheStoredCategoriesAndMovies() {
        Context context = storeOneFilm();

        String screen = show(Robolectric.buildActivity(MoviesActivity.class).setup().get());
        assertTrue(screen, screen.contains("Films") && screen.contains("A Film"));
    }

    @Test
    public void aMovieOpensToItsDetailsAndUnpaidPlayStaysClosed() {
        Context context = RuntimeEnvironment.getApplication();
        long movie = insert(context.getContentResolver(), MovieContract.movieUri, "movie_id", "100", "source_id", 1, "title", "A Film", "description", "Two people meet.",
                "playback_position", 2700000, "runtime", 5400000, "trailer", "aqz-KE-bpKQ");
        Activity details = Robolectric.buildActivity(MovieDetailsActivity.class,
                new android.content.Intent(context, MovieDetailsActivity.class).putExtra("MOVIE_ID", movie)).setup().get();
        String screen = show(details);
        assertTrue(screen, screen.contains("A Film") && screen.contains("Two people meet.") && screen.contains("Resume"));
        details.findViewById(se.quanotec.sparkle.R.id.movie_header_button_play).performClick();
        show(details);
        assertNull(shadowOf(details).getNextStartedActivity());
        details.findViewById(se.quanotec.sparkle.R.id.movie_header_button_trailer).performClick();
        assertEquals("vnd.youtube://aqz-KE-bpKQ", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void theManageScreenListsAStoredCategory() {
        Context context = RuntimeEnvironment.getApplication();
        source(context);
        insert(context.getContentResolver(), MovieCategoryContract.movieCategoryUri, "movie_category_id", "10", "source_id", 1, "browsable", 1, "title", "Films", "sort_index", 0);
        String screen = show(Robolectric.buildActivity(MovieCategoriesManageActivity.class,
                new android.content.Intent(context, MovieCategoriesManageActivity.class).putExtra("source_id", 1)).setup().get());
        assertTrue(screen, screen.contains("Films"));
    }

    @Test
    public void theSortButtonOrdersTheMoviesByRating() {
        Context context = RuntimeEnvironment.getApplication();
        source(context);
        ContentResolver resolver = context.getContentResolver();
        long category = insert(resolver, MovieCategoryContract.movieCategoryUri, "movie_category_id", "10", "source_id", 1, "browsable", 1, "title", "Films", "sort_index", 0);
        for (String[] m : new String[][]{{"100", "A Film", "7.5"}, {"101", "B Film", "9.1"}}) {
            long movie = insert(resolver, MovieContract.movieUri, "movie_id", m[0], "source_id", 1, "title", m[1], "review_rating", m[2], "categories", "10");
            insert(resolver, MovieToCategoryContract.movieToCategoryUri, "movie_category_id", category, "movie_id", movie);
        }
        Activity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        assertTrue(show(activity).contains("A Film|B Film"));
        activity.findViewById(se.quanotec.sparkle.R.id.movie_header_button_sort).performClick();
        show(activity);
        View rating = find(activity.getWindow().getDecorView(), "Rating");
        while (!rating.isClickable()) rating = (View) rating.getParent();
        rating.performClick();
        String screen = show(activity);
        assertTrue(screen, screen.contains("B Film|A Film"));
    }

    @Test
    public void aMovieCardOffersAddToCategoryOnceACustomCategoryExists() {
        Context context = storeOneFilm();
        // A custom category, as MovieCategoriesEditActivity saves it
        TvSettings settings = new TvSettings(context);
        app.iptv.model.MovieCategoryStoreHolder custom = settings.getMovieCategoryCustom(null);
        custom.getMovieCategories().put("mine", new app.iptv.model.MovieCategory(null, 3, null, "mine", "Mine", null));
        settings.setMovieCategoryCustom(null, custom);

        Activity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        show(activity);
        View card = activity.findViewById(se.quanotec.sparkle.R.id.title_text);
        while (!card.isLongClickable()) card = (View) card.getParent();
        card.performLongClick();
        java.util.ArrayList<se.elvinix.tvlibrary.core.ui.DialogActivity.ButtonRow> rows =
                shadowOf(activity).getNextStartedActivity().getParcelableArrayListExtra("dialog_button_rows");
        assertTrue(rows.get(0).buttons.stream().anyMatch(b -> "movie_add_category".equals(b.value)));
    }

    @Test
    public void aChosenTextSizeScalesTheMovieCards() {
        Context context = storeOneFilm();
        float[] sizes = new float[2];
        float[] headers = new float[2];
        for (int run = 0; run < 2; run++) {
            // "2" is the large text size (1.25); the first run keeps the default (1)
            if (run == 1) new TvSettings(context).preferences.edit().putString("text_size", "2").commit();
            Activity activity = Robolectric.buildActivity(MoviesActivity.class).setup().get();
            show(activity);
            // The card's title (the header above the grid shows the title too)
            sizes[run] = ((TextView) activity.findViewById(se.quanotec.sparkle.R.id.title_text)).getTextSize();
            // The header above the grid follows the text size as well
            shadowOf(Looper.getMainLooper()).idle();
            headers[run] = ((TextView) activity.findViewById(se.quanotec.sparkle.R.id.movie_header_title)).getTextSize();
        }
        assertEquals(sizes[0] * 1.25f, sizes[1], 0.01f);
        assertEquals(headers[0] * 1.25f, headers[1], 0.01f);
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
