package se.quanotec.sparkle.epg;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.a_2;
import androidx.fragment.app.l0_2;
import androidx.fragment.app.o_2;
import androidx.fragment.app.s_2;
import androidx.fragment.app.y_2;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.b_2;
import androidx.preference.c_2;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BrowsableChangeHandler;
import app.catalog.provider.ChannelEntry;
import app.catalog.provider.TvRepository;
import app.iptv.model.Tag;
import app.iptv.model.TagRegistry;
import prefs.PreferenceListFragment;
import prefs.SettingsHostFragment;
import se.quanotec.sparkle.R;
import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.settings.UriHelper;
import app.epg.ui.PreferenceChangeListener;
import views.PreferenceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class CategoriesManageActivity extends BaseActivity {
    /**
     * Used for sync_internal whenever the intent or arguments lack it.
     */
    public static final int DEFAULT_SYNC_INTERNAL = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_SYNC_INTERNAL);
        // Optional extras become null when absent, so a missing id stays distinct from a stored
        // -1. Only the present ones are copied into args.
        final Integer sourceId = getIntent().hasExtra("source_id")
                ? getIntent().getIntExtra("source_id", -1) : null;
        final Long filterCategoryId = getIntent().hasExtra("filter_category_id")
                ? getIntent().getLongExtra("filter_category_id", -1) : null;
        final Long categoryId = getIntent().hasExtra("category_id")
                ? getIntent().getLongExtra("category_id", -1) : null;
        setContentView(R.layout.categories_manage);
        s_2 fragment = new ManageFragment();
        Bundle args = o_2.d(syncInternal,
                "sync_internal");
        if (sourceId != null) {
            args.putInt("source_id", sourceId);
        }
        if (filterCategoryId != null) {
            args.putLong("filter_category_id", filterCategoryId);
        }
        if (categoryId != null) {
            args.putLong("category_id", categoryId);
        }
        fragment.y1(args);
        final l0_2 fragmentManager = y();
        final a_2 fragmentTransaction = new a_2(fragmentManager);
        fragmentTransaction.e(R.id.categories_manage, fragment, null);
        fragmentTransaction.g(false);
    }

    public static class ManageFragment extends SettingsHostFragment {

        @Override
        public final void C1() {
            final CategoryPrefsFragment prefsFragment = new CategoryPrefsFragment();
            putFragmentArgs(prefsFragment, null);
            D1(prefsFragment);
        }

        /**
         * Copies the host's x arguments to the child, keeping the same present-or-absent rule for
         * the optional ids. A null root means the resource's top screen.
         */
        public final void putFragmentArgs(CategoryPrefsFragment prefsFragment, String root) {
            final Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.categories_manage);
            args.putString("root", root);
            args.putInt("sync_internal", this.x.getInt("sync_internal",
                    CategoriesManageActivity.DEFAULT_SYNC_INTERNAL));
            if (this.x.containsKey("source_id")) {
                args.putInt("source_id", this.x.getInt("source_id", -1));
            }
            if (this.x.containsKey("filter_category_id")) {
                args.putLong("filter_category_id", this.x.getLong("filter_category_id", -1));
            }
            if (this.x.containsKey("category_id")) {
                args.putLong("category_id", this.x.getLong("category_id", -1));
            }
            prefsFragment.y1(args);
        }

        @Override
        public final void m0(b_2 preferenceManager, PreferenceScreen root) {
            final CategoryPrefsFragment prefsFragment = new CategoryPrefsFragment();
            prefsFragment.z1(preferenceManager);
            putFragmentArgs(prefsFragment, root.D);
            D1(prefsFragment);
        }

        /**
         * Row 0 is a synthetic show/hide-all switch, and rows 1..n are categories. orderedKeys
         * holds 0L first and then category ids in load order, so a list index always equals the
         * row position.
         */
        public static class CategoryPrefsFragment extends PreferenceListFragment {
            public final LinkedHashMap categoriesById
                    = new LinkedHashMap<Long, ChannelEntry>();
            public final ArrayList orderedKeys = new ArrayList<Long>();
            public final HashMap stateCache = new HashMap<Long, TagRegistry>();
            public final Handler handler = new Handler();
            public int syncInternal;
            public Integer sourceId;
            public Long filterCategoryId;
            public int hiddenCount;

            /**
             * For example, 42 gives "category_42". Row 0 uses "category_0".
             */
            public static String categoryKey(Long categoryId) {
                return String.format("category_%s", categoryId);
            }

            /**
             * With no existing tag and a null visible, nothing is written. An existing tag is
             * rebuilt with browsable set to visible, even when that is null, and put back into the
             * map returned by getTags().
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

            @Override
            public final RecyclerView.Adapter E1(PreferenceScreen screen) {
                return new c_2(screen) {
                    @Override
                    public final Preference G(int position) {
                        // Position 0 holds the show/hide-all switch, the rest are categories.
                        final Preference prefs = CategoryPrefsFragment.this.x(categoryKey(position == 0 ? 0
                                : (Long) orderedKeys.get(position)));
                        // A row is built only when no preference with its key exists yet.
                        if (prefs == null) {
                            if (position == 0) {
                                final SwitchPreference sp = new SwitchPreference(CategoryPrefsFragment.this.M0(), null) {
                                    @Override
                                    public final void s(PreferenceHolder holder) {
                                        // Checked only while no category is hidden.
                                        g0 = hiddenCount == 0;
                                        super.s(holder);
                                    }
                                };
                                sp.I(categoryKey(0L));
                                // The label offers hide-all when nothing is hidden and show-all
                                // otherwise.
                                sp.N(hiddenCount == 0 ? R.string.categories_manage_hide_all
                                        : R.string.categories_manage_show_all);
                                sp.K = false;
                                sp.K(true);
                                sp.E(true);
                                sp.X = CategoryPrefsFragment.this.o0.g.X;
                                sp.J(position);

                                sp.w = new BrowsableChangeHandler(2, this);

                                return sp;
                            }

                            final ChannelEntry category
                                    = (ChannelEntry) categoriesById
                                    .get(orderedKeys.get(position));
                            // An id in orderedKeys without a loaded category yields null, and t
                            // then skips that row.
                            if (category == null) {
                                return null;
                            }

                            final SwitchPreference sp
                                    = new CategoryPreference(CategoryPrefsFragment.this.M0(), category);
                            sp.I(categoryKey(category.id));
                            sp.O(category.title);
                            sp.K = false;
                            sp.K(true);
                            sp.E(true);
                            sp.X = CategoryPrefsFragment.this.o0.g.X;
                            sp.J(position);

                            sp.w = new PreferenceChangeListener(this, category, position);

                            return sp;
                        }
                        return prefs;
                    }

                    @Override
                    public final int g(Preference preference) {
                        return j(preference.D);
                    }

                    @Override
                    public final void t(PreferenceHolder holder, int i) {
                        final Preference pref = G(i);
                        if (pref != null) {
                            pref.s(holder);
                        }
                    }

                    @Override
                    public final int j(String s) {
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

                    @Override
                    public final int l() {
                        // Includes the show/hide-all row.
                        return orderedKeys.size();
                    }

                    @Override
                    public final long m(int position) {
                        // Row 0 yields 0, and every other row yields its category id.
                        return (Long) orderedKeys.get(position);
                    }
                };
            }

            @Override
            public final void F1(Bundle savedInstanceState, String rootKey) {
                final String root = x.getString("root", null);
                final int preferenceResource = x.getInt("preferenceResource");
                syncInternal = x.getInt("sync_internal",
                        CategoriesManageActivity.DEFAULT_SYNC_INTERNAL);
                sourceId = x.containsKey("source_id") ? x.getInt("source_id", -1) : null;
                filterCategoryId = x.containsKey("filter_category_id")
                        ? x.getLong("filter_category_id", -1) : null;
                final Long categoryId = x.containsKey("category_id")
                        ? x.getLong("category_id", -1) : null;
                if (root == null) {
                    C1(preferenceResource);
                } else {
                    J1(preferenceResource, root);
                }

                final TvRepository repo = new TvRepository(M0());
                final ArrayList channelEntries = repo.loadChannels(true,
                        UriHelper.buildChannelUri(sourceId, false, true, filterCategoryId));
                if (filterCategoryId != null) {
                    // Drop top-level entries other than the filtered category itself.
                    int i = 0;
                    // i advances only when an entry is kept, because remove shifts the next entry
                    // into slot i. Entries with a parentCategoryId are always kept.
                    while (i < channelEntries.size()) {
                        if (((ChannelEntry) channelEntries.get(i)).parentCategoryId != null
                                || Objects.equals(((ChannelEntry) channelEntries.get(i)).id,
                                filterCategoryId)) {
                            i++;
                        } else {
                            channelEntries.remove(i);
                        }
                    }
                }
                // A repeated id keeps its first position but holds the later entry.
                for (Object on: channelEntries) {
                    categoriesById.put(((ChannelEntry) on).id, on);
                }
                // Runs after the map is filled, so row positions follow the map's order.
                orderedKeys.add((Long) 0L);
                orderedKeys.addAll(categoriesById.keySet());
                int filterCount = 0;
                // Only an explicit FALSE counts as hidden, and null visibility counts as shown.
                for (Object category: categoriesById.values()) {
                    if (Boolean.FALSE.equals(((ChannelEntry) category).visible)) {
                        ++filterCount;
                    }
                }
                setHiddenCount(filterCount);
                // H1 runs last, once orderedKeys and hiddenCount are complete.
                if (categoryId != null) {
                    H1(null, categoryKey(categoryId));
                }
            }

            /**
             * Loads each category's registry once and caches it, including under a null id. A
             * missing stored registry is replaced by an empty one, which is cached too.
             */
            public final TagRegistry getOrCreateState(y_2 context, Long categoryId) {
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

            /**
             * Only row 0 depends on hiddenCount, so only position 0 is passed to p. The null
             * checks let this run from F1 before p0 or its adapter exist.
             */
            public final void setHiddenCount(int count) {
                hiddenCount = count;
                if (p0 != null && p0.getAdapter() != null) {
                    p0.getAdapter().p(0);
                }
            }
        }
    }
}
