/*
 * Lists the series categories of one source, optionally narrowed to one filter group, as switches
 * that hide or show each category, below a leading "Show all"/"Hide all" switch. onCreate forwards
 * only the intent extras that are present into ManageFragment, which passes them on to each
 * ManagePreferenceFragment. onCreatePreferences queries TvRepository, fills categoriesById and
 * categoryKeys (with 0 reserved for the top switch) and counts hidden categories. A custom
 * PreferenceGroupAdapter then builds switches on demand from those two structures rather than from
 * the preference hierarchy. getCachedCategory keeps one override store per source across edits,
 * setCategoryEnabled writes a browsable flag into such a store, and updateHiddenCount refreshes
 * the top switch.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import app.contenturi.SeriesCategoryContract;
import app.epg.MultiTaskHandler;
import app.iptv.model.SeriesCategoryStore;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.calrarex.SeriesCategoryToggleListener;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SeriesCategoriesManageActivity extends BaseActivity {

    public static class ManageFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {
        @Override
        public final void onPreferenceStartInitialScreen() {
            ManageFragment.ManagePreferenceFragment fragment = new ManageFragment.ManagePreferenceFragment();
            prepareFragment(fragment, null);
            startPreferenceFragment(fragment);
        }

        @Override
        public final boolean onPreferenceStartScreen(androidx.preference.PreferenceFragmentCompat caller, PreferenceScreen pref) {
            ManageFragment.ManagePreferenceFragment fragment = new ManageFragment.ManagePreferenceFragment();
            fragment.setTargetFragment(caller, 0);
            prepareFragment(fragment, pref.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /**
         * Copies a key only when the host has it, so an absent source, filter or scroll target
         * stays absent (null) in the child instead of turning into -1.
         */
        public final void prepareFragment(ManageFragment.ManagePreferenceFragment fragment, String root) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.series_categories_manage);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", NO_VALUE));
            if (requireArguments().containsKey("source_id")) {
                args.putInt("source_id", requireArguments().getInt("source_id", -1));
            }
            if (requireArguments().containsKey("filter_category_id")) {
                args.putLong("filter_category_id", requireArguments().getLong("filter_category_id", -1));
            }
            if (requireArguments().containsKey("category_id")) {
                args.putLong("category_id", requireArguments().getLong("category_id", -1));
            }
            fragment.setArguments(args);
        }

        public static class ManagePreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * Number of categories whose browsable is explicitly false; it drives the top switch's
             * title and checked state.
             */
            public int hiddenCount;
            public int syncInternal;
            public Integer sourceId;
            public Long filterCategoryId;

            /**
             * Insertion-ordered, so categories keep the order the provider query returned them in.
             */
            public final LinkedHashMap<Long, SeriesCategory> categoriesById = new LinkedHashMap<>();
            /**
             * Index equals adapter position. Element 0 is the placeholder 0L for the top switch,
             * and elements 1..n are category IDs.
             */
            public final ArrayList<Long> categoryKeys = new ArrayList<>();

            // Category stores per source, loaded once and reused on further edits
            public final HashMap<Long, SeriesCategoryStore> categoryCache;

            public ManagePreferenceFragment() {
                new HashMap<>();
                categoryCache = new HashMap<>();
            }

            /**
             * For example, ID 42 gives "category_42" and the top switch uses "category_0";
             * getPreferenceAdapterPosition parses these keys back.
             */
            public static String categoryKey(Long categoryId) {
                return "category_" + categoryId;
            }

            /**
             * An existing entry is copied with its browsable flag replaced. A missing entry is
             * created only when enabled is non-null, so clearing the flag on a category that has
             * no entry adds nothing.
             */
            public static void setCategoryEnabled(SeriesCategoryStore store, String categoryKey, Boolean enabled) {
                app.iptv.model.SeriesCategory currentCategory = store.getSeriesCategory(categoryKey);
                app.iptv.model.SeriesCategory.SeriesCategoryBuilder categoryBuilder = currentCategory != null
                        ? app.iptv.model.SeriesCategory.toBuilder(currentCategory) : (enabled != null ? new app.iptv.model.SeriesCategory.SeriesCategoryBuilder() : null);
                if (categoryBuilder != null) {
                    Map<String, app.iptv.model.SeriesCategory> categories = store.getSeriesCategories();
                    categoryBuilder.browsable = enabled;
                    categories.put(categoryKey, categoryBuilder.build());
                }
            }

            @Override
            public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
                return new androidx.preference.PreferenceGroupAdapter(preferenceScreen) {
                    @Override
                    public final Preference getItem(int position) {
                        // Could be either a category or the top element
                        Preference cat = ManagePreferenceFragment.this.findPreference(categoryKey(position == 0 ? 0L : categoryKeys.get(position)));
                        if (cat != null) {
                            return cat;
                        }

                        if (position == 0) {
                            // Hide all or show all
                            SwitchPreference allPreference = new SwitchPreference(ManagePreferenceFragment.this.requireActivity(), null) {
                                @Override
                                public final void onBindViewHolder(PreferenceViewHolder holder) {
                                    // Set just before binding so the switch shows the current
                                    // count, e.g. checked only when nothing is hidden.
                                    mChecked = hiddenCount == 0;
                                    super.onBindViewHolder(holder);
                                }
                            };
                            allPreference.setKey(categoryKey(0L));
                            // Title chosen when built: with any category hidden the switch offers
                            // "show all", otherwise "hide all".
                            allPreference.setTitle(hiddenCount != 0 ?
                                    R.string.series_categories_manage_show_all
                                    : R.string.series_categories_manage_hide_all);
                            allPreference.setPersistent(false);
                            allPreference.setSelectable(true);
                            allPreference.setEnabled(true);
                            allPreference.setLayoutResource(ManagePreferenceFragment.this.getPreferenceScreen().getLayoutResource());
                            allPreference.setOrder(position);
                            allPreference.setOnPreferenceChangeListener(new MultiTaskHandler(5, ManagePreferenceFragment.this));
                            return allPreference;
                        }

                        // Categories, add toggle preference for each, get existing one or create new
                        SeriesCategory category = categoriesById.get(categoryKeys.get(position));
                        if (category != null) {
                            SeriesCategorySwitchPreference newFavorite = new SeriesCategorySwitchPreference(ManagePreferenceFragment.this.requireActivity(), category);
                            newFavorite.setKey(categoryKey(category.id));
                            newFavorite.setTitle(category.title);
                            newFavorite.setPersistent(false);
                            newFavorite.setSelectable(true);
                            newFavorite.setEnabled(true);
                            newFavorite.setLayoutResource(ManagePreferenceFragment.this.getPreferenceScreen().getLayoutResource());
                            newFavorite.setOrder(position);
                            newFavorite.setOnPreferenceChangeListener(new SeriesCategoryToggleListener(ManagePreferenceFragment.this, category, position));
                            return newFavorite;
                        }
                        // No preference for a position whose ID is missing from the map;
                        // onBindViewHolder then binds nothing.
                        return null;
                    }

                    @Override
                    public final void onBindViewHolder(PreferenceViewHolder holder, int position) {
                        // Binding goes through the preference's own onBindViewHolder, which uses
                        // the preference built in getItem.
                        Preference preference = getItem(position);
                        if (preference != null) {
                            preference.onBindViewHolder(holder);
                        }
                    }

                    @Override
                    public final int getPreferenceAdapterPosition(Preference preference) {
                        return getPreferenceAdapterPosition(preference.getKey());
                    }

                    @Override
                    public final int getPreferenceAdapterPosition(String key) {
                        Long categoryId = null;
                        try {
                            if (key != null && key.startsWith("category_")) {
                                categoryId = Long.parseLong(key.substring("category_".length()));
                            }
                        } catch (NumberFormatException e) {
                            // Not a category key
                        }

                        return categoryId != null ? categoryKeys.indexOf(categoryId) : RecyclerView.NO_POSITION;
                    }

                    @Override
                    public final int getItemCount() {
                        // Includes the top entry, so n categories give n + 1 rows.
                        return categoryKeys.size();
                    }

                    @Override
                    public final long getItemId(int position) {
                        // The row ID is the category ID, and 0 for the top switch.
                        return categoryKeys.get(position);
                    }
                };
            }

            @Override
            public final void onCreatePreferences(Bundle bundle, String prefix) {
                String rootKey = requireArguments().getString("root", null);
                int preferenceResource = requireArguments().getInt("preferenceResource");
                syncInternal = requireArguments().getInt("sync_internal", NO_VALUE);
                // Absent keys stay null rather than -1 so the query and the filter below can tell
                // "not given" apart from a value.
                sourceId = requireArguments().containsKey("source_id") ? Integer.valueOf(requireArguments().getInt("source_id", -1)) : null;
                filterCategoryId = requireArguments().containsKey("filter_category_id") ? Long.valueOf(requireArguments().getLong("filter_category_id", -1)) : null;
                Long categoryId = requireArguments().containsKey("category_id") ? Long.valueOf(requireArguments().getLong("category_id", -1)) : null;

                TvRepository repository = new TvRepository(requireActivity());
                if (rootKey == null) {
                    addPreferencesFromResource(preferenceResource);
                } else {
                    setPreferencesFromResource(preferenceResource, rootKey);
                }

                ArrayList<SeriesCategory> categories = repository.getSeriesCategories(
                        SeriesCategoryContract.buildSeriesCategoryFilterUri(sourceId, null, true, filterCategoryId));
                // Drops categories without a source unless one is the filter category itself; i
                // advances only when nothing is removed. For example, with filter 9, [id 7 no
                // source, id 8 source 3, id 9 no source] leaves 8 and 9.
                if (filterCategoryId != null) {
                    // Remove mixed categories if group was specified
                    for (int i = 0; i < categories.size(); ) {
                        if (categories.get(i).sourceId == null && !categories.get(i).id.equals(filterCategoryId)) {
                            categories.remove(i);
                        } else {
                            ++i;
                        }
                    }
                }

                for (SeriesCategory category : categories) {
                    // A repeated ID keeps its first position but takes the later value.
                    categoriesById.put(category.id, category);
                }

                // Categories, 0 will be reserved adapter position for "Show all" / "Hide all"
                categoryKeys.add(0L);
                categoryKeys.addAll(categoriesById.keySet());

                // Calculate hidden count
                int currentHiddenCount = 0;
                for (SeriesCategory category : categoriesById.values()) {
                    // Only an explicit FALSE counts; a null browsable counts as shown.
                    if (Boolean.FALSE.equals(category.browsable)) {
                        currentHiddenCount += 1;
                    }
                }
                // The list view may not exist yet during onCreatePreferences, so
                // updateHiddenCount's guard skips the refresh in that case.
                updateHiddenCount(currentHiddenCount);

                // Scroll to the requested category
                if (categoryId != null) {
                    // Scrolling by key goes through the adapter's getPreferenceAdapterPosition,
                    // which turns the key into an index of categoryKeys.
                    scrollToPreference(categoryKey(categoryId));
                }
            }

            /**
             * The first call for a source reads its override store from TvSettings, narrowing the
             * Long ID to Integer, or creates an empty store. Later calls return the same instance,
             * so successive toggles accumulate in one store.
             */
            public final SeriesCategoryStore getCachedCategory(androidx.fragment.app.FragmentActivity source, Long sourceId) {
                SeriesCategoryStore currentBase = categoryCache.get(sourceId);
                if (currentBase == null) {
                    TvSettings repository = new TvSettings(source);
                    currentBase = repository.getSeriesCategoryOverride(sourceId != null ? Integer.valueOf(sourceId.intValue()) : null);
                    if (currentBase == null) {
                        currentBase = new SeriesCategoryStore();
                    }

                    // Save in cache
                    categoryCache.put(sourceId, currentBase);
                    return currentBase;
                }
                return currentBase;
            }

            /**
             * notifyItemChanged(0) makes getItem rebuild the top switch, refreshing both its title
             * and its checked state. The guard skips this while the list view or adapter is not
             * yet available.
             */
            public final void updateHiddenCount(int currentHiddenCount) {
                hiddenCount = currentHiddenCount;
                if (getListView() != null && getListView().getAdapter() != null) {
                    getListView().getAdapter().notifyItemChanged(0);
                }
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read intent extras
        int syncInternal = getIntent().getIntExtra("sync_internal", NO_VALUE);
        // hasExtra separates an absent extra from a real value, so that only present values are
        // forwarded.
        Integer sourceId = getIntent().hasExtra("source_id") ?
                getIntent().getIntExtra("source_id", -1) : null;
        Long filterCategoryId = getIntent().hasExtra("filter_category_id") ?
                getIntent().getLongExtra("filter_category_id", -1) : null;
        Long categoryId = getIntent().hasExtra("category_id") ?
                getIntent().getLongExtra("category_id", -1) : null;

        // Show categories fragment
        setContentView(R.layout.series_categories_manage);
        androidx.fragment.app.Fragment fragment = new ManageFragment();
        Bundle args = new Bundle();
        args.putInt("sync_internal", syncInternal);
        if (sourceId != null) {
            args.putInt("source_id", sourceId);
        }
        if (filterCategoryId != null) {
            args.putLong("filter_category_id", filterCategoryId);
        }
        if (categoryId != null) {
            args.putLong("category_id", categoryId);
        }
        fragment.setArguments(args);
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.series_categories_manage, fragment, null);
        transaction.commit();
    }

    /**
     * Default for sync_internal when the extra or argument is missing.
     */
    public static final int NO_VALUE = 0;
}
