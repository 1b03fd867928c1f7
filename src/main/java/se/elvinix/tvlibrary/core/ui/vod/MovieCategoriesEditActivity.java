/*
 * Edits movie categories. When the intent carries no category id, onCreate appends a new custom
 * category to the source's custom store and hands it to a background CategoryEditFinisher without
 * showing any screen. Otherwise it hosts CategoriesFragment, which opens
 * CategoryPreferenceFragment screens built from one preference XML. The top screen loads the
 * category from TvRepository, picks either the custom or the override store, and wires the name,
 * rating, restore and delete entries to listeners. saveCategory writes changed values back into
 * that store, persists it through TvSettings and refreshes in the background, while the
 * content-rating sub-screen is generated at runtime from the country's rating systems.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.media.tv.TvContentRating;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import app.iptv.model.MovieCategory;
import app.catalog.provider.TvRepository;
import app.settings2.DeviceUtils;
import app.epg.ui.CategoryEditFinisher;
import app.iptv.model.MovieCategoryStore;
import app.iptv.model.MovieCategoryStoreHolder;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.ui.BaseEditTextPreferenceFragment;
import app.calrarex.ActivityAwareTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class MovieCategoriesEditActivity extends BaseActivity {

    private static final String TAG = MovieCategoriesEditActivity.class.getName();

    /**
     * Lazily created shared instance holding a LiveData of the chosen category id; the id is
     * boxed, so a selection may carry null.
     */
    public static final class CategorySelectionHolder {
        public static CategorySelectionHolder instance;

        public static CategorySelectionHolder getInstance() {

            if(instance == null) {

                synchronized (CategorySelectionHolder.class) {

                    if(instance == null) {
                        instance = new CategorySelectionHolder();
                    }
                }
            }

            return instance;
        }

        public static final class CategorySelection {

            public final Long categoryId;

            public CategorySelection(Long categoryId) {
                this.categoryId = categoryId;
            }
        }

        public final MutableLiveData<CategorySelectionHolder.CategorySelection> categoryLiveData = new MutableLiveData<>();
    }

    public static final int DEFAULT_INDEX = 0;

    /**
     * Each call starts a new thread; the runnable is wrapped in an ActivityAwareTask, which is
     * given the activity for both of its arguments.
     */
    public static void runInBackground(final FragmentActivity activity, Runnable runnable) {
        Thread thread = new Thread(new ActivityAwareTask(activity, activity, runnable));
        thread.start();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A missing movie_source_id extra reads as -1 and becomes a null source, and null is then
        // what is passed to the TvSettings store methods.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long categoryId = getIntent().getLongExtra("movie_category_id", 0);
        Integer sourceId = getIntent().getIntExtra("movie_source_id", -1) != -1 ?
                getIntent().getIntExtra("movie_source_id", -1) : null;

        // An id of 0, which is also the default when the extra is absent, means a new category is
        // created.
        final boolean isNew = categoryId == 0;

        if (isNew) {

            // Create a new category
            TvSettings settings = new TvSettings(this);
            // Uses the source's existing custom store, or a fresh empty holder when none is saved
            // yet.
            MovieCategoryStoreHolder movieCategoryStore = settings.getMovieCategoryCustom(sourceId) != null ? settings
                    .getMovieCategoryCustom(sourceId) : new MovieCategoryStoreHolder();

            String uuid = UUID.randomUUID()
                              .toString();

            // The new category's index is one above the highest existing index, with null indices
            // counted as 0. Example: indices 2, 5 and null give 5, so the new one gets 6; an empty
            // store gives 1.
            int index = DEFAULT_INDEX;

            for (MovieCategory category : movieCategoryStore.getMovieCategories()
                                                            .values()) {

                index = Math.max(index, category.getIndex() != null ? category.getIndex().intValue() : DEFAULT_INDEX);
            }

            Map<String, MovieCategory> categories = movieCategoryStore.getMovieCategories();
            String name = getString(R.string.movies_categories_edit_new);
            index++;
            categories.put(uuid, new MovieCategory(null, index, null, uuid, name, null));

            // The store is saved before the background finisher starts, and the early return below
            // skips setContentView, so this path never shows the edit screen.
            settings.setMovieCategoryCustom(sourceId, movieCategoryStore);

            runInBackground(
                    this,
                    new CategoryEditFinisher(this, sourceId, uuid, movieCategoryStore, settings, 1));

            return;
        }

        setContentView(R.layout.movie_categories_edit);

        CategoriesFragment settingsFragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        args.putLong("movie_category_id", categoryId);
        // The sync flag and category id are forwarded as fragment arguments; openCategoryScreen
        // copies them into every preference screen it opens.
        settingsFragment.setArguments(args);

        FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.movie_categories_edit, settingsFragment, null);
        transaction.commit();

    }

    public static class CategoriesFragment extends BaseEditTextPreferenceFragment {

        @Override
        public final void onPreferenceStartInitialScreen() {
            CategoryPreferenceFragment fragment = new CategoryPreferenceFragment();
            openCategoryScreen(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Every screen uses the same XML: a null rootKey means the full hierarchy, otherwise only
         * the sub-screen with that key. A missing id argument here falls back to -1.
         */
        public final void openCategoryScreen(CategoryPreferenceFragment fragment, String rootKey) {

            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.movie_categories_edit);
            args.putString("root", rootKey);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));
            args.putLong("movie_category_id", requireArguments().getLong("movie_category_id", -1L));

            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceManager, PreferenceScreen preferenceScreen) {
            CategoryPreferenceFragment fragment = new CategoryPreferenceFragment();
            // The new screen's target is the fragment that asked for it, and returning true tells
            // the preference library the request is handled.
            fragment.setTargetFragment(preferenceManager, 0);
            openCategoryScreen(fragment, preferenceScreen.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        public static class CategoryPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

            /**
             * Null until loadCategory picks a store. originalName and originalRating hold the
             * category's values taken at load, and saveCategory compares them against the
             * category.
             */
            public MovieCategoryStore store;
            public String originalName;
            public String originalRating;

            public long categoryId;

            public app.catalog.provider.MovieCategory category;
            public TvSettings repository;

            /**
             * Does nothing until both a category and a store are loaded. If the name or rating
             * differs from the stored originals, it disables the fields, starts a builder from the
             * existing entry or a new one, copies originalName and originalRating onto it for
             * whichever field differs, and replaces the entry under the category's id. A
             * MovieCategoryStoreHolder is saved as the custom store and any other store as the
             * override store, then a FragmentRefreshRunnable runs in the background. Any exception
             * shows an error message, is logged and re-enables the fields.
             */
            public static void saveCategory(CategoryPreferenceFragment fragment) {

                if (fragment.category == null || fragment.store == null) {
                    return;
                }

                try {

                    if (!Objects.equals(fragment.originalName, fragment.category.title) || !Objects.equals(
                            fragment.originalRating,
                            fragment.category.contentRating)) {

                        fragment.setFieldsEnabled(false);

                        MovieCategory movieCategory = fragment.store.getMovieCategory(fragment.category.movieCategoryId);
                        MovieCategory.MovieCategoryBuilder builder = movieCategory != null ? MovieCategory.toBuilder(movieCategory) :
                                new MovieCategory.MovieCategoryBuilder();

                        if (!Objects.equals(fragment.originalName, fragment.category.title)) {
                            builder.name = fragment.originalName;
                        }

                        if (!Objects.equals(fragment.originalRating, fragment.category.contentRating)) {
                            builder.contentRating = fragment.originalRating;
                        }

                        fragment.store.getMovieCategories()
                                      .put(fragment.category.movieCategoryId, builder.build());

                        if (fragment.store instanceof MovieCategoryStoreHolder) {
                            fragment.repository.setMovieCategoryCustom(
                                    fragment.category.sourceId != null ? Integer.valueOf(fragment.category.sourceId.intValue()) : null,
                                    (MovieCategoryStoreHolder) fragment.store);
                        } else {
                            fragment.repository.setMovieCategoryOverride(
                                    fragment.category.sourceId != null ? Integer.valueOf(fragment.category.sourceId.intValue()) : null,
                                    fragment.store);
                        }

                        runInBackground(fragment.requireActivity(), new FragmentRefreshRunnable(fragment));
                    }

                } catch (Exception e) {
                    DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.movies_categories_edit_error), null);
                    Log.e(TAG, "Error while editing movie category", e);
                    fragment.setFieldsEnabled(true);
                }
            }

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

                // The root key comes from the arguments set by openCategoryScreen, replacing the
                // one passed in.
                rootKey = requireArguments().getString("root", null);

                int resource = requireArguments().getInt("preferenceResource");

                requireArguments().getInt("sync_internal", 0);
                categoryId = requireArguments().getLong("movie_category_id");

                repository = new TvSettings(requireActivity());

                // The top screen loads the whole XML and then the category; a sub-screen loads
                // only its own part of the XML.
                if (rootKey == null) {

                    addPreferencesFromResource(resource);

                    loadCategory();

                } else {

                    setPreferencesFromResource(resource, rootKey);

                    if ("category_content_rating".equals(rootKey)) {

                        // The rating sub-screen reads the category again; if it no longer exists,
                        // the screen is popped and nothing is built.
                        TvRepository tvRepository = new TvRepository(requireActivity());
                        category = tvRepository.getChannelCategory(categoryId);

                        if(category == null) {
                            getParentFragmentManager().popBackStack();
                            return;
                        }

                        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("category_content_rating");

                        ArrayList<RatingSystem> ratingSystems = TvRatingManager.getInstance().getRatingSystemsForCountry();

                        // Extra system without a name holding the "none" and "blocked" choices
                        ArrayList subRatings = new ArrayList<>();
                        ArrayList<Rating> extraRatings = new ArrayList<>();
                        extraRatings.add(new Rating(null, "rating_none", getRatingLabel("rating_none")));
                        extraRatings.add(new Rating(null, "rating_blocked", getRatingLabel("rating_blocked")));
                        // The unnamed system is put first, so the none and blocked choices appear
                        // above every named system. subRatings is always empty here, so that
                        // system gets null sub-ratings.
                        ratingSystems.add(0, new RatingSystem(null,
                                subRatings.size() <= 0 ? null : subRatings,
                                extraRatings.size() <= 0 ? null : extraRatings));
                        Preference preference;
                        for (RatingSystem ratingSystem : ratingSystems) {

                            PreferenceCategory preferenceCategory = null;

                            // Only named systems get a section header; ratings of the unnamed
                            // system are added straight to the screen.
                            if(ratingSystem.name != null) {

                                // Create the section for the rating systems
                                preferenceCategory = new PreferenceCategory(requireActivity(), null);
                                preferenceCategory.setTitle(ratingSystem.name);

                                preferenceScreen.addPreference(preferenceCategory);
                            }

                            for (Rating rating : ratingSystem.ratings) {

                                preference = new Preference(requireActivity());
                                preference.setTitle(rating.label);
                                // Entries are not persisted; a click is handled by
                                // CategoryPreferenceClickListener, which receives the screen, the
                                // system and the rating.
                                preference.setPersistent(false);

                                preference.setLayoutResource(R.layout.leanback_preference);

                                CategoryPreferenceClickListener listener =
                                        new CategoryPreferenceClickListener(
                                                this, preferenceScreen, ratingSystem, rating);
                                preference.setOnPreferenceClickListener(listener);

                                if(preferenceCategory != null) {
                                    preferenceCategory.addPreference(preference);
                                } else {
                                    preferenceScreen.addPreference(preference);
                                }

                                TvRatingManager manager = TvRatingManager.getInstance();
                                String ratingName = manager.getRatingName(ratingSystem, rating);

                                // Scrolls to the entry whose rating name matches the category's
                                // current content rating.
                                if (ratingName.equals(category.contentRating)) {
                                    scrollToPreference(preference);
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Maps null and "rating_none" to the none label, and "rating_blocked" to the blocked
             * label. Any other value is read as a flattened TvContentRating and shown as its main
             * rating, or as null when it cannot be parsed.
             */
            public final String getRatingLabel(String rating) {

                if (rating == null || "rating_none".equals(rating)) {

                    return getString(R.string.movies_categories_edit_content_rating_none);

                } else if ("rating_blocked".equals(rating)) {

                    return getString(R.string.movies_categories_edit_content_rating_blocked);
                }

                // If TV content rating cannot be parsed, don't show the rating
                try {
                    return TvContentRating.unflattenFromString(rating).getMainRating();
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }

            /**
             * Finishes the whole activity when the category id no longer resolves.
             */
            public final void loadCategory() {

                TvRepository tvRepository = new TvRepository(requireActivity());

                category = tvRepository.getChannelCategory(categoryId);

                if (category == null) {

                    requireActivity().finish();
                    return;
                }

                // The store is chosen once per fragment instance. The custom store is used when it
                // contains this category; otherwise, and for the three listed category ids, the
                // override store is used. An empty MovieCategoryStore is used when that is missing
                // too.
                if (store == null) {

                    store = repository.getMovieCategoryCustom(category.sourceId != null ? Integer.valueOf(category.sourceId.intValue()) : null);

                    boolean isOther = store == null || store.getMovieCategory(category.movieCategoryId) == null;

                    if(isOther || "49cae091-f714-4520-87fc-a9d2b3b67e0b".equals(category.movieCategoryId)
                                    || "462e0810-a8b7-4b84-bd54-ae5963603f1e".equals(category.movieCategoryId)
                                    || "21eadd41-ab3c-44a1-ac1e-7d8e686c7e6c".equals(category.movieCategoryId)) {
                        store = repository.getMovieCategoryOverride(category.sourceId != null ? Integer.valueOf(category.sourceId.intValue()) : null);
                    }

                    if (store == null) {
                        store = new MovieCategoryStore();
                    }
                }

                Preference categoryNamePreference = findPreference("category_name");

                // The name entry is wired only when it is an EditTextPreference, and its summary
                // shows the current title.
                if (categoryNamePreference instanceof EditTextPreference) {
                    this.originalName = category.title;
                    categoryNamePreference.setSummary(category.title);
                    categoryNamePreference.setOnPreferenceChangeListener(new MovieCategoryNameListener(this, (EditTextPreference) categoryNamePreference));
                }

                Preference categoryRatingPreference = findPreference("category_content_rating");

                if (categoryRatingPreference != null) {

                    this.originalRating = category.contentRating;

                    categoryRatingPreference.setVisible(true);

                    categoryRatingPreference.setSummary(getRatingLabel(this.originalRating));
                    categoryRatingPreference.setOnPreferenceChangeListener(new MovieCategoryNameListener2(this, categoryRatingPreference));

                    // An empty Preference is appended to the rating entry, which the cast requires
                    // to be a PreferenceScreen.
                    Preference preference = new Preference(requireActivity());
                    ((PreferenceScreen) categoryRatingPreference).addPreference(preference);
                }

                Preference categoryRestorePreference = findPreference("category_restore");

                if (categoryRestorePreference != null) {

                    // Restore is shown only for a store that is not a custom holder, and delete
                    // only for a custom holder. Because store is never null at this point, only
                    // one of the two shows.
                    categoryRestorePreference.setVisible(store != null &&
                            !(store instanceof MovieCategoryStoreHolder));
                    categoryRestorePreference.setOnPreferenceClickListener(new MovieCategoryDeleteListener(this));
                }

                Preference categoryDeletePreference = findPreference("category_delete");

                if (categoryDeletePreference != null) {

                    categoryDeletePreference.setVisible(store instanceof MovieCategoryStoreHolder);
                    categoryDeletePreference.setOnPreferenceClickListener(new MovieCategoryRemoveFromAllListener(this));
                }
            }

            /**
             * Only the name, rating and restore entries are toggled; each is skipped when it is
             * absent from the current screen.
             */
            public final void setFieldsEnabled(boolean enabled) {

                Preference categoryNamePreference = findPreference("category_name");

                if (categoryNamePreference != null) {
                    categoryNamePreference.setEnabled(enabled);
                }

                Preference categoryRatingsPreference = findPreference("category_content_rating");

                if (categoryRatingsPreference != null) {
                    categoryRatingsPreference.setEnabled(enabled);
                }

                Preference restorePreference = findPreference("category_restore");

                if (restorePreference != null) {
                    restorePreference.setEnabled(enabled);
                }
            }
        }
    }
}
