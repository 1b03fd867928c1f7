/*
 * Fills a movie header panel in the activity's view hierarchy each time the browser reports a
 * selected movie. newInstance stores the header type, an optional category id and the sync value
 * as arguments, and onCreate copies them into fields. onMovieSelected then looks up each header
 * view by id through the activity, skips any that are absent, and sets its text, visibility and
 * click handlers. TYPE_DEFAULT gives a compact header with short text and no actions or credits,
 * while any other type adds action buttons and actor and director credits. Both play buttons go
 * through startPlayback, which opens the player only after the purchase check passes.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import app.catalog.provider.MovieCategory;
import app.catalog.provider.MovieRecord;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.settings2.Timeouts;
import app.contenturi.MovieContract;
import app.epg.MultiTaskHandler;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.tvlibrary.core.ui.PlayerActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import app.settings.TvSettings;

public class MovieHeaderFragment extends androidx.fragment.app.Fragment implements
        MovieBrowseFragment.MovieSelectionListener {
    /**
     * Log tag for the trailer launch failures in the trailer button's click handler.
     */
    private static final String TAG = "se.elvinix.tvlibrary.core.ui.vod.g";

    private static final String ARG_TYPE = "type";
    private static final String ARG_CATEGORY_ID = "category_id";

    /**
     * Sync value taken from the arguments; it is passed to the purchase check and forwarded to the
     * player as the sync_internal extra.
     */
    public int syncInternal;

    /**
     * Compact header type; any other value of type selects the full header with action buttons and
     * credits.
     */
    public final static int TYPE_DEFAULT = 0;
    public int type;
    /**
     * Read in onCreate; it becomes 0 when newInstance got a null id, and it is used to look up the
     * category that decides whether the sort button shows.
     */
    public long categoryId;

    public Float rating;

    /**
     * Does nothing unless DeviceUtils.checkPurchase returns true. Otherwise it opens
     * PlayerActivity with the movie's content URI, built from MovieContract.movieUri plus the row
     * id, along with the fragment's sync value and a playback_type extra.
     */
    public static void startPlayback(final MovieHeaderFragment fragment, final MovieRecord movie, final Long playbackPosition) {
        androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
        if (DeviceUtils.checkPurchase(activity, fragment.syncInternal, LibUtils.getInstance().getLicense(), null)) {
            Intent intent = new Intent(fragment.requireActivity(), PlayerActivity.class);
            intent.setData(ContentUris.withAppendedId(MovieContract.movieUri, movie.rowId));
            intent.putExtra("sync_internal", fragment.syncInternal);
            intent.putExtra("playback_type", 2);
            // A null position leaves the extra out. The reset button always passes null, and the
            // play button passes null when resume does not apply.
            if (playbackPosition != null) {
                intent.putExtra("playback_position", playbackPosition);
            }
            fragment.requireActivity().startActivity(intent);
        }
    }

    /**
     * Handed to each VodSortFragment the sort button opens, so it must be assigned before a sort
     * click for that fragment to get a listener.
     */
    public VodSortFragment.SortingListener sortListener;

    /**
     * Create a new instance
     *
     * @param type         The type of header to display.
     * @param categoryId   If set, this is the selected category
     * @param syncInternal The sync_internal value.
     * @return A new instance of MovieHeaderFragment.
     */
    public static MovieHeaderFragment newInstance(int type, Long categoryId, int syncInternal) {
        // The type is always stored, and the category id only when it is non-null, so onCreate
        // falls back to 0 for a missing id.
        Bundle args = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>(ARG_TYPE, type));
        if (categoryId != null) {
            args.putLong(ARG_CATEGORY_ID, categoryId);
        }
        args.putInt("sync_internal", syncInternal);
        MovieHeaderFragment fragment = new MovieHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onMovieSelected(final MovieRecord movie) {
        // Selections that arrive after the fragment is detached or its activity is destroyed are
        // dropped. The getActivity null check comes first because requireActivity throws when no
        // activity is attached.
        if (getActivity() == null || requireActivity().isDestroyed() || !isAdded()){
            return;
        }
        // INVISIBLE rather than GONE keeps the header's space in the layout while nothing is
        // selected.
        getView().setVisibility(movie != null ? View.VISIBLE : View.INVISIBLE);
        if (movie != null) {
            String[] starring = movie.actors;
            String[] director = movie.directors;
            final Long playbackPosition = movie.playbackPosition;
            final Integer duration = movie.runtime;

            // A blocked movie shows a placeholder title and hides the details, rating, description
            // and credits, but its action buttons are still set up in the full header.
            boolean blocked = ContentHelper.isMovieCategoryLocked(requireActivity(), movie);

            TextView txtTitle = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_title);
            if (txtTitle != null) {
                // The compact header allows one title line and the full header two, both ending
                // with an ellipsis when cut.
                txtTitle.setMaxLines(type == TYPE_DEFAULT ? 1 : 2);
                txtTitle.setEllipsize(TextUtils.TruncateAt.END);
                txtTitle.setText(blocked ? getString(R.string.movie_blocked) : movie.title);
            }

            TextView txtDetails = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_details);
            if (txtDetails != null) {
                if (blocked) {
                    txtDetails.setVisibility(View.INVISIBLE);

                    TextView txtRating = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_rating);
                    if (txtRating != null) {
                        txtRating.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Parts are added in the order genres, year, runtime, and each is added only
                    // when present.
                    ArrayList<String> fragmentList = new ArrayList<>();
                    String[] genre = movie.genres;
                    if (genre != null) {
                        fragmentList.add(TextUtils.join("/", genre));
                    }
                    String year = movie.releaseYear;
                    if (year != null) {
                        fragmentList.add(year);
                    }
                    if (duration != null) {
                        // The runtime is in milliseconds: 8,520,000 gives 8,520,000 / 3,600,000 =
                        // 2 hours, and the remainder 1,320,000 / 60 / 1000 = 22 minutes, so the
                        // text is "2h 22m". Seconds are dropped.
                        String durationString = String.format(Locale.getDefault(), "%dh %dm", (duration / 3600000), (duration % 3600000) / 60 / 1000);
                        fragmentList.add(durationString);
                    }
                    StringBuilder ratedInfo = new StringBuilder();
                    // The separator is added only between parts, so genres Drama and Crime, year
                    // 1994 and 2h 22m give "Drama/Crime • 1994 • 2h 22m" with no trailing
                    // separator.
                    for (Iterator<String> i = fragmentList.iterator(); i.hasNext(); ) {
                        ratedInfo.append(i.next());
                        if (!i.hasNext()) {
                            continue;
                        }
                        ratedInfo.append(" \u2022 ");
                    }
                    // With no genres, year or runtime the text is empty, but the view is still
                    // made visible.
                    txtDetails.setText(ratedInfo.toString());

                    txtDetails.setVisibility(View.VISIBLE);

                    TextView txtRating = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_rating);
                    if (txtRating != null) {
                        String ratingStr = movie.reviewRating;
                        if (ratingStr != null) {
                            // Locale.US keeps the decimal separator a dot, so "8" shows as "8.0".
                            // A zero or negative value, or a string that does not parse, hides
                            // the rating.
                            try {
                                float ratingFloat = Float.parseFloat(ratingStr);
                                if (ratingFloat > 0F) {
                                    txtRating.setText(String.format(Locale.US, "%.1f", ratingFloat));
                                    txtRating.setVisibility(View.VISIBLE);
                                } else {
                                    txtRating.setVisibility(View.INVISIBLE);
                                }
                            } catch (NumberFormatException e) {
                                txtRating.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            txtRating.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }

            TextView txtDescription = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_description);
            if (txtDescription != null) {
                if (blocked) {
                    txtDescription.setVisibility(View.INVISIBLE);
                } else {
                    // The description is cut with an ellipsis after 3 lines in the compact header
                    // and after 10 in the full one.
                    if (type == TYPE_DEFAULT) {
                        txtDescription.setMaxLines(3);
                        txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                    } else {
                        txtDescription.setMaxLines(10);
                        txtDescription.setEllipsize(TextUtils.TruncateAt.END);
                    }
                    txtDescription.setText(movie.description);
                    txtDescription.setVisibility(View.VISIBLE);
                }
            }

            LinearLayout buttonLayout = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_actions);
            if (buttonLayout != null) {
                // The action row exists only in the full header. In the compact header it is GONE
                // and none of the button handlers below are attached.
                if (type == TYPE_DEFAULT) {
                    buttonLayout.setVisibility(View.GONE);
                } else {
                    buttonLayout.setVisibility(View.VISIBLE);

                    // Resume applies only when the saved position is positive and, if the runtime
                    // is known, earlier than the runtime minus Timeouts.ONE_MINUTE_MS. A position
                    // inside that last stretch counts as finished. An unknown runtime allows
                    // resume for any positive position.
                    final boolean resumeWatch = playbackPosition != null
                            && playbackPosition > 0
                            && (duration == null || playbackPosition < duration - Timeouts.ONE_MINUTE_MS);

                    final Button playButton = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_button_play);
                    if (playButton != null) {
                        if (type == TYPE_DEFAULT) {
                            playButton.setVisibility(View.GONE);
                        } else {
                            playButton.setVisibility(View.VISIBLE);
                            // The label follows resumeWatch, which is computed once per selection;
                            // the handler below reads the position from the same captured movie.
                            playButton.setText(resumeWatch ? R.string.movie_details_resume_watch : R.string.movie_details_watch);
                            playButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Long position = null;
                                            if (resumeWatch) {
                                                position = movie.playbackPosition;
                                            }

                                            startPlayback(MovieHeaderFragment.this, movie, position);
                                        }
                                    }
                            );
                        }
                    }

                    final Button resetPlayButton = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_button_reset_play);
                    if (resetPlayButton != null) {
                        // The reset button appears only when resume applies. It starts playback
                        // with no position, and the play button then offers to resume.
                        if (type != TYPE_DEFAULT && resumeWatch) {
                            resetPlayButton.setVisibility(View.VISIBLE);
                            resetPlayButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startPlayback(MovieHeaderFragment.this, movie, null);
                                        }
                                    }
                            );
                        } else {
                            resetPlayButton.setVisibility(View.GONE);
                        }
                    }

                    final Button watchButton = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_button_trailer);
                    if (watchButton != null) {
                        // The button shows only when the movie has a trailer. The click handler
                        // checks for null again and shows the general trailer error if none is
                        // set.
                        if (type != TYPE_DEFAULT && movie.trailer != null) {
                            watchButton.setVisibility(View.VISIBLE);
                            watchButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String trailer = movie.trailer;
                                            if (trailer != null) {
                                                Uri trailerUri = Uri.parse(trailer);
                                                // A value with no scheme, such as "abc123", is used
                                                // as a video id. A value with a scheme is opened as
                                                // a URI by whatever app handles ACTION_VIEW for it.
                                                if (trailerUri.getScheme() == null) {
                                                    // No scheme: treated as a YouTube video id
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + trailer));
                                                        intent.putExtra("force_fullscreen", true);
                                                        intent.putExtra("force_finishOnEnd", true);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        // If no app handles the vnd.youtube scheme, the same
                                                        // id is opened as a web watch page. If that also
                                                        // fails, the YouTube-specific error message is
                                                        // shown.
                                                        Log.d(TAG, "Unable to send intent to youtube app");
                                                        // Try using web instead
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + trailer));
                                                            startActivity(intent);
                                                        } catch (ActivityNotFoundException ex) {
                                                            Log.d(TAG, "Unable to send intent to youtube web");
                                                            DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_error), getString(R.string.notification_trailer_error_youtube));
                                                        }
                                                    }
                                                } else {
                                                    try {
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, trailerUri);
                                                        startActivity(intent);
                                                    } catch (ActivityNotFoundException e) {
                                                        // No handler for the URI's scheme shows the general
                                                        // trailer error instead of the YouTube one.
                                                        Log.d(TAG, "Unable to send intent to web uri");
                                                        DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_error), getString(R.string.notification_trailer_error));
                                                    }
                                                }
                                            } else {
                                                DeviceUtils.showMessage(requireActivity(), getString(R.string.notification_error), getString(R.string.notification_trailer_error));
                                            }
                                        }
                                    }
                            );
                        } else {
                            watchButton.setVisibility(View.GONE);
                        }
                    }

                    final Button favoriteButton = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_button_toggle_favorite);
                    if (favoriteButton != null) {
                        if (type == TYPE_DEFAULT) {
                            favoriteButton.setVisibility(View.GONE);
                        } else {
                            favoriteButton.setVisibility(View.VISIBLE);
                            // The movie counts as a favorite when its category list contains the
                            // favorites category id; a null category list counts as not a
                            // favorite.
                            final boolean isFavorite = movie.categories != null &&
                                    Arrays.asList(movie.categories).contains("462e0810-a8b7-4b84-bd54-ae5963603f1e");
                            favoriteButton.setText(isFavorite ? R.string.movie_details_remove_favorite : R.string.movie_details_add_favorite);
                            favoriteButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Nothing happens if the favorites category is not
                                            // found. The last argument is true when the movie is
                                            // not yet in favorites, so a click toggles membership.
                                            // The updated movie goes to MovieDetailsHolder, and
                                            // this handler does not change the button label
                                            // itself.
                                            TvRepository repository = new TvRepository(requireActivity());
                                            // Look up the favorites category
                                            MovieCategory category = repository.findChannelCategory(null, "462e0810-a8b7-4b84-bd54-ae5963603f1e");
                                            if (category != null) {
                                                MovieRecord updatedMovie = ContentHelper.updateMovieFavorite(
                                                        requireActivity(),
                                                        movie,
                                                        category,
                                                        movie.categories == null || !Arrays.asList(movie.categories).contains("462e0810-a8b7-4b84-bd54-ae5963603f1e"));
                                                if (updatedMovie != null) {
                                                    MovieDetailsActivity.MovieDetailsHolder.getInstance().postMovie(updatedMovie);
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }
                }
            }

            // The sort button is hidden in the full header and for the one category id checked
            // below. INVISIBLE keeps its place in the layout.
            View sortingButton = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_button_sort);
            if (sortingButton != null) {
                TvRepository tvRepository = new TvRepository(requireActivity());
                // The category comes from the categoryId field set in onCreate, not from the
                // selected movie.
                MovieCategory category = tvRepository.getChannelCategory(categoryId);
                if (type != TYPE_DEFAULT || (category != null && "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c".equals(category.movieCategoryId))) {
                    sortingButton.setVisibility(View.INVISIBLE);
                } else {
                    sortingButton.setVisibility(View.VISIBLE);
                    sortingButton.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The current sorting key from TvSettings is passed in the
                                    // arguments so the sort fragment can start from it.
                                    Bundle bundle = new Bundle();
                                    TvSettings settings = new TvSettings(requireActivity());
                                    bundle.putInt("sorting_key", settings.getSortingKey());

                                    androidx.fragment.app.Fragment fragment = new VodSortFragment();
                                    ((VodSortFragment) fragment).sortingListener = sortListener;
                                    fragment.setArguments(bundle);
                                    androidx.fragment.app.FragmentManager ft = getParentFragmentManager();
                                    androidx.fragment.app.FragmentTransaction transaction = ft.beginTransaction();
                                    // The sort fragment replaces the contents of the
                                    // movies_side_menu container. Adding the transaction to the
                                    // back stack lets Back restore the previous side menu.
                                    transaction.replace(se.quanotec.sparkle.R.id.movies_side_menu, fragment, null);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            }
                    );
                }
            }

            // Actor credits need a non-null actor list, an unlocked movie and the full header.
            // Names are joined with ", ".
            if (starring != null) {
                LinearLayout starredLayout = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_actors);
                if (starredLayout != null) {
                    // Credits show only for an unlocked movie in the full header. A null actor
                    // list hides the actor layout, and a null director list leaves its layout
                    // untouched.
                    if (blocked || type == TYPE_DEFAULT) {
                        starredLayout.setVisibility(View.GONE);
                    } else {
                        starredLayout.setVisibility(View.VISIBLE);
                        TextView starTitle = (TextView) requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_actors_description);
                        if (starTitle != null) {
                            starTitle.setText(TextUtils.join(", ", starring));
                        }
                    }
                }
            } else {
                // A null actor list hides the actor layout for both header types.
                LinearLayout starredLayout = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_actors);
                if (starredLayout != null) {
                    starredLayout.setVisibility(View.GONE);
                }
            }
            if (director != null) {
                LinearLayout directorLayout = requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_directors);
                if (directorLayout != null) {
                    if (blocked || type == TYPE_DEFAULT) {
                        directorLayout.setVisibility(View.GONE);
                    } else {
                        directorLayout.setVisibility(View.VISIBLE);
                        // With no actors, the director block is anchored below the actions row,
                        // and otherwise below the actors.
                        if (starring == null) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directorLayout.getLayoutParams();
                            // The layout params keep one value per rule, so setting BELOW again
                            // replaces the earlier anchor. This lets a later selection move the
                            // director block back.
                            params.addRule(RelativeLayout.BELOW, se.quanotec.sparkle.R.id.movie_header_actions);
                            directorLayout.setLayoutParams(params);
                        } else {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directorLayout.getLayoutParams();
                            params.addRule(RelativeLayout.BELOW, se.quanotec.sparkle.R.id.movie_header_actors);
                            directorLayout.setLayoutParams(params);
                        }
                        TextView directorTitle = (TextView) requireActivity().findViewById(se.quanotec.sparkle.R.id.movie_header_directors_description);
                        if (directorTitle != null) {
                            directorTitle.setText(TextUtils.join(", ", director));
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The fragment must be created through newInstance, because the arguments are read without
        // a null check.
        type = args.getInt(ARG_TYPE);
        categoryId = args.getLong(ARG_CATEGORY_ID, 0L);
        syncInternal = args.getInt("sync_internal", 0);
        // The observer is bound to this fragment's lifecycle, so LiveData removes it when the
        // fragment is destroyed.
        TvSettings.SettingsLiveData.getInstance(requireContext()).liveData.observe(this, new MultiTaskHandler(4, this));
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container only supplies layout parameters while inflating,
        // and the fragment manager adds the view later.
        ViewGroup root =
                (ViewGroup)
                        inflater.inflate(se.quanotec.sparkle.R.layout.movie_header, container, false);
        // Replaces the inflated layout params with MATCH_PARENT LinearLayout params in both
        // directions.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return root;
    }
}
