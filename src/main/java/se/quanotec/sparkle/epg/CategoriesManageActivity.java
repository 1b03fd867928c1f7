/*
 * Hosts a leanback settings screen for showing or hiding channel categories. The activity copies
 * sync_internal and the optional source, filter and category ids from its intent into
 * ManageFragment's arguments, which copies them again, with the preference XML and a root key,
 * into each CategoryPrefsFragment it opens. That fragment loads the categories, keeps their ids in
 * orderedKeys behind a leading 0 for the show/hide-all switch, and serves rows through a custom
 * adapter that builds switch preferences per position.
 */
package se.quanotec.sparkle.epg;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BrowsableChangeHandler;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.epg.ui.PreferenceChangeListener;
import androidx.preference.PreferenceViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CategoriesManageActivity extends BaseActivity {
    /**
     * Used for sync_internal whenever the intent or arguments do not carry it.
     */
    public static final int DEFAULT_SYNC_INTERNAL = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_SYNC_INTERNAL);
        // hasExtra keeps an absent extra as null instead of the -1 default, so only extras that
        // were actually sent are copied into the fragment's arguments.
        final Integer sourceId = getIntent().hasExtra("source_id")
                ? getIntent().getIntExtra("source_id", -1) : null;
        final Long filterCategoryId = getIntent().hasExtra("filter_category_id")
                ? getIntent().getLongExtra("filter_category_id", -1) : null;
        final Long categoryId = getIntent().hasExtra("category_id")
                ? getIntent().getLongExtra("category_id", -1) : null;
        setContentView(R.layout.categories_manage);
        Fragment fragment = new ManageFragment();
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
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces whatever occupies the categories_manage container, so the layout must provide
        // that id.
        fragmentTransaction.replace(R.id.categories_manage, fragment, null);
        fragmentTransaction.commit();
    }

    /**
     * Leanback settings host that opens the category list first and a further
     * CategoryPrefsFragment for each nested screen the user enters.
     */
    public static class ManageFragment extends LeanbackSettingsFragmentCompat {

        @Override
        public final void onPreferenceStartInitialScreen() {
            final CategoryPrefsFragment prefsFragment = new CategoryPrefsFragment();
            // A null root makes the child inflate the whole preference resource.
            putFragmentArgs(prefsFragment, null);
            startPreferenceFragment(prefsFragment);
        }

        /**
         * Builds the child's arguments from this fragment's own: the preference resource, the root
         * key, sync_internal with its default, and each optional id only if present.
         * requireArguments throws if this fragment was given no arguments.
         */
        public final void putFragmentArgs(CategoryPrefsFragment prefsFragment, String root) {
            final Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.categories_manage);
            args.putString("root", root);
            args.putInt("sync_internal", requireArguments().getInt("sync_internal",
                    CategoriesManageActivity.DEFAULT_SYNC_INTERNAL));
            if (requireArguments().containsKey("source_id")) {
                args.putInt("source_id", requireArguments().getInt("source_id", -1));
            }
            if (requireArguments().containsKey("filter_category_id")) {
                args.putLong("filter_category_id", requireArguments().getLong("filter_category_id", -1));
            }
            if (requireArguments().containsKey("category_id")) {
                args.putLong("category_id", requireArguments().getLong("category_id", -1));
            }
            prefsFragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceManager, PreferenceScreen root) {
            final CategoryPrefsFragment prefsFragment = new CategoryPrefsFragment();
            // Records the calling fragment as the new screen's target; returning true tells the
            // host the screen was handled.
            prefsFragment.setTargetFragment(preferenceManager, 0);
            putFragmentArgs(prefsFragment, root.getKey());
            startPreferenceFragment(prefsFragment);
            return true;
        }

        /**
         * One screen of category switches. Its adapter shows row 0 as a show/hide-all switch and
         * each row p above 0 as the category whose id is orderedKeys[p]; those rows are built on
         * demand rather than inflated.
         */
        public static class CategoryPrefsFragment extends LeanbackPreferenceFragmentCompat {
            /**
             * Loaded categories by id in load order; a repeated id keeps its first position but
             * holds the later entry.
             */
            public final LinkedHashMap categoriesById
                    = new LinkedHashMap<Long, ChannelEntry>();
            /**
             * Adapter order: 0L for the all-switch, then category ids; its size is the row count
             * and each element is that row's item id.
             */
            public final ArrayList orderedKeys = new ArrayList<Long>();
            /**
             * TagRegistry per category id, filled by getOrCreateState; a null id is a valid key.
             */
            public final HashMap stateCache = new HashMap<Long, TagRegistry>();
            public final Handler handler = new Handler();
            public int syncInternal;
            public Integer sourceId;
            public Long filterCategoryId;
            /**
             * Number of categories whose browsable flag is FALSE; zero shows the all-switch
             * checked.
             */
            public int hiddenCount;

            /**
             * Example: id 42 gives category_42, which getPreferenceAdapterPosition(String) parses
             * back to 42; a null id gives category_null, which maps to no position.
             */
            public static String categoryKey(Long categoryId) {
                return String.format("category_%s", categoryId);
            }

            /**
             * Sets the browsable flag of the tag under key in the map getTags returns. An existing
             * tag is copied through its builder; with no tag, a new one is made only for a
             * non-null visible, so clearing a flag that was never set adds nothing.
             */
            public static void updateCategoryFlag(TagRegistry tagRegistry, String key, Boolean visible) {
                Tag oldTag = tagRegistry.getTags().get(key);
                final Tag.Builder tagBuilder = oldTag != null ? Tag.toBuilder(oldTag)
                        : (visible != null ? new Tag.Builder() : null);
                if (tagBuilder != null) {
                    final Map<String, Tag> tags = tagRegistry.getTags();
                    tagBuilder.browsable = visible;
                    tags.put(key, tagBuilder.build());
                }
            }

            /**
             * Replaces the stock adapter so rows come from orderedKeys instead of the screen's own
             * preference list.
             */
            @Override
            public final RecyclerView.Adapter onCreateAdapter(PreferenceScreen screen) {
                return new CategoryPreferenceHolder(screen) {
                    // Looks the row's key up on the screen first and builds a new preference only
                    // when none is found; for row 0 the ternary yields the key category_0.
                    @Override
                    public final Preference getItem(int position) {
                        // Position 0 holds the show/hide-all switch, the rest are categories.
                        final Preference prefs = CategoryPrefsFragment.this.findPreference(categoryKey(position == 0 ? 0
                                : (Long) orderedKeys.get(position)));
                        if (prefs == null) {
                            if (position == 0) {
                                // The all-switch takes its checked state from hiddenCount on each
                                // bind, so it reflects the current count rather than a stored
                                // value.
                                final SwitchPreference sp = new SwitchPreference(CategoryPrefsFragment.this.requireActivity(), null) {
                                    @Override
                                    public final void onBindViewHolder(PreferenceViewHolder holder) {
                                        mChecked = hiddenCount == 0;
                                        super.onBindViewHolder(holder);
                                    }
                                };
                                sp.setKey(categoryKey(0L));
                                // The title is picked once, when the row is built: hide-all while
                                // nothing is hidden, show-all otherwise.
                                sp.setTitle(hiddenCount == 0 ? R.string.categories_manage_hide_all
                                        : R.string.categories_manage_show_all);
                                sp.setPersistent(false);
                                sp.setSelectable(true);
                                sp.setEnabled(true);
                                sp.setLayoutResource(CategoryPrefsFragment.this.getPreferenceScreen().getLayoutResource());
                                sp.setOrder(position);

                                sp.setOnPreferenceChangeListener(new BrowsableChangeHandler(2, this));

                                return sp;
                            }

                            final ChannelEntry category
                                    = (ChannelEntry) categoriesById
                                    .get(orderedKeys.get(position));
                            // Returns null when the position's id has no loaded category;
                            // onBindViewHolder then skips binding.
                            if (category == null) {
                                return null;
                            }

                            final SwitchPreference sp
                                    = new CategoryPreference(CategoryPrefsFragment.this.requireActivity(), category);
                            sp.setKey(categoryKey(category.id));
                            sp.setTitle(category.name);
                            sp.setPersistent(false);
                            sp.setSelectable(true);
                            sp.setEnabled(true);
                            sp.setLayoutResource(CategoryPrefsFragment.this.getPreferenceScreen().getLayoutResource());
                            sp.setOrder(position);

                            // This listener gets the adapter itself, the category and the row
                            // position.
                            sp.setOnPreferenceChangeListener(new PreferenceChangeListener(this, category, position));

                            return sp;
                        }
                        return prefs;
                    }

                    @Override
                    public final int getPreferenceAdapterPosition(Preference preference) {
                        return getPreferenceAdapterPosition(preference.getKey());
                    }

                    // Binding goes through the overridden getItem; a null item leaves the holder
                    // unbound.
                    @Override
                    public final void onBindViewHolder(PreferenceViewHolder holder, int i) {
                        final Preference pref = getItem(i);
                        if (pref != null) {
                            pref.onBindViewHolder(holder);
                        }
                    }

                    // Example: category_42 returns the index of 42 in orderedKeys and category_0
                    // returns 0, the all-switch; a key without the prefix, with a non-numeric
                    // suffix or with an unknown id gives -1.
                    @Override
                    public final int getPreferenceAdapterPosition(String s) {
                        Long key;
                        try {
                            // Skip the "category_" prefix to get the id.
                            key = s != null && s.startsWith("category_")
                                    ? Long.parseLong(s.substring(9))
                                    : null;
                        } catch (NumberFormatException e) {
                            key = null;
                        }
                        return key != null ? orderedKeys.indexOf(key) : -1;
                    }

                    // The count includes the all-switch, so it is one more than the number of
                    // categories.
                    @Override
                    public final int getItemCount() {
                        return orderedKeys.size();
                    }

                    // Item ids are the category ids, and 0 for the all-switch.
                    @Override
                    public final long getItemId(int position) {
                        return (Long) orderedKeys.get(position);
                    }
                };
            }

            /**
             * Reads the arguments set by putFragmentArgs, inflates the preference XML, loads the
             * channel entries, builds the id map and row order, counts hidden categories and
             * scrolls to the requested category.
             */
            @Override
            public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
                final String root = requireArguments().getString("root", null);
                final int preferenceResource = requireArguments().getInt("preferenceResource");
                syncInternal = requireArguments().getInt("sync_internal",
                        CategoriesManageActivity.DEFAULT_SYNC_INTERNAL);
                sourceId = requireArguments().containsKey("source_id") ? requireArguments().getInt("source_id", -1) : null;
                filterCategoryId = requireArguments().containsKey("filter_category_id")
                        ? requireArguments().getLong("filter_category_id", -1) : null;
                final Long categoryId = requireArguments().containsKey("category_id")
                        ? requireArguments().getLong("category_id", -1) : null;
                // No root inflates the whole resource; a root key inflates only that nested
                // screen.
                if (root == null) {
                    addPreferencesFromResource(preferenceResource);
                } else {
                    setPreferencesFromResource(preferenceResource, root);
                }

                final TvRepository repo = new TvRepository(requireActivity());
                final ArrayList channelEntries = repo.loadChannels(true,
                        UriHelper.buildChannelUri(sourceId, false, true, filterCategoryId));
                if (filterCategoryId != null) {
                    // Drop top-level entries other than the filtered category itself.
                    int i = 0;
                    // i advances only when an entry is kept, because remove shifts the next entry
                    // into slot i. Entries with a sourceId are always kept.
                    while (i < channelEntries.size()) {
                        if (((ChannelEntry) channelEntries.get(i)).sourceId != null
                                || Objects.equals(((ChannelEntry) channelEntries.get(i)).id,
                                filterCategoryId)) {
                            i++;
                        } else {
                            channelEntries.remove(i);
                        }
                    }
                }
                for (Object on: channelEntries) {
                    categoriesById.put(((ChannelEntry) on).id, on);
                }
                // Putting 0L first shifts every category down one row, matching getItem's use of
                // position 0 for the all-switch.
                orderedKeys.add((Long) 0L);
                orderedKeys.addAll(categoriesById.keySet());
                // A null browsable counts as visible. Example: flags true, null, false give
                // hiddenCount 1, so the all-switch shows unchecked with the show-all title.
                int filterCount = 0;
                for (Object category: categoriesById.values()) {
                    if (Boolean.FALSE.equals(((ChannelEntry) category).browsable)) {
                        ++filterCount;
                    }
                }
                setHiddenCount(filterCount);
                // scrollToPreference(String) resolves the key through the adapter's
                // getPreferenceAdapterPosition(String), which is why the adapter overrides that
                // method.
                if (categoryId != null) {
                    scrollToPreference(categoryKey(categoryId));
                }
            }

            /**
             * Returns the cached TagRegistry for a category, loading it from TvSettings on first
             * use and creating an empty one when none is stored; the id is narrowed to int for the
             * lookup while the cache stays keyed by the Long.
             */
            public final TagRegistry getOrCreateState(FragmentActivity context, Long categoryId) {
                TagRegistry tagRegistry = (TagRegistry) stateCache.get(categoryId);
                if (tagRegistry == null) {
                    final TvSettings settings = new TvSettings(context);
                    tagRegistry = settings.getCategoryTagRegistry(
                            categoryId != null ? categoryId.intValue() : null);
                    if (tagRegistry == null) {
                        tagRegistry = new TagRegistry();
                    }
                    stateCache.put(categoryId, tagRegistry);
                }
                return tagRegistry;
            }

            public final void setHiddenCount(int count) {
                hiddenCount = count;
                // The list view and adapter may not exist yet, as during onCreatePreferences; then
                // only the count is stored and row 0 picks it up on its first bind.
                if (getListView() != null && getListView().getAdapter() != null) {
                    getListView().getAdapter().notifyItemChanged(0);
                }
            }

            /**
             * The preference adapter of this screen; the row listeners reach the fragment through it.
             */
            public class CategoryPreferenceHolder extends PreferenceGroupAdapter {
                /**
                 * Set when the adapter is built, so it refers to the fragment whose
                 * onCreateAdapter created it.
                 */
                public final CategoryPrefsFragment fragment = CategoryPrefsFragment.this;

                public CategoryPreferenceHolder(PreferenceScreen screen) {
                    super(screen);
                }
            }
        }
    }
}
