/*
 * Shows the detail screen for one movie. onCreate checks the MOVIE_ID extra, adds a background and
 * a header fragment on first creation, loads the movie from TvRepository and observes the shared
 * selection LiveData. propagateMovie hands the loaded movie to both fragments, found by the tags
 * used when they were added. MovieDetailsHolder is a process-wide holder whose LiveData drops
 * stale values while nobody observes, so a new observer does not receive an old event.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.MutableLiveData;

import app.dvr.CallbackDispatcher;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.calrarex.DetailsLayoutListener;
import app.settings.KeyNavigationActivity;

public class MovieDetailsActivity extends KeyNavigationActivity {
    public static final int DEFAULT_FLAGS3 = 0;
    public MovieRecord movie;
    public TvRepository repository;
    public int syncInternal;

    /**
     * Singleton holder for selected movie data
     */
    public static final class MovieDetailsHolder {
        public static MovieDetailsHolder instance = null;
        public final MutableLiveData<MovieSelectionEvent> selectedMovie = new MutableLiveData<>();

        /**
         * Lazily creates the single holder; the second null check inside the lock stops two
         * threads that both saw null from each creating one.
         */
        public static MovieDetailsHolder getInstance() {
            if (instance == null) {
                synchronized (MovieDetailsHolder.class) {
                    if (instance == null) {
                        instance = new MovieDetailsHolder();
                    }
                }
            }
            return instance;
        }
        public static final class MovieSelectionEvent {
            public final MovieRecord movie;

            public MovieSelectionEvent(MovieRecord movie) {
                this.movie = movie;
            }
        }
        /**
         * With no active observer, a leftover value is cleared before returning, because LiveData
         * replays its current value to a newly attached observer.
         */
        public final MutableLiveData<MovieSelectionEvent> getSelectedMovieData() {
            MutableLiveData<MovieSelectionEvent> movieData = selectedMovie;
            if (!movieData.hasActiveObservers() && movieData.getValue() != null) {
                movieData.setValue(null);
            }
            return movieData;
        }
        /**
         * Posts only while someone observes and otherwise clears any stale value; postValue
         * delivers later on the main thread, so the change is not visible at once.
         */
        public final void postMovie(MovieRecord movie) {
            MutableLiveData<MovieSelectionEvent> movieData = selectedMovie;
            if (movieData.hasActiveObservers()) {
                movieData.postValue(new MovieSelectionEvent(movie));
            } else if (movieData.getValue() != null) {
                movieData.postValue(null);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncInternal = getIntent().getIntExtra("sync_internal", 0);
        // The id is read under the key MOVIE_ID; a missing or non-positive id finishes the
        // activity at once.
        long movieId = getIntent().getLongExtra("MOVIE_ID", 0L);
        if (movieId <= 0L) {
            finish();
            return;
        }
        setContentView(R.layout.movie_details);
        // Only on first creation: after recreation the fragment manager restores both fragments
        // itself, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            Bundle args = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInternal));
            MovieBrowseFragment.MovieBackgroundFragment backgroundFragment = new MovieBrowseFragment.MovieBackgroundFragment();
            backgroundFragment.setArguments(args);
            FragmentTransaction backgroundTransaction = getSupportFragmentManager().beginTransaction();
            backgroundTransaction.add(R.id.movie_details_holder, backgroundFragment, "movies_background_fragment");
            backgroundTransaction.commit();
            MovieHeaderFragment headerFragment = MovieHeaderFragment.newInstance(1, null, syncInternal);
            FragmentTransaction headerTransaction = getSupportFragmentManager().beginTransaction();
            headerTransaction.add(R.id.movie_details_holder, headerFragment, "movies_header_fragment");
            headerTransaction.commit();
        }

        // The observation is tied to this activity's lifecycle and starts before the movie is
        // loaded.
        MovieDetailsHolder.getInstance().getSelectedMovieData().observe(this, new CallbackDispatcher(4, this));
        repository = new TvRepository(this);
        movie = repository.getMovie(movieId);
        // An id with no record also finishes, after the observer has been registered.
        if (movie == null) {
            finish();
            return;
        }
        View holder = findViewById(R.id.movie_details_holder);
        holder.getViewTreeObserver().addOnGlobalLayoutListener(new DetailsLayoutListener(this, holder));
    }

    /**
     * Fragments missing under their tags are skipped; the movie passed is the one onCreate loaded.
     */
    public final void propagateMovie() {
        MovieBrowseFragment.MovieBackgroundFragment backgroundFragment =
                (MovieBrowseFragment.MovieBackgroundFragment) getSupportFragmentManager().findFragmentByTag("movies_background_fragment");
        if (backgroundFragment != null) {
            backgroundFragment.onMovieSelected(movie);
        }
        MovieHeaderFragment headerFragment = (MovieHeaderFragment) getSupportFragmentManager().findFragmentByTag("movies_header_fragment");
        if (headerFragment != null) {
            headerFragment.onMovieSelected(movie);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (repository != null) {
            repository = null;
        }
    }
}
