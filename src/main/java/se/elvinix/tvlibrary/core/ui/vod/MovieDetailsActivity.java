package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.BackStackRecord;
import androidx.lifecycle.MutableLiveData;

import callbacks.IndexedObserver;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.calrarex.DetailsLayoutListener;
import app.settings.KeyNavigationActivity;

public class MovieDetailsActivity extends KeyNavigationActivity {
    public MovieRecord movie;
    public TvRepository repository;
    public int syncInternal;

    /**
     * Singleton holder for selected movie data
     */
    public static final class MovieDetailsHolder {
        /**
         * Created on first use under the class lock. The inner null check stops a thread that
         * waited on the lock from creating a second instance.
         */
        public static MovieDetailsHolder instance = null;
        public final MutableLiveData<MovieSelectionEvent> selectedMovie = new MutableLiveData<>();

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
        public final MutableLiveData<MovieSelectionEvent> getSelectedMovieData() {
            MutableLiveData<MovieSelectionEvent> movieData = selectedMovie;
            if (!movieData.e() && movieData.d() != null) {
                movieData.l(null);
            }
            return movieData;
        }
        public final void postMovie(MovieRecord movie) {
            MutableLiveData<MovieSelectionEvent> movieData = selectedMovie;
            if (movieData.e()) {
                movieData.j(new MovieSelectionEvent(movie));
            } else if (movieData.d() != null) {
                movieData.j(null);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long movieId = getIntent().getLongExtra("MOVIE_ID", 0L);
        // Ids of 0 or less close the activity before any layout is set. 0 is also the value used
        // when the extra is missing.
        if (movieId <= 0L) {
            finish();
            return;
        }
        setContentView(R.layout.movie_details);
        // Fragments are added only on first creation. After recreation the fragment manager
        // restores them, and adding them again would stack duplicates.
        if (savedInstanceState == null) {
            Bundle args = androidx.fragment.app.o_2.d(syncInternal, "sync_internal");
            MovieBrowseFragment.MovieBackgroundFragment backgroundFragment = new MovieBrowseFragment.MovieBackgroundFragment();
            backgroundFragment.y1(args);
            BackStackRecord backgroundTransaction = new BackStackRecord(getSupportFragmentManager());
            // propagateMovie finds these fragments again by this tag.
            backgroundTransaction.d(R.id.movie_details_holder, backgroundFragment, "movies_background_fragment", 1);
            backgroundTransaction.g(false);
            MovieHeaderFragment headerFragment = MovieHeaderFragment.newInstance(1, null, syncInternal);
            BackStackRecord headerTransaction = new BackStackRecord(getSupportFragmentManager());
            headerTransaction.d(R.id.movie_details_holder, headerFragment, "movies_header_fragment", 1);
            headerTransaction.g(false);
        }

        MovieDetailsHolder.getInstance().getSelectedMovieData().f(this, new IndexedObserver(4, this));
        repository = new TvRepository(this);
        movie = repository.getMovie(movieId);
        // A movie id with no stored row closes the activity before the layout listener is
        // attached.
        if (movie == null) {
            finish();
            return;
        }
        View holder = findViewById(R.id.movie_details_holder);
        holder.getViewTreeObserver().addOnGlobalLayoutListener(new DetailsLayoutListener(this, holder));
    }

    /**
     * Passes the current movie to each fragment that is present. A missing fragment is skipped.
     */
    public final void propagateMovie() {
        MovieBrowseFragment.MovieBackgroundFragment backgroundFragment =
                (MovieBrowseFragment.MovieBackgroundFragment) getSupportFragmentManager().D("movies_background_fragment");
        if (backgroundFragment != null) {
            backgroundFragment.J0(movie);
        }
        MovieHeaderFragment headerFragment = (MovieHeaderFragment) getSupportFragmentManager().D("movies_header_fragment");
        if (headerFragment != null) {
            headerFragment.J0(movie);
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
