/*
 * Lets the user create or edit one channel category on a TV settings screen. Started without a
 * category id, the activity appends a new custom tag to the source's custom registry, saves it,
 * and broadcasts a category sync whose completion is handed to CategoryEditFinisher. Started with
 * an id, it hosts a settings fragment that opens CategoryEditPreferences screens. Those screens
 * load the category's entry and resolve the registry it lives in. saveCategory writes name or
 * rating changes back into that registry and disables the preferences until the sync started by
 * startCategoriesSync runs reloadRunnable. The content-rating subscreen is built in code from the
 * rating systems.
 */
package se.quanotec.sparkle.epg;

import android.content.ContentUris;
import android.content.Intent;
import android.media.tv.TvContentRating;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.db.CategoryContract;
import androidx.work.WorkManager;
import app.epg.ui.CategoryEditFinisher;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import app.iptv.model.TagRegistryImpl;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import tasks.TaskCompletionObserver;
import app.tvrating.Rating;
import app.tvrating.RatingSystem;
import app.tvrating.TvRatingManager;
import app.ui.BaseEditTextPreferenceFragment;

public class CategoryEditActivity extends BaseActivity {
    private static final String TAG = "se.quanotec.sparkle.epg.CategoryEditActivity";

    public static final int DEFAULT_VALUE = 0;

    /************************************************************************************************
     * Class
     ***********************************************************************************************/

    public static final class CategoryEditEvents {
        /**
         * Filled lazily by getInstance, which checks it once outside and once inside a lock on the
         * class object, so concurrent first calls create a single instance; events carries the id
         * of an edited category to LiveData observers.
         */
        public static CategoryEditEvents instance;
        public final MutableLiveData<CategoryEditEvent> events = new MutableLiveData<>();

        public static CategoryEditEvents getInstance() {
            if (instance == null) {
                synchronized (CategoryEditEvents.class) {
                    if (instance == null) {
                        instance = new CategoryEditEvents();
                    }
                }
            }
            return instance;
        }

        public static final class CategoryEditEvent {
            /**
             * Boxed, so an event may carry a null id.
             */
            public final Long categoryId;

            public CategoryEditEvent(Long categoryId) {
                this.categoryId = categoryId;
            }
        }
    }

    /************************************************************************************************
     * Methods
     ***********************************************************************************************/

    public static void startCategoriesSync(FragmentActivity activity, int syncInternal, Runnable onComplete) {
        // A fresh random tag identifies this one sync request: the same string goes into the
        // broadcast extra and into the WorkManager query below, so the observer reacts only to
        // work tagged for this call.
        String tag = UUID.randomUUID().toString();

        // Explicit intent to TaskReceiver; the action string selects the category sync task and
        // sync_internal is passed through unchanged.
        Intent intent = new Intent(activity, TaskReceiver.class);
        intent.putExtra("sync_internal", syncInternal);
        intent.putExtra("sync_tag", tag);
        intent.setAction("se.elvinix.intent.TASK_START_CATEGORIES_SYNC");
        activity.sendBroadcast(intent);

        // Run the callback once the sync task with this tag reports back
        WorkManager.getInstance(activity)
                .getWorkInfosByTagLiveData(tag)
                .observe(activity, new TaskCompletionObserver(activity, onComplete));

    }

    /************************************************************************************************
     * Activity
     ***********************************************************************************************/

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing CATEGORY_ID reads as 0, which selects the "create new category" branch below.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        long categoryId = getIntent().getLongExtra("CATEGORY_ID", 0);
        // An absent SOURCE_ID or a value of -1 becomes null, which is then passed as the source to
        // the settings calls.
        Integer sourceId = getIntent().getIntExtra("SOURCE_ID", -1) != -1 ? getIntent().getIntExtra("SOURCE_ID", -1) : null;

        if (categoryId == 0) {
            // No category given: add a new custom category after the highest index
            TvSettings settings = new TvSettings(this);
            // Reuses the source's existing custom registry, or starts from an empty one when none
            // is stored.
            TagRegistryImpl categoryRegistry = settings.getCategoryCustom(sourceId) != null ? settings.getCategoryCustom(sourceId) : new TagRegistryImpl();
            String id = UUID.randomUUID().toString();
            // Finds the highest non-zero tag index; with indices 0, 3 and 2 it ends at 3, so the
            // new tag gets 4, and an empty registry gives the new tag 1.
            int index = 0;
            for (Tag tag : categoryRegistry.getTags().values()) {
                index = Math.max(index, tag.getIndex().intValue() != 0 ? tag.getIndex().intValue() : 0);
            }
            // The same UUID is both the map key and passed into the Tag, so later lookups by that
            // id find this entry; its name is the localized "new category" string.
            categoryRegistry.getTags().put(id,
                    new Tag(
                            null,
                            index + 1,
                            null,
                            id,
                            getString(R.string.category_edit_new),
                            null));
            // Saved before the sync is broadcast, so the sync reads a registry that already holds
            // the new tag.
            settings.setCategoryCustom(sourceId, categoryRegistry);
            // This branch sets no layout; all follow-up work happens in the finisher once the
            // tagged sync reports completion.
            startCategoriesSync(this, syncInternal, new CategoryEditFinisher(this, sourceId, id, categoryRegistry, settings, 0));

        } else {
            // Editing an existing category: the fragment receives the sync flag and category id as
            // arguments.
            setContentView(R.layout.category_edit);

            CategoryEditFragment catSelectFragment = new CategoryEditFragment();
            Bundle args = new Bundle();
            args.putInt("sync_internal", syncInternal);
            args.putLong("CATEGORY_ID", categoryId);
            catSelectFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.category_edit, catSelectFragment, null);
            ft.commit();
        }
    }

    /************************************************************************************************
     * Fragment.Class
     ***********************************************************************************************/

    public static class CategoryEditFragment extends BaseEditTextPreferenceFragment {

        /********************************************************************************************
         * Fragment.Method
         *******************************************************************************************/

        public final void prepareArguments(CategoryEditPreferences fragment, String root) {
            // Every preference screen gets the same XML resource, the key of the subscreen to show
            // (null for the top screen) and the sync flag and category id read from this
            // fragment's own arguments.
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.category_edit);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));
            args.putLong("CATEGORY_ID", requireArguments().getLong("CATEGORY_ID"));
            fragment.setArguments(args);
        }

        @Override
        public final void onPreferenceStartInitialScreen() {
            // The top-level screen gets a null root, so it inflates the whole XML and loads the
            // category.
            CategoryEditPreferences fragment = new CategoryEditPreferences();
            prepareArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
            CategoryEditPreferences fragment = new CategoryEditPreferences();
            // A subscreen opened from a preference keeps the screen that opened it as its target
            // fragment and shows only the part of the XML under the clicked screen's key.
            fragment.setTargetFragment(preferenceFragment, 0);
            prepareArguments(fragment, preferenceScreen.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /********************************************************************************************
         * Fragment.Class
         *******************************************************************************************/

        public static class CategoryEditPreferences extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * syncInternal and categoryId come from the arguments; channelEntry is the category
             * row read from the repository; tagRegistry is resolved once in loadCategory; name and
             * rating hold the values last shown, which saveCategory compares with channelEntry to
             * detect edits.
             */
            public int syncInternal;
            public long categoryId;
            public ChannelEntry channelEntry;
            public TagRegistry tagRegistry;
            public TvSettings tvSettings;
            public String name;
            public String rating;

            /****************************************************************************************
             * Fragment.Class.Method
             ***************************************************************************************/

            public static void saveCategory(CategoryEditPreferences fragment) {
                // Does nothing until loadCategory has set both the entry and the registry.
                if (fragment.channelEntry != null && fragment.tagRegistry != null) {
                    try {
                        // Returns with the preferences left enabled when neither name nor rating
                        // differs from the stored entry; otherwise the preferences stay disabled
                        // while the change is written and synced.
                        if (!Objects.equals(fragment.name, fragment.channelEntry.name) ||
                                !Objects.equals(fragment.rating, fragment.channelEntry.contentRating)) {
                            fragment.setPreferencesEnabled(false);
                        } else {
                            return;
                        }

                        // Starts from the registry's current tag for this category when there is
                        // one, so fields that were not edited keep their values.
                        Tag tag = fragment.tagRegistry.getTag(fragment.channelEntry.categoryId);
                        Tag.Builder builder = tag != null ? Tag.toBuilder(tag) : new Tag.Builder();

                        // Only the fields that changed are copied onto the builder.
                        if (!Objects.equals(fragment.name, fragment.channelEntry.name)) {
                            builder.name = fragment.name;
                        }
                        if (!Objects.equals(fragment.rating, fragment.channelEntry.contentRating)) {
                            builder.contentRating = fragment.rating;
                        }

                        // Replaces any tag stored under the category id with the rebuilt one.
                        fragment.tagRegistry.getTags().put(fragment.channelEntry.categoryId, builder.build());
                        // A TagRegistryImpl is saved as the source's custom category list; any
                        // other registry is saved as an override for that source.
                        if (fragment.tagRegistry instanceof TagRegistryImpl) {
                            fragment.tvSettings.setCategoryCustom(fragment.channelEntry.sourceId != null ?
                                    fragment.channelEntry.sourceId.intValue() : null, (TagRegistryImpl) fragment.tagRegistry);
                        } else {
                            SettingsStore settingsStore = fragment.tvSettings;
                            settingsStore.setCategoryOverride(fragment.channelEntry.sourceId != null ? fragment.channelEntry.sourceId.intValue() : null, fragment.tagRegistry);
                        }
                        // reloadRunnable runs after the sync completes, rereading the entry and
                        // enabling the preferences again.
                        startCategoriesSync(fragment.requireActivity(), fragment.syncInternal, fragment.reloadRunnable);

                    } catch (Exception e) {
                        // On any failure the user sees a message and the preferences are enabled
                        // again so the edit can be retried.
                        DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.category_edit_error), null);
                        Log.e(TAG, "Error while editing category", e);
                        fragment.setPreferencesEnabled(true);
                    }
                }
            }

            /****************************************************************************************
             * Fragment.Runnable
             ***************************************************************************************/

            public final Runnable reloadRunnable = new Runnable() {
                @Override
                public final void run() {
                    // loadCategory keeps the existing tagRegistry, because it resolves the
                    // registry only while it is null, and refreshes the entry, summaries and
                    // listeners.
                    loadCategory();
                    setPreferencesEnabled(true);
                }
            };

            /****************************************************************************************
             * Fragment.Method
             ***************************************************************************************/

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // root is null only for the top screen; a subscreen shows just the XML under that
                // key.
                String root = requireArguments().getString("root", null);
                int resource = requireArguments().getInt("preferenceResource");
                syncInternal = requireArguments().getInt("sync_internal", 0);
                categoryId = requireArguments().getLong("CATEGORY_ID");
                tvSettings = new TvSettings(requireActivity());
                if (root == null) {
                    addPreferencesFromResource(resource);
                    loadCategory();
                } else {
                    setPreferencesFromResource(resource, root);
                    // Only the content-rating subscreen is built in code; any other subscreen
                    // shows its XML as is.
                    if ("category_content_rating".equals(root)) {
                        // Reads the category row through CategoryContract using categoryId; if it
                        // no longer exists, the subscreen is popped off the back stack.
                        channelEntry = new TvRepository(requireActivity()).getChannel(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryId));
                        if (channelEntry == null) {
                            getParentFragmentManager().popBackStack();
                        } else {
                            PreferenceScreen contentRating = (PreferenceScreen) findPreference("category_content_rating");
                            ArrayList<RatingSystem> ratingSystems = TvRatingManager.getInstance().getRatingSystemsForCountry();
                            // "None" and "blocked" come first, in a group without a title
                            ArrayList extraRatings = new ArrayList<>();
                            ArrayList<Rating> defaultRatings = new ArrayList<>();
                            defaultRatings.add(new Rating(null, "rating_none", getRatingLabel("rating_none")));
                            defaultRatings.add(new Rating(null, "rating_blocked", getRatingLabel("rating_blocked")));
                            // The extra system has a null name, so its "none" and "blocked"
                            // ratings are added straight to the screen, above all titled systems.
                            ratingSystems.add(0, new RatingSystem(
                                    null,
                                    extraRatings.size() > 0 ? extraRatings : null,
                                    defaultRatings.size() > 0 ? defaultRatings : null));
                            for (RatingSystem ratingSystem : ratingSystems) {
                                // A named rating system gets its own titled PreferenceCategory;
                                // the nameless one reuses the rating screen itself.
                                PreferenceGroup category = ratingSystem.name != null ? new PreferenceCategory(requireActivity(), null) : contentRating;
                                if (ratingSystem.name != null) {
                                    category.setTitle(ratingSystem.name);
                                    contentRating.addPreference(category);
                                }
                                for (Rating rating : ratingSystem.ratings) {
                                    Preference preference = new Preference(requireActivity());
                                    preference.setTitle(rating.label);
                                    preference.setPersistent(false);
                                    preference.setLayoutResource(R.layout.leanback_preference);
                                    // The click listener receives this fragment, the rating screen
                                    // and the chosen system and rating.
                                    preference.setOnPreferenceClickListener(new SourceSummaryClickListener(this, contentRating, ratingSystem, rating));
                                    category.addPreference(preference);
                                    // Scrolls to the row whose rating name equals the category's
                                    // stored content rating, so the current choice is in view.
                                    if (TvRatingManager.getInstance().getRatingName(ratingSystem, rating).equals(channelEntry.contentRating)) {
                                        scrollToPreference(preference);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            public final void loadCategory() {
                // If the category row is gone, the whole activity is finished rather than just
                // this screen.
                channelEntry = new TvRepository(requireActivity()).getChannel(ContentUris.withAppendedId(CategoryContract.CONTENT_URI, categoryId));
                if (channelEntry == null) {
                    requireActivity().finish();
                } else {
                    // Use the custom categories unless the category isn't there or is one of the two fixed ones
                    if (tagRegistry == null) {
                        // A null sourceId selects the registry that is not tied to a source; when
                        // neither the custom nor the override registry exists, a fresh empty
                        // TagRegistry is used.
                        tagRegistry = tvSettings.getCategoryCustom(channelEntry.sourceId != null ? channelEntry.sourceId.intValue() : null);
                        if (tagRegistry == null || tagRegistry.getTag(channelEntry.categoryId) == null ||
                                "8745f8b9-1532-4feb-9119-3f68393500a4".equals(channelEntry.categoryId) ||
                                "668336a5-40c0-4a1d-a7d7-2d2b937baade".equals(channelEntry.categoryId)) {
                            tagRegistry = tvSettings.getCategoryOverride(channelEntry.sourceId != null ? channelEntry.sourceId.intValue() : null);
                            if (tagRegistry == null) {
                                tagRegistry = new TagRegistry();
                            }
                        }
                    }
                    Preference name = findPreference("category_name");
                    if (name instanceof EditTextPreference) {
                        // The assignment records the shown name as the baseline that saveCategory
                        // compares against.
                        name.setSummary(this.name = channelEntry.name);
                        name.setOnPreferenceChangeListener(new CategoryNameListener(this, (EditTextPreference) name));
                    }
                    Preference contentRating = findPreference("category_content_rating");
                    if (contentRating != null) {
                        // Likewise records the stored rating as the baseline and shows its label.
                        contentRating.setSummary(getRatingLabel(this.rating = channelEntry.contentRating));
                        contentRating.setOnPreferenceChangeListener(new CategoryNameChangeListener(this, contentRating));
                        // Adds an empty placeholder preference to the rating screen
                        PreferenceScreen ratingScreen = (PreferenceScreen) contentRating;
                        ratingScreen.addPreference(new Preference(requireActivity()));

                    }
                    Preference restore = findPreference("category_restore");
                    if (restore != null) {
                        // After resolution tagRegistry is never null, so exactly one of restore
                        // (override registries) and delete (custom registries) is visible.
                        restore.setVisible(tagRegistry != null && !(tagRegistry instanceof TagRegistryImpl));
                        restore.setOnPreferenceClickListener(new DeleteCategoryClickListener(this));
                    }
                    Preference delete = findPreference("category_delete");
                    if (delete != null) {
                        delete.setVisible(tagRegistry instanceof TagRegistryImpl);
                        delete.setOnPreferenceClickListener(new DeleteCategoryWithChannelsListener(this));
                    }
                }
            }

            /**
             * Toggles the four keyed preferences, skipping any that the current screen does not
             * contain, since a subscreen holds only part of the XML.
             */
            public final void setPreferencesEnabled(boolean status) {
                Preference name = findPreference("category_name");
                if (name != null) {
                    name.setEnabled(status);
                }
                Preference contentRating = findPreference("category_content_rating");
                if (contentRating != null) {
                    contentRating.setEnabled(status);
                }
                Preference restore = findPreference("category_restore");
                if (restore != null) {
                    restore.setEnabled(status);
                }
                Preference delete = findPreference("category_delete");
                if (delete != null) {
                    delete.setEnabled(status);
                }
            }

            /**
             * null and "rating_none" map to the "none" label and "rating_blocked" to the "blocked"
             * label; any other value is parsed as a flattened TvContentRating, so
             * "com.android.tv/US_TV/US_TV_PG" gives "US_TV_PG", and a string that does not parse
             * gives null.
             */
            public final String getRatingLabel(String rating) {
                if (rating == null || "rating_none".equals(rating)) {
                    return getString(R.string.category_edit_content_rating_none);
                } else if ("rating_blocked".equals(rating)) {
                    return getString(R.string.category_edit_content_rating_blocked);
                } else {
                    TvRatingManager.getInstance();
                    try {
                        return TvContentRating.unflattenFromString(rating).getMainRating();
                    } catch (IllegalArgumentException ignored) {
                        return null;
                    }
                }
            }
        }
    }
}
