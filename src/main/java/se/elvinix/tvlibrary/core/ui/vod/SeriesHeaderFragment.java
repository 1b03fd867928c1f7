/*
 * Fills the series detail header in the hosting activity from a selected series or episode. Both
 * selection callbacks reduce their input to plain values and pass them to updateHeader, which
 * finds the views through the activity and sets text and visibility from contentType and the
 * category lock. Type 0 shows sorting but no actions, type 1 adds play next, trailer and favorite
 * buttons, and type 2 adds play, resume and reset. Types other than 0 and 1 also list actors and
 * directors. Text scaling follows the settings live data, and episodes play through a result
 * launcher whose result recreates the activity on the returned episode.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import app.catalog.provider.Episode;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.settings2.Timeouts;
import app.contenturi.ImageUris;
import app.contenturi.SeriesEpisodeContract;
import se.elvinix.tvlibrary.core.data.ContentHelper;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import app.calrarex.CategoryFilterClickListener;
import app.calrarex.ProgressClickListener;
import app.calrarex.SeriesClickListener;
import app.calrarex.ToggleClickListener;
import app.calrarex.TrailerClickListener;
import app.settings.TvSettings;

public class SeriesHeaderFragment extends androidx.fragment.app.Fragment implements SeriesFragment.SeriesSelectionListener, SeriesEpisodesActivity.SeriesEpisodesFragment.EpisodeActionListener {

    /**
     * Content type that shows the sort button and hides the action row; types 1 and 2 are compared
     * as bare numbers below.
     */
    public static final int DEFAULT_TYPE = 0;

    /**
     * Read from the "type" argument and used to pick which header elements are shown.
     */
    public int contentType;
    /**
     * Category id from the arguments, 0 when newInstance got none; used to look up the series
     * category for the sort button.
     */
    public long categoryId;
    /**
     * Passed unchanged to the playback check and to the player intent.
     */
    public int syncInternal;
    /**
     * Read and written only by applyTextScale; null until the first scaling.
     */
    public Float rating;
    /**
     * Listener handed to the sort menu fragment; nothing in this class assigns it.
     */
    public VodSortFragment.SortingListener sortingOption;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is created; startEpisodePlayer launches through it.
     */
    public final androidx.activity.result.ActivityResultLauncher<Intent> episodePlayerLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<androidx.activity.result.ActivityResult>() {
                @Override
                public final void onActivityResult(androidx.activity.result.ActivityResult result) {
                    // Reopen the activity on the episode the player returned
                    if (result != null && result.getData() != null) {
                        // A missing extra reads as 0 and is ignored by the positive check below.
                        long episodeId = result.getData().getLongExtra("SERIES_EPISODE_ID", 0);
                        if (episodeId > 0) {
                            Activity activity = requireActivity();
                            if (activity != null) {
                                activity.getIntent().putExtra("SERIES_EPISODE_ID", episodeId);
                                activity.recreate();
                            }
                        }
                    }
                }
            }
    );

    /**
     * Scales the header texts and buttons to the text scale setting; rating keeps the scale last
     * applied, so an unchanged scale does nothing.
     */
    public final void applyTextScale() {
        View root = getView();
        TvSettings settings = new TvSettings(requireContext());
        // On the first call rating is null, so equals is false and the scale is applied. A missing
        // view ends the call before rating changes.
        if (root == null || Float.valueOf(settings.getTextScale()).equals(rating)) {
            return;
        }
        // These are the header texts and buttons that follow the scale setting; a new view must be
        // added here to scale with them.
        int[] ids = {R.id.series_header_title, R.id.series_header_details, R.id.series_header_description,
                R.id.series_header_rating, R.id.series_header_actors, R.id.series_header_actors_description,
                R.id.series_header_directors, R.id.series_header_directors_description,
                R.id.series_header_button_play, R.id.series_header_button_play_next, R.id.series_header_button_reset_play,
                R.id.series_header_button_trailer, R.id.series_header_button_toggle_favorite, R.id.series_header_button_sort};
        ArrayList<View> views = new ArrayList<>();
        for (int id : ids) {
            views.add(root.findViewById(id));
        }
        // The previous and current scales go through DeviceUtils.safeDivide and the result is
        // applied to all collected views. rating is updated only afterwards, so the next call
        // compares against this scale.
        DeviceUtils.applyTextScale(DeviceUtils.safeDivide(rating, settings.getTextScale()), views);
        rating = settings.getTextScale();
    }

    /**
     * A null categoryId is left out of the bundle, so onCreate reads it back as 0.
     */
    public static SeriesHeaderFragment newInstance(int contentType, @Nullable Long categoryId, int syncInternal) {
        Bundle arguments = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("type", contentType));
        if (categoryId != null) {
            arguments.putLong("category_id", categoryId);
        }
        arguments.putInt("sync_internal", syncInternal);
        SeriesHeaderFragment instance = new SeriesHeaderFragment();
        instance.setArguments(arguments);
        return instance;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // Requires the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        contentType = arguments.getInt("type");
        categoryId = arguments.getLong("category_id");
        syncInternal = arguments.getInt("sync_internal");

        // Any settings change re-runs applyTextScale while this fragment is alive; before the view
        // exists that call returns at once.
        TvSettings.SettingsLiveData.getInstance(requireContext()).liveData.observe(this, value -> applyTextScale());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.series_header, container, false);
        // The root is inflated without attaching, so LinearLayout match-parent params are set on
        // it directly.
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public final void onSeriesSelected(Series series) {
        // Selections that arrive after the fragment has left its activity are dropped.
        if (getActivity() == null || requireActivity().isDestroyed() || !isAdded()) {
            return;
        }

        // A null series hides the header but keeps its space, and the header contents are not
        // rebuilt.
        getView().setVisibility(series != null ? View.VISIBLE : View.INVISIBLE);
        if (series != null) {
            Long seriesId = series.id;
            String title = series.title;
            String description = series.description;
            String[] genres = series.genres;
            String date = series.releaseYear;
            Uri imageUri = series.backgroundImage != null ? ContentUris.withAppendedId(ImageUris.seriesBackgroundUri, seriesId)
                    : (series.image != null ? ContentUris.withAppendedId(ImageUris.seriesUri, seriesId) : null);
            // Without an episode, the season, episode number, playback position and runtime are
            // null. The details then list no episode or runtime, and no resume is offered.
            updateHeader(series, null, null, null, title, description, genres, date, series.directors, series.actors, series.reviewRating, null, null);
        }
    }

    @Override
    public final void onEpisodeAction(Series series, Episode episode) {
        if (getActivity() == null || requireActivity().isDestroyed() || !isAdded()) {
            return;
        }

        Long episodeId = episode != null ? episode.id : null;
        String season = episode != null ? episode.season : null;
        String episodeNum = episode != null ? episode.episodeNum : null;
        // Title example: episode title null, episode number "3" and series title "Alpha" give
        // "Alpha - 3". With a null series title this becomes "? - 3", and with no episode number
        // the series title is used as it is.
        String title = (episode != null ? (episode.title != null ? episode.title : (episode.episodeNum != null ? (series.title != null ? series.title : "?") + " - " + episode.episodeNum : series.title)) : series.title);
        // Description and date fall back to the series when the episode lacks them, but the rating
        // below takes the episode value even when it is null.
        String description = (episode != null && episode.description != null ? episode.description : series.description);
        String[] genres = series.genres;
        Long id = series.id;
        String date = (episode != null && episode.releaseDate != null ? episode.releaseDate : series.releaseYear);

        Uri imageUri = series.backgroundImage != null ? ContentUris.withAppendedId(ImageUris.seriesBackgroundUri, id)
                    : (series.image != null ? ContentUris.withAppendedId(ImageUris.seriesUri, id)
                        : (episode != null && episode.image != null ? ContentUris.withAppendedId(ImageUris.seriesEpisodeUri, episode.id) : null));

        String rating = (episode != null ? episode.reviewRating : series.reviewRating);
        Long playbackPosition = episode != null ? episode.playbackPosition : null;
        Integer runtimeMs = episode != null ? episode.runtime : null;
        updateHeader(series, episodeId, season, episodeNum, title, description, genres, date, series.directors, series.actors, rating, playbackPosition, runtimeMs);
    }

    public final void updateHeader(Series series, Long episodeId, String season, String episodeNum, String title, String description, String[] genres, String date, String[] directors, String[] actors, String rating, Long playbackPosition, Integer runtime) {
        // When locked, the title shows the blocked text and the other texts are hidden; the action
        // buttons and the sort button are still set up.
        boolean isLocked = ContentHelper.isSeriesCategoryLocked(requireActivity(), series);

        // Views are looked up in the whole activity, not in this fragment's view, and each one is
        // skipped when absent.
        TextView titleView = requireActivity().findViewById(R.id.series_header_title);
        if (titleView != null) {
            // Types 0 and 1 keep the title to one line; other types allow two.
            if (contentType != SeriesHeaderFragment.DEFAULT_TYPE && contentType != 1) {
                titleView.setMaxLines(2);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
            else {
                titleView.setMaxLines(1);
                titleView.setEllipsize(TextUtils.TruncateAt.END);
            }
            titleView.setText(isLocked ? getString(R.string.series_blocked) : title);
        }

        TextView detailsView = requireActivity().findViewById(R.id.series_header_details);
        if (detailsView != null) {
            if (isLocked) {
                detailsView.setVisibility(View.INVISIBLE);

                // The rating view is handled only inside the details branch, so it stays untouched
                // when the details view is absent.
                TextView ratingView = requireActivity().findViewById(R.id.series_header_rating);
                if (ratingView != null) {
                    ratingView.setVisibility(View.INVISIBLE);
                }
            }
            else {
                ArrayList<String> details = new ArrayList<>();
                if (season != null) {
                    int seasonNumber;
                    try {
                        // A numeric season is shown after the season label as a plain number, so
                        // "02" shows as the label plus 2. A non-numeric value such as "S2" is
                        // shown as given.
                        seasonNumber = Integer.parseInt(season);
                        details.add(getString(R.string.series_details_play_next_season) + " " + seasonNumber);
                    }
                    catch (NumberFormatException e) {
                        details.add(season);
                    }
                }
                if (episodeNum != null) {
                    int episodeNumber;
                    try {
                        // Episode numbers follow the same rule as seasons, using the episode
                        // label.
                        episodeNumber = Integer.parseInt(episodeNum);
                        details.add(getString(R.string.series_details_play_next_episode) + " " + episodeNumber);
                    }
                    catch (NumberFormatException e) {
                        details.add(episodeNum);
                    }
                }
                if (genres != null) {
                    details.add(TextUtils.join("/", genres));
                }
                if (date != null) {
                    details.add(date);
                }
                if (runtime != null) {
                    // Runtime is in milliseconds. 5,400,000 gives 1 hour, and 5,400,000 %
                    // 3,600,000 = 1,800,000 divided by 60 and by 1000 gives 30, shown as "1h 30m".
                    long hours = runtime / (1000*3600);
                    long minutes = (runtime % (1000*3600) / 60 / 1000);
                    details.add(String.format(Locale.getDefault(), "%dh %dm", hours, minutes));
                }

                StringBuilder text = new StringBuilder();
                // Items are joined with a bullet separator, with none after the last. An empty
                // list gives empty text, but the view is still made visible.
                for (Iterator<String> it = details.iterator(); it.hasNext(); ) {
                    String detail = it.next();
                    text.append(detail);
                    if (it.hasNext()) {
                        text.append(" \u2022 ");
                    }
                }
                detailsView.setText(text.toString());
                detailsView.setVisibility(View.VISIBLE);

                TextView ratingView = requireActivity().findViewById(R.id.series_header_rating);
                if (ratingView != null) {
                    if (rating != null) {
                        try {
                            // A positive rating is shown with one decimal in US format, so "7.46"
                            // becomes "7.5". Zero or a negative value hides the view, and
                            // unparsable text leaves it as the previous header left it.
                            float value = Float.parseFloat(rating);
                            if (value > 0) {
                                ratingView.setText(String.format(Locale.US, "%.1f", value));
                                ratingView.setVisibility(View.VISIBLE);
                            }
                            else {
                                ratingView.setVisibility(View.INVISIBLE);
                            }
                        }
                        catch (NumberFormatException ignore) {}
                    } else {
                        ratingView.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        TextView descriptionView = requireActivity().findViewById(R.id.series_header_description);
        if (descriptionView != null) {
            if (isLocked) {
                descriptionView.setVisibility(View.INVISIBLE);
            }
            else {
                // Description height depends on the type: at most 3 lines for type 0, exactly 2
                // for type 1 and up to 10 otherwise.
                if (contentType == SeriesHeaderFragment.DEFAULT_TYPE) {
                    descriptionView.setMaxLines(3);
                    descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                }
                else if (contentType == 1) {
                    descriptionView.setMinLines(2);
                    descriptionView.setMaxLines(2);
                    descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                }
                else {
                    descriptionView.setMaxLines(10);
                    descriptionView.setEllipsize(TextUtils.TruncateAt.END);
                }
                descriptionView.setText(description);
                descriptionView.setVisibility(View.VISIBLE);
            }
        }

        View actionsLayout = requireActivity().findViewById(R.id.series_header_actions);
        if (actionsLayout != null) {
            // Type 0 hides the whole action row. Every other type shows it, and each button below
            // decides its own visibility by type.
            if (contentType == SeriesHeaderFragment.DEFAULT_TYPE) {
                actionsLayout.setVisibility(View.GONE);
            } else {
                actionsLayout.setVisibility(View.VISIBLE);
                // Resuming is offered only when the saved position is not at the end of the episode
                boolean canResume = playbackPosition != null && playbackPosition > 0 && (runtime == null || playbackPosition < runtime - Timeouts.ONE_MINUTE_MS);

                Button playButton = requireActivity().findViewById(R.id.series_header_button_play);
                if (playButton != null) {
                    // Only type 2 gets the play button, labelled as resume when there is a
                    // position to resume from.
                    if (contentType == 2) {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setText(canResume ? R.string.series_details_resume_watch : R.string.series_details_watch);
                        playButton.setOnClickListener(new ToggleClickListener(this, episodeId, canResume, playbackPosition));
                    }
                    else {
                        playButton.setVisibility(View.GONE);
                    }
                }

                Button resetPlayButton = requireActivity().findViewById(R.id.series_header_button_reset_play);
                if (resetPlayButton != null) {
                    // The reset button appears only beside a resumable play button.
                    if (contentType == 2 && canResume) {
                        resetPlayButton.setVisibility(View.VISIBLE);
                        resetPlayButton.setOnClickListener(new SeriesClickListener(this, episodeId));
                    }
                    else {
                        resetPlayButton.setVisibility(View.GONE);
                    }
                }

                Button playNextButton = requireActivity().findViewById(R.id.series_header_button_play_next);
                if (playNextButton != null) {
                    // Play next is offered only for type 1 and only when ContentHelper finds a
                    // next episode; otherwise the button is removed.
                    if (contentType == 1) {
                        playNextButton.setVisibility(View.VISIBLE);
                        Episode nextEpisode = ContentHelper.getNextEpisode(requireActivity(), series);
                        if (nextEpisode != null) {
                            String episodeNumber = nextEpisode.episodeNum;
                            String playNextLabel = getString(R.string.series_details_play_next);
                            String season_ = nextEpisode.season;
                            String episode;
                            // Label example: season "2" and episode "5" give the play next label,
                            // then the season label and 2, then the episode label and 5. With no
                            // episode number, a title "Pilot" shows as 'Pilot', and with neither
                            // the generic next label is used. The season is shown raw here, unlike
                            // in the details line.
                            if (episodeNumber != null) {
                                StringBuilder seasonBuilder = new StringBuilder();
                                if (season_ != null) {
                                    seasonBuilder.append(getString(R.string.series_details_play_next_season) + " " + season_ + " ");
                                }
                                episode = seasonBuilder.append(getString(R.string.series_details_play_next_episode) + " " + episodeNumber).toString();
                            }
                            else {
                                String episodeTitle = nextEpisode.title;
                                episode = episodeTitle != null ? "'" + episodeTitle + "'" : getString(R.string.series_details_play_next_next);
                            }
                            playNextButton.setText(playNextLabel + " " + episode);
                            playNextButton.setOnClickListener(new ProgressClickListener(this, nextEpisode));
                        }
                        else {
                            playNextButton.setVisibility(View.GONE);
                        }
                    }
                    else {
                        playNextButton.setVisibility(View.GONE);
                    }
                }

                Button trailerButton = requireActivity().findViewById(R.id.series_header_button_trailer);
                if (trailerButton != null) {
                    // The trailer button needs type 1 and a series trailer.
                    if (contentType == 1 && series.trailer != null) {
                        trailerButton.setVisibility(View.VISIBLE);
                        trailerButton.setOnClickListener(new TrailerClickListener(this, series));
                    }
                    else {
                        trailerButton.setVisibility(View.GONE);
                    }
                }

                Button favoriteButton = requireActivity().findViewById(R.id.series_header_button_toggle_favorite);
                if (favoriteButton != null) {
                    if (contentType == 1) {
                        favoriteButton.setVisibility(View.VISIBLE);
                        String[] categories = series.categories;
                        // The button text depends on whether the series categories include one
                        // fixed category id; the click listener receives the series itself.
                        String favoriteCategory = categories != null && Arrays.asList(categories).contains("c8e546d2-ef25-4e14-baef-0872f79fc03c") ? "c8e546d2-ef25-4e14-baef-0872f79fc03c" : null;
                        favoriteButton.setText(favoriteCategory != null ? R.string.series_details_remove_favorite : R.string.series_details_add_favorite);
                        favoriteButton.setOnClickListener(new CategoryFilterClickListener(this, series));
                    }
                    else {
                        favoriteButton.setVisibility(View.GONE);
                    }
                }
            }
        }

        View sortButton = requireActivity().findViewById(R.id.series_header_button_sort);
        if (sortButton != null) {
            // A new repository is created on every update to look up the category by categoryId;
            // the sort button does not depend on the lock.
            SeriesCategory seriesCategory = new TvRepository(requireActivity()).getSeriesCategory(categoryId);
            // Sorting shows only for type 0, and not when the current category has the excluded
            // fixed id. A missing category still allows sorting, and INVISIBLE keeps the button's
            // space.
            if (contentType == SeriesHeaderFragment.DEFAULT_TYPE
                    && (seriesCategory == null || !"b0ba1bd1-de0f-485f-b968-b9146328e96e".equals(seriesCategory.seriesCategoryId))) {
                sortButton.setVisibility(View.VISIBLE);
                sortButton.setOnClickListener(new SortMenuClickListener(this));
            }
            else {
                sortButton.setVisibility(View.INVISIBLE);
            }
        }

        // When actors is null, the actors view is hidden.
        if (actors != null) {
            LinearLayout actorsLayout = requireActivity().findViewById(R.id.series_header_actors);
            if (actorsLayout != null) {
                // Actors show only for unlocked headers of types other than 0 and 1.
                if (isLocked || contentType == SeriesHeaderFragment.DEFAULT_TYPE || contentType == 1) {
                    actorsLayout.setVisibility(View.GONE);
                }
                else {
                    actorsLayout.setVisibility(View.VISIBLE);
                    TextView actorsView = requireActivity().findViewById(R.id.series_header_actors_description);
                    if (actorsView != null) {
                        actorsView.setText(TextUtils.join(", ", actors));
                    }
                }
            }
        }
        else {
            View actorsLayout = requireActivity().findViewById(R.id.series_header_actors);
            if (actorsLayout != null) {
                actorsLayout.setVisibility(View.GONE);
            }
        }

        // A null directors array leaves the directors layout as it was, whereas null actors hide
        // the actors layout.
        if (directors != null) {
            LinearLayout directorsLayout = requireActivity().findViewById(R.id.series_header_directors);
            if (directorsLayout != null) {
                if (isLocked || contentType == SeriesHeaderFragment.DEFAULT_TYPE || contentType == 1) {
                    directorsLayout.setVisibility(View.GONE);
                }
                else {
                    directorsLayout.setVisibility(View.VISIBLE);

                    // The anchor comes from series.actors, not from the actors parameter; both
                    // callers pass series.actors, so the two agree. Adding a BELOW rule replaces
                    // the earlier anchor.
                    if (series.actors == null) {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directorsLayout.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.series_header_actions);
                        directorsLayout.setLayoutParams(params);
                    }
                    else {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) directorsLayout.getLayoutParams();
                        params.addRule(RelativeLayout.BELOW, R.id.series_header_actors);
                        directorsLayout.setLayoutParams(params);
                    }

                    TextView directorsView = requireActivity().findViewById(R.id.series_header_directors_description);
                    if (directorsView != null) {
                        directorsView.setText(TextUtils.join(", ", directors));
                    }
                }
            }
        }
    }

    /**
     * Checks DeviceUtils.isPlaybackAllowed first and does nothing when it refuses. episodeId must
     * be non-null because it is unboxed into the content URI.
     */
    public static void startEpisodePlayer(SeriesHeaderFragment fragment, Long episodeId, Long playbackPosition) {
        androidx.fragment.app.FragmentActivity activity = fragment.requireActivity();
        int syncInternal = fragment.syncInternal;
        if (DeviceUtils.isPlaybackAllowed(activity, syncInternal, LibUtils.getInstance().getNativeIntV(), null)) {
            Intent intent = new Intent(fragment.requireActivity(), SeriesEpisodePlayerActivity.class);
            // The player receives the episode as a content URI, plus sync_internal and a fixed
            // playback_type of 3. The resume position is added only when one is given.
            intent.setData(ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, episodeId));
            intent.putExtra("sync_internal", syncInternal);
            intent.putExtra("playback_type", 3);
            if (playbackPosition != null) {
                intent.putExtra("playback_position", playbackPosition);
            }
            // Launching through the registered launcher routes the player's result to the callback
            // at the top of this class.
            fragment.episodePlayerLauncher.launch(intent);
        }
    }
}
