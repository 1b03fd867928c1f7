/*
 * Lets the user choose which movie categories are shown, on a Leanback settings screen with one
 * switch per category and a leading show-all switch. The activity copies its intent extras into
 * fragment arguments, the settings fragment forwards them to each preference fragment it starts,
 * and that fragment loads the categories from TvRepository in onCreatePreferences. Rows are served
 * by a custom adapter whose positions follow categoryIds, with id 0 at position 0 for the show-all
 * row. hiddenCount, kept by updateHiddenCount, drives the show-all switch, and per-id
 * MovieCategoryStore objects are cached in managerCache and edited through setCategoryVisibility.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.catalog.provider.MovieCategory;
import app.catalog.provider.TvRepository;
import app.contenturi.MovieCategoryContract;
import app.epg.DispatchListener;
import app.iptv.model.MovieCategoryStore;
import se.quanotec.sparkle.R;
import app.calrarex.MovieCategoryChangeListener;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import androidx.preference.PreferenceViewHolder;

public class MovieCategoriesManageActivity extends BaseActivity {
    public static final int DEFAULT_FLAGS2 = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // sync_internal defaults to 0 and is always forwarded; the other three extras are
        // forwarded only when present, so a missing id stays null instead of becoming the -1
        // default.
        int syncInternal = getIntent().getIntExtra("sync_internal", 0);
        Integer sourceId = null;
        if (getIntent().hasExtra("source_id")) {
            sourceId = getIntent().getIntExtra("source_id", -1);
        }
        Long filterCategoryId = null;
        if (getIntent().hasExtra("filter_category_id")) {
            filterCategoryId = getIntent().getLongExtra("filter_category_id", -1L);
        }
        Long categoryId = null;
        if (getIntent().hasExtra("category_id")) {
            categoryId = getIntent().getLongExtra("category_id", -1L);
        }
        setContentView(R.layout.movie_categories_manage);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MovieCategoriesManageFragment fragment = new MovieCategoriesManageFragment();
        // The bundle starts with sync_internal and gains the optional ids below; the fragment side
        // tests containsKey to tell an absent id from a real value.
        Bundle arguments = androidx.core.os.BundleKt.bundleOf(new kotlin.Pair<>("sync_internal", syncInternal));
        if (sourceId != null) {
            arguments.putInt("source_id", sourceId);
        }
        if (filterCategoryId != null) {
            arguments.putLong("filter_category_id", filterCategoryId);
        }
        if (categoryId != null) {
            arguments.putLong("category_id", categoryId);
        }
        fragment.setArguments(arguments);
        // replace, with no saved-state check, installs a fresh fragment in the container on every
        // onCreate, recreation included.
        transaction.replace(R.id.movie_categories_manage, fragment, null);
        transaction.commit();
    }

    /**
     * Leanback settings host; it builds each CategoriesPreferenceFragment with
     * bindFragmentArguments and shows it with startPreferenceFragment.
     */
    public static class MovieCategoriesManageFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {

        @Override
        public final void onPreferenceStartInitialScreen() {
            CategoriesPreferenceFragment fragment = new CategoriesPreferenceFragment();
            bindFragmentArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * Builds the bundle every preference fragment reads in onCreatePreferences: the resource
         * id, the root key, sync_internal, and each optional id only if this fragment's own
         * arguments hold it. Example: opened without source_id, neither bundle contains it and the
         * child's sourceId stays null.
         */
        public final void bindFragmentArguments(CategoriesPreferenceFragment fragment, String rootKey) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.movie_categories_manage);
            args.putString("root", rootKey);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal", 0));
            if (requireArguments().containsKey("source_id")) {
                args.putInt("source_id", requireArguments().getInt("source_id", -1));
            }
            if (requireArguments().containsKey("filter_category_id")) {
                args.putLong("filter_category_id", requireArguments().getLong("filter_category_id", -1L));
            }
            if (requireArguments().containsKey("category_id")) {
                args.putLong("category_id", requireArguments().getLong("category_id", -1L));
            }
            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen screen) {
            CategoriesPreferenceFragment fragment = new CategoriesPreferenceFragment();
            fragment.setTargetFragment(caller, 0);
            bindFragmentArguments(fragment, screen.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        /**
         * Shows the category switches, reading its settings from the arguments and keeping the
         * adapter's data in the fields below.
         */
        public static class CategoriesPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {
            /**
             * Insertion-ordered, so adapter positions follow the order the repository returned; a
             * repeated rowId keeps its first position but holds the last category put for it.
             */
            public final LinkedHashMap<Long, MovieCategory> categoriesById = new LinkedHashMap<>();
            /**
             * Adapter position to category id: index 0 holds 0 for the show-all row and index n
             * holds the n-th key of categoriesById.
             */
            public final ArrayList<Long> categoryIds = new ArrayList<>();
            /**
             * Number of categories whose browsable flag is false; 0 means the show-all switch is
             * drawn checked.
             */
            public int hiddenCount;
            public int syncInternal;
            public Integer sourceId;
            public Long filterCategoryId;
            /**
             * One MovieCategoryStore per id, filled lazily by getOrCreateManager; a null id is a
             * valid key.
             */
            public final HashMap<Long, MovieCategoryStore> managerCache = new HashMap<>();

            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                // root is null for the initial screen and a screen key for nested ones, as set by
                // bindFragmentArguments.
                String root = requireArguments().getString("root", null);
                int prefResId = requireArguments().getInt("preferenceResource");
                Context context = requireActivity();
                syncInternal = requireArguments().getInt("sync_internal", 0);
                // Each optional id is null when absent, mirroring the activity's extras.
                sourceId = requireArguments().containsKey("source_id") ? requireArguments().getInt("source_id", -1) : null;
                filterCategoryId = requireArguments().containsKey("filter_category_id") ? requireArguments().getLong("filter_category_id", -1L) : null;
                Long categoryId = requireArguments().containsKey("category_id") ? requireArguments().getLong("category_id", -1L) : null;

                // With no root the resource is added to the screen; with a root the screen is
                // replaced by the subtree under that key.
                if (root == null) {
                    addPreferencesFromResource(prefResId);
                } else {
                    setPreferencesFromResource(prefResId, root);
                }

                TvRepository repository = new TvRepository(context);
                // Queries the categories for the optional source and filter category.
                ArrayList<MovieCategory> categories =
                        repository.getChannelCategories(MovieCategoryContract.buildMovieCategoryFilterUri(sourceId, null, true, filterCategoryId));
                // With a filter set, categories with no sourceId are dropped unless their rowId
                // equals the filter, while those with a sourceId stay. Example: filter 7 and
                // null-source rows 3 and 7 leave only 7. The index advances only when nothing was
                // removed, because a removal shifts the next item into i.
                if (filterCategoryId != null) {
                    for (int i = 0; i < categories.size();) {
                        if (categories.get(i).sourceId == null && !categories.get(i).rowId.equals(filterCategoryId)) {
                            categories.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
                for (MovieCategory category : categories) {
                    categoriesById.put(category.rowId, category);
                }
                // 0 goes first so position 0 is the show-all row and real ids start at position 1.
                categoryIds.add(0L);
                categoryIds.addAll(categoriesById.keySet());
                // Only an explicit false counts as hidden; null counts as visible. Example: flags
                // true, null, false give hidden 1.
                int hidden = 0;
                for (MovieCategory category : categoriesById.values()) {
                    if (Boolean.FALSE.equals(category.browsable)) {
                        hidden++;
                    }
                }
                updateHiddenCount(hidden);

                if (categoryId != null) {
                    // scrollToPreference finds the row through the adapter's
                    // getPreferenceAdapterPosition(String), which maps the key back to an index in
                    // categoryIds.
                    scrollToPreference(categoryPreferenceKey(categoryId));
                }
            }

            /**
             * Stores the count and rebinds row 0, whose checked state and title are computed from
             * hiddenCount; without a list view or adapter only the field changes.
             */
            public final void updateHiddenCount(int hiddenCount) {
                this.hiddenCount = hiddenCount;
                if (getListView() != null && getListView().getAdapter() != null) {
                    getListView().getAdapter().notifyItemChanged(0);
                }
            }

            @Override
            public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen preferenceScreen) {
                final CategoriesPreferenceFragment fragment = this;
                // Adapter whose items come from categoryIds instead of the screen's own preference
                // list; getItem builds a preference per position on demand.
                return new PreferenceGroupAdapter(preferenceScreen) {
                    @Override
                    public final Preference getItem(int position) {
                        // Position 0 is forced to id 0 for the show-all row.
                        long categoryId = position == 0 ? 0L : fragment.categoryIds.get(position);
                        String key = categoryPreferenceKey(categoryId);
                        // A preference with the same key in the inflated resource wins;
                        // preferences built below are never added to the screen, so the lookup
                        // misses them and each call builds a new one from current state.
                        Preference preference = fragment.findPreference(key);
                        if (preference != null) {
                            return preference;
                        }
                        if (position == 0) {
                            // Anonymous subclass so every bind recomputes checked from
                            // hiddenCount: on only when no category is hidden.
                            SwitchPreference showAllSwitch = new SwitchPreference(fragment.requireActivity(), null) {
                                @Override
                                public final void onBindViewHolder(PreferenceViewHolder holder) {
                                    mChecked = fragment.hiddenCount == 0;
                                    super.onBindViewHolder(holder);
                                }
                            };
                            showAllSwitch.setKey(categoryPreferenceKey(0L));
                            // The title names the action the switch offers: hide all when none is
                            // hidden, show all otherwise.
                            showAllSwitch.setTitle(fragment.hiddenCount == 0 ? R.string.movies_categories_manage_hide_all : R.string.movies_categories_manage_show_all);
                            // Not persistent, so toggling writes nothing to SharedPreferences by
                            // itself.
                            showAllSwitch.setPersistent(false);
                            showAllSwitch.setSelectable(true);
                            showAllSwitch.setEnabled(true);
                            // Borrows the screen's layout so these rows match the rest of the
                            // list.
                            showAllSwitch.setLayoutResource(fragment.getPreferenceScreen().getLayoutResource());
                            showAllSwitch.setOrder(position);
                            // Change handling goes through DispatchListener, with the fragment
                            // carried in a Holder.
                            showAllSwitch.setOnPreferenceChangeListener(new DispatchListener(2, new Holder(fragment)));
                            return showAllSwitch;
                        }
                        // Other positions look the category up by id; a missing one yields null
                        // and the row binds nothing.
                        MovieCategory category = fragment.categoriesById.get(categoryId);
                        if (category != null) {
                            CategorySwitchPreference categoryPreference = new CategorySwitchPreference(fragment.requireActivity(), category);
                            categoryPreference.setKey(categoryPreferenceKey(category.rowId));
                            categoryPreference.setTitle(category.title);
                            categoryPreference.setPersistent(false);
                            categoryPreference.setSelectable(true);
                            categoryPreference.setEnabled(true);
                            categoryPreference.setLayoutResource(fragment.getPreferenceScreen().getLayoutResource());
                            categoryPreference.setOrder(position);
                            // The change listener receives the fragment, the category and this
                            // row's adapter position.
                            categoryPreference.setOnPreferenceChangeListener(new MovieCategoryChangeListener(fragment, category, position));
                            return categoryPreference;
                        }
                        return null;
                    }

                    @Override
                    public final void onBindViewHolder(PreferenceViewHolder holder, int position) {
                        // Binds through getItem instead of the base list so rows follow
                        // categoryIds; a null item leaves the holder unbound.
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
                        // Parses the id after the 9-character prefix. Example: category_42 gives
                        // 42 and returns its index in categoryIds, and category_0 gives index 0; a
                        // key without the prefix, a non-numeric tail or an id not in the list
                        // gives -1.
                        Long categoryId = null;
                        try {
                            categoryId = key != null && key.startsWith("category_") ? Long.parseLong(key.substring(9)) : null;
                        } catch (NumberFormatException exception) { /* Ignore */ }
                        return categoryId != null ? fragment.categoryIds.indexOf(categoryId) : -1;
                    }

                    @Override
                    public final long getItemId(int position) {
                        // The category id serves as the item id; position 0 yields 0.
                        return fragment.categoryIds.get(position);
                    }

                    @Override
                    public final int getItemCount() {
                        // One row per id, the show-all row included.
                        return fragment.categoryIds.size();
                    }
                };
            }

            /**
             * Returns the cached store for an id, else reads it from TvSettings by the id's int
             * value, falls back to a new empty store when settings has none, and caches the
             * result. A null id is passed on as a null key.
             */
            public final MovieCategoryStore getOrCreateManager(FragmentActivity activity, Long categoryId) {
                MovieCategoryStore manager = managerCache.get(categoryId);
                if (manager == null) {
                    TvSettings settings = new TvSettings(activity);
                    Integer key = categoryId != null ? Integer.valueOf(categoryId.intValue()) : null;
                    manager = settings.getMovieCategoryStore(key);
                    if (manager == null) {
                        manager = new MovieCategoryStore();
                    }
                    managerCache.put(categoryId, manager);
                }
                return manager;
            }

            /**
             * Carries the fragment to the toggle-all listener.
             */
            public static final class Holder {
                public final CategoriesPreferenceFragment fragment;

                public Holder(CategoriesPreferenceFragment fragment) {
                    this.fragment = fragment;
                }
            }

            /**
             * Builds the key format that getPreferenceAdapterPosition parses back; a null id gives
             * category_null, which parses to -1.
             */
            public static String categoryPreferenceKey(Long categoryId) {
                return "category_" + categoryId;
            }

            /**
             * Sets browsable for one category key in a store. An existing entry is copied through
             * its builder so its other fields stay; without one, a new entry is made only when
             * browsable is non-null, so a null for a missing key writes nothing. The built entry
             * is put into the map from getMovieCategories, replacing any earlier value for the
             * key.
             */
            public static void setCategoryVisibility(MovieCategoryStore manager, String categoryKey, Boolean browsable) {
                app.iptv.model.MovieCategory existingCategory = manager.getMovieCategory(categoryKey);
                app.iptv.model.MovieCategory.MovieCategoryBuilder builder = null;
                if (existingCategory != null) {
                    builder = app.iptv.model.MovieCategory.toBuilder(existingCategory);
                } else if (browsable != null) {
                    builder = new app.iptv.model.MovieCategory.MovieCategoryBuilder();
                }
                if (builder != null) {
                    Map<String, app.iptv.model.MovieCategory> categories = manager.getMovieCategories();
                    builder.browsable = browsable;
                    categories.put(categoryKey, builder.build());
                }
            }
        }
    }
}
