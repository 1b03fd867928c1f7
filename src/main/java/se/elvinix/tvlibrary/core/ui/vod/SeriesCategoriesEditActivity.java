/*
 * Lets the user rename a series category and change its content rating on a Leanback settings
 * screen. When launched without a category ID, it instead creates a new custom category and hands
 * it to a background save task without showing any screen. onCreate either creates that category
 * or installs EditFragment, which copies sync_internal and series_category_id into every nested
 * EditPreferenceFragment it opens. The root screen loads the category from TvRepository and picks
 * a per-source store from TvSettings, trying the custom store first and the override store second;
 * the rating sub-screen lists one item per rating. saveChanges writes an edited copy of the
 * category into that store, persists the store, disables the inputs and runs
 * RefreshCategoriesRunnable on a background thread.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.media.tv.TvContentRating;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import app.iptv.model.SeriesCategoryStore;
import app.iptv.model.SeriesCategoryStoreHolder;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.calrarex.ActivityAwareTask2;
import app.calrarex.SaveCategoryTask;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class SeriesCategoriesEditActivity extends BaseActivity {
    /**
     * Log tag used when a save in saveChanges throws.
     */
    private final static String TAG = SeriesCategoriesEditActivity.class.getName();

    /**
     * Starts a new plain Thread on each call, so every save or create spawns its own thread. The
     * runnable is wrapped in ActivityAwareTask2, which receives the activity in both of its first
     * two arguments.
     */
    public static void runInBackground(androidx.fragment.app.FragmentActivity activity, Runnable runnable) {
        new Thread(new ActivityAwareTask2(activity, activity, runnable)).start();
    }

    /**
     * Leanback settings host in which each screen, the initial one or a nested PreferenceScreen,
     * is a fresh EditPreferenceFragment instance with its own fields.
     */
    public static class EditFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
        @Override
        public final void onPreferenceStartInitialScreen() {
            EditPreferenceFragment fragment = new EditPreferenceFragment();
            // A null root inflates the whole XML resource, which makes onCreatePreferences take
            // the loadCategory path.
            prepareFragment(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Copies the host's own arguments (set in onCreate) so that nested screens edit the same
         * category. requireArguments throws if the host was created without arguments. A missing
         * category ID becomes -1.
         */
        public final void prepareFragment(EditPreferenceFragment fragment, String root) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.series_categories_edit);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", NO_VALUE));
            args.putLong("series_category_id", requireArguments().getLong("series_category_id", -1L));
            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen pref) {
            EditPreferenceFragment fragment = new EditPreferenceFragment();
            // Links the sub-screen to the fragment that opened it.
            fragment.setTargetFragment(caller, 0);
            // The key of the screen that was pressed becomes the root, e.g.
            // "category_content_rating", which onCreatePreferences checks in order to build the
            // rating list.
            prepareFragment(fragment, pref.getKey());
            startPreferenceFragment(fragment);
            // Returning true reports the screen change as handled here.
            return true;
        }

        public static class EditPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * Store that edits go into. A SeriesCategoryStoreHolder means the custom store and any
             * other store means the override store; this type picks the TvSettings setter in
             * saveChanges and decides whether Restore or Delete is shown.
             */
            public SeriesCategoryStore category;
            /**
             * Working values that the listeners may change. saveChanges compares them with
             * loadedCategory to detect edits.
             */
            public String categoryName;
            public String categoryRating;
            public long categoryId;
            /**
             * Provider snapshot of the category as it was loaded; null until loadCategory or the
             * rating screen fills it.
             */
            public SeriesCategory loadedCategory;
            public TvSettings repository;

            /**
             * Returns silently until both loadedCategory and category are set. Objects.equals
             * makes the comparison null-safe, so a null title compared with a null name counts as
             * unchanged, and nothing is written when neither value differs.
             */
            public static void saveChanges(EditPreferenceFragment fragment) {
                if (fragment.loadedCategory == null || fragment.category == null) {
                    return;
                }

                try {
                    boolean isUpdated = false;
                    if (!Objects.equals(fragment.categoryName, fragment.loadedCategory.title)) {
                        isUpdated = true;
                    } else if (!Objects.equals(fragment.categoryRating, fragment.loadedCategory.contentRating)) {
                        isUpdated = true;
                    }

                    if (isUpdated) {
                        // Inputs stay disabled from here on; only the catch block below turns them
                        // back on, after a failure.
                        fragment.setPreferencesEnabled(false);

                        // Get the existing entry or start a new one
                        app.iptv.model.SeriesCategory currentCategory = fragment.category.getSeriesCategory(fragment.loadedCategory.seriesCategoryId);
                        // Starts from the existing stored entry when there is one, so only the
                        // fields set below are replaced; otherwise it starts from an empty
                        // builder.
                        app.iptv.model.SeriesCategory.SeriesCategoryBuilder categoryBuilder = currentCategory != null ? app.iptv.model.SeriesCategory.toBuilder(currentCategory) : new app.iptv.model.SeriesCategory.SeriesCategoryBuilder();
                        // Only a value that actually differs is copied in. For example, a rename
                        // alone leaves the builder's contentRating as it already was.
                        if (!Objects.equals(fragment.categoryName, fragment.loadedCategory.title)) {
                            categoryBuilder.name = fragment.categoryName;
                        }

                        if (!Objects.equals(fragment.categoryRating, fragment.loadedCategory.contentRating)) {
                            categoryBuilder.contentRating = fragment.categoryRating;
                        }

                        // Update category in store
                        fragment.category.getSeriesCategories().put(fragment.loadedCategory.seriesCategoryId, categoryBuilder.build());

                        // Save the store
                        if (fragment.category instanceof SeriesCategoryStoreHolder) {
                            fragment.repository.setSeriesCategoryCustom(
                                    fragment.loadedCategory.sourceId != null ? Integer.valueOf(fragment.loadedCategory.sourceId.intValue()) : null,
                                    (SeriesCategoryStoreHolder) fragment.category);
                        } else {
                            fragment.repository.setSeriesCategoryOverride(
                                    fragment.loadedCategory.sourceId != null ? Integer.valueOf(fragment.loadedCategory.sourceId.intValue()) : null,
                                    fragment.category);
                        }

                        // The refresh runs off the main thread after the store has already been
                        // persisted above.
                        runInBackground(fragment.requireActivity(), new RefreshCategoriesRunnable(fragment));
                    }
                } catch (Exception e) {
                    DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.series_categories_edit_error), null);
                    Log.e(TAG, "Error while editing series category", e);
                    fragment.setPreferencesEnabled(true);
                }
            }

            @Override
            public final void onCreatePreferences(Bundle bundle, String prefix) {
                String rootKey = requireArguments().getString("root", null);
                int preferenceResource = requireArguments().getInt("preferenceResource");
                requireArguments().getInt("sync_internal", NO_VALUE);
                // getLong without a default returns 0 when the key is absent. prepareFragment
                // always puts the key, with -1 if the host had none.
                categoryId = requireArguments().getLong("series_category_id");
                repository = new TvSettings(requireActivity());

                // Root screen: inflate everything and wire the fields. Sub-screen: inflate only
                // the subtree under rootKey.
                if (rootKey == null) {
                    addPreferencesFromResource(preferenceResource);
                    loadCategory();
                } else {
                    setPreferencesFromResource(preferenceResource, rootKey);
                    // The rating screen is a separate fragment instance, so it loads its own copy
                    // of the category rather than sharing the root screen's fields.
                    if ("category_content_rating".equals(rootKey)) {
                        // Content rating screen, load the category first
                        loadedCategory = new TvRepository(requireActivity()).getSeriesCategory(categoryId);
                        if (loadedCategory == null) {
                            // Category no longer exists, go back
                            getParentFragmentManager().popBackStack();
                            return;
                        }

                        // Create content rating list by country
                        PreferenceScreen prefScreen = (PreferenceScreen) findPreference("category_content_rating");
                        ArrayList<RatingSystem> ratingSystems = (ArrayList<RatingSystem>) TvRatingManager.getInstance().getRatingSystemsForCountry();

                        // Add a special rating system for the None and Blocked options
                        ArrayList<Rating> ratingsMatchSystemExt = new ArrayList<>();
                        ratingsMatchSystemExt.add(new Rating(null, "rating_none", getRatingTitle("rating_none")));
                        ratingsMatchSystemExt.add(new Rating(null, "rating_blocked", getRatingTitle("rating_blocked")));
                        // The unnamed system placed at index 0 puts None and Blocked first,
                        // directly on the screen with no header. The list always holds two entries
                        // here, so ratings is never null.
                        ratingSystems.add(0, new RatingSystem(null, null, ratingsMatchSystemExt.size() > 0 ? ratingsMatchSystemExt : null));

                        for (RatingSystem ratingSystem : ratingSystems) {
                            // Add one category per named rating system
                            PreferenceGroup cat = prefScreen;
                            // Each named system gets a PreferenceCategory header; the unnamed one
                            // adds its items straight to prefScreen.
                            if (ratingSystem.name != null) {
                                cat = new PreferenceCategory(requireActivity(), null);
                                cat.setTitle(ratingSystem.name);
                                prefScreen.addPreference(cat);
                            }

                            for (Rating r : ratingSystem.ratings) {
                                // Add list item
                                Preference i = new Preference(requireActivity());
                                i.setTitle(r.label);
                                // Items are not persisted; the click listener carries the
                                // selection.
                                i.setPersistent(false);
                                i.setLayoutResource(R.layout.leanback_preference);
                                cat.addPreference(i);

                                // Check if current item
                                if (TvRatingManager.getInstance().getRatingName(ratingSystem, r).equals(loadedCategory.contentRating)) {
                                    scrollToPreference(i);
                                }

                                // Item click listener
                                i.setOnPreferenceClickListener(new SeriesCategoryClickListener(this, prefScreen, ratingSystem, r));
                            }
                        }
                    }
                }
            }

            /**
             * Maps a stored rating to display text. Null or "rating_none" gives the None string,
             * "rating_blocked" gives the Blocked string, and anything else is parsed as a
             * flattened TvContentRating and shown as its main rating.
             */
            public final String getRatingTitle(String value) {
                if (value != null && !"rating_none".equals(value)) {
                    if ("rating_blocked".equals(value)) {
                        return getString(R.string.series_categories_edit_content_rating_blocked);
                    }
                    TvRatingManager.getInstance();
                    try {
                        // unflattenFromString throws IllegalArgumentException for a malformed
                        // string; that case falls through to the null return, so no summary is
                        // shown.
                        return TvContentRating.unflattenFromString(value).getMainRating();
                    } catch (IllegalArgumentException e) {
                        // Not a valid rating, no title
                    }
                } else {
                    return getString(R.string.series_categories_edit_content_rating_none);
                }

                return null;
            }

            public final void loadCategory() {
                loadedCategory = new TvRepository(requireActivity()).getSeriesCategory(categoryId);
                // On the root screen a missing category closes the whole activity, not just this
                // screen.
                if (loadedCategory == null) {
                    // Category no longer exists, close the editor
                    requireActivity().finish();
                    return;
                }

                // Get the category store from settings
                if (category == null) {
                    category = repository.getSeriesCategoryCustom(
                            loadedCategory.sourceId != null ? Integer.valueOf(loadedCategory.sourceId.intValue()) : null);
                    // Falls back to the override store when there is no custom store, when the
                    // category is not in it, or when its ID is one of the three fixed IDs listed.
                    if (category == null || category.getSeriesCategory(loadedCategory.seriesCategoryId) == null
                            || "270ec227-ac22-4f32-91c7-f0c453ec9e98".equals(loadedCategory.seriesCategoryId)
                            || "c8e546d2-ef25-4e14-baef-0872f79fc03c".equals(loadedCategory.seriesCategoryId)
                            || "b0ba1bd1-de0f-485f-b968-b9146328e96e".equals(loadedCategory.seriesCategoryId)) {
                        // No custom store or the category is not in it, use the override store
                        category = repository.getSeriesCategoryOverride(
                                loadedCategory.sourceId != null ? Integer.valueOf(loadedCategory.sourceId.intValue()) : null);
                        // An empty store still gives saveChanges a target. Because it is not a
                        // holder, a save goes through setSeriesCategoryOverride.
                        if (category == null) {
                            // No stored categories, create new one
                            category = new SeriesCategoryStore();
                        }
                    }
                }

                // Show category name
                Preference categoryNameField = findPreference("category_name");
                // instanceof also rules out a null lookup result.
                if (categoryNameField instanceof EditTextPreference) {
                    categoryName = loadedCategory.title;
                    categoryNameField.setSummary(categoryName);

                    // Set edit text dialog change listener
                    categoryNameField.setOnPreferenceChangeListener(new CategoryNameChangeListener(this, (EditTextPreference) categoryNameField));
                }

                // Show category content rating
                Preference categoryContentRatingField = findPreference("category_content_rating");
                if (categoryContentRatingField != null) {
                    categoryRating = loadedCategory.contentRating;
                    categoryContentRatingField.setVisible(true);
                    // The summary comes from getRatingTitle, so a null rating shows the None text.
                    categoryContentRatingField.setSummary(getRatingTitle(categoryRating));
                    categoryContentRatingField.setOnPreferenceChangeListener(new CategoryValueChangeListener(this, categoryContentRatingField));

                    // Add an empty child preference to the rating screen
                    PreferenceScreen prefScreen = (PreferenceScreen) categoryContentRatingField;
                    Preference listEmptyInfo = new Preference(requireActivity());
                    prefScreen.addPreference(listEmptyInfo);
                }

                // Restore button with optional toggle visibility
                Preference categoryRestoreButton = findPreference("category_restore");
                if (categoryRestoreButton != null) {
                    // category is non-null after the block above, so exactly one of Restore or
                    // Delete is visible: Restore for an override store and Delete for a custom
                    // holder.
                    categoryRestoreButton.setVisible(category != null && !(category instanceof SeriesCategoryStoreHolder));
                    categoryRestoreButton.setOnPreferenceClickListener(new CategoryRemoveClickListener(this));
                }

                // Delete button with optional toggle visibility
                Preference categoryDeleteButton = findPreference("category_delete");
                if (categoryDeleteButton != null) {
                    categoryDeleteButton.setVisible(category instanceof SeriesCategoryStoreHolder);
                    categoryDeleteButton.setOnPreferenceClickListener(new CategoryDeleteClickListener(this));
                }
            }

            /**
             * Each lookup is null-checked because a sub-screen inflated from a root key may not
             * contain every field; on the rating screen, for example, category_name is absent.
             */
            public final void setPreferencesEnabled(boolean value) {
                // Category name
                Preference categoryNameField = findPreference("category_name");
                if (categoryNameField != null) {
                    categoryNameField.setEnabled(value);
                }

                // Content rating list
                Preference categoryGroupListField = findPreference("category_content_rating");
                if (categoryGroupListField != null) {
                    categoryGroupListField.setEnabled(value);
                }

                // Restore button
                Preference categoryRestoreButton = findPreference("category_restore");
                if (categoryRestoreButton != null) {
                    categoryRestoreButton.setEnabled(value);
                }
            }
        }
    }

    /**
     * Lazily created process-wide singleton that exposes category edit events through LiveData.
     */
    public static final class CategoryEditBus {
        public static CategoryEditBus instance;

        public static CategoryEditBus getInstance() {
            if (instance == null) {
                synchronized (CategoryEditBus.class) {
                    if (instance == null) {
                        instance = new CategoryEditBus();
                    }
                }
            }
            return instance;
        }

        /**
         * Observers receive the latest CategoryEditEvent; as with any LiveData, only the most
         * recent value is kept.
         */
        public final androidx.lifecycle.MutableLiveData<CategoryEditEvent> categoryEvents = new androidx.lifecycle.MutableLiveData<>();

        public static final class CategoryEditEvent {
            public final Long categoryId;

            /**
             * The ID is boxed, so an event may carry null.
             */
            public CategoryEditEvent(Long mainCategoryId) {
                categoryId = mainCategoryId;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read intent extras
        int syncInternal = getIntent().getIntExtra("sync_internal", NO_VALUE);
        // Defaults to 0, and 0 selects the create path below.
        long categoryId = getIntent().getLongExtra("series_category_id", 0);
        // -1 marks the source extra as absent and becomes a null source.
        Integer sourceId = getIntent().getIntExtra("series_source_id", -1) != -1 ? getIntent().getIntExtra("series_source_id", -1) : null;

        if (categoryId == 0) {
            // No category ID, add a new category to the custom store
            TvSettings repository = new TvSettings(this);
            // Uses the existing custom store for the source, or a new empty holder when there is
            // none.
            SeriesCategoryStoreHolder localCategories = repository.getSeriesCategoryCustom(sourceId) != null
                    ? repository.getSeriesCategoryCustom(sourceId) : new SeriesCategoryStoreHolder();
            // A random UUID becomes the new category's string key and ID.
            String currentId = UUID.randomUUID().toString();

            // Get next sort order
            int currentIndex = NO_VALUE;
            for (app.iptv.model.SeriesCategory category : localCategories.getSeriesCategories().values()) {
                currentIndex = Math.max(currentIndex,
                        category.getIndex() != 0 ? category.getIndex() : NO_VALUE);
            }

            // Add new category and save
            localCategories.getSeriesCategories().put(currentId,
                    new app.iptv.model.SeriesCategory(null, currentIndex + 1, null, currentId,
                            getString(R.string.series_categories_edit_new), null));
            // The store is persisted synchronously before the background task starts.
            repository.setSeriesCategoryCustom(sourceId, localCategories);
            runInBackground(this, new SaveCategoryTask(this, sourceId, currentId, localCategories, repository));
            // This path returns before setContentView, so no editor screen is shown for a new
            // category.
            return;
        }

        // Show categories fragment
        setContentView(R.layout.series_categories_edit);
        androidx.fragment.app.Fragment fragment = new EditFragment();
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        args.putLong("series_category_id", categoryId);
        fragment.setArguments(args);
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.series_categories_edit, fragment, null);
        transaction.commit();
    }

    /**
     * Default for sync_internal and the starting value for the sort-index search.
     */
    public static final int NO_VALUE = 0;
}
