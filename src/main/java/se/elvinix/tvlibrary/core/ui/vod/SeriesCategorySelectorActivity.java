/*
 * Shows a Leanback settings screen that lists series categories and returns the one the user
 * picks. The series id and result action come in as intent extras. They are copied into the
 * arguments of CategorySelectorFragment, and prepareArguments copies them again into each
 * CategoryPreferenceFragment it builds. That fragment loads the series, queries the categories of
 * the series' source, and keeps only those found in the global or per-source custom category
 * store. Clicking a kept category sets an activity result carrying that category's URI, then
 * finishes the activity.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import app.settings.BaseActivity;
import app.settings.TvSettings;
import app.contenturi.SeriesCategoryContract;
import app.iptv.model.SeriesCategoryStore;
import app.catalog.provider.Series;
import app.catalog.provider.SeriesCategory;
import app.catalog.provider.TvRepository;
import se.quanotec.sparkle.R;
import app.settings2.SettingsStore;

public class SeriesCategorySelectorActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing series_id becomes 0. A missing result_action stays null, and picking a
        // category then finishes without setting a result.
        long seriesId = getIntent().getLongExtra("series_id", 0);
        String resultAction = getIntent().getStringExtra("result_action");

        setContentView(R.layout.series_category_selector);

        CategorySelectorFragment fragment = new CategorySelectorFragment();
        Bundle args = new Bundle();
        args.putLong("series_id", seriesId);
        args.putString("result_action", resultAction);
        fragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.series_category_select, fragment, null);
        transaction.commit();
    }

    /**
     * Both the root screen and every nested screen are CategoryPreferenceFragment instances, built
     * through prepareArguments so each one receives the same series id and result action.
     */
    public static class CategorySelectorFragment extends androidx.leanback.preference.LeanbackSettingsFragmentCompat {

        @Override
        public final void onPreferenceStartInitialScreen() {
            CategorySelectorFragment.CategoryPreferenceFragment fragment = new CategorySelectorFragment.CategoryPreferenceFragment();
            prepareArguments(fragment, null);
            startPreferenceFragment(fragment);
        }

        /**
         * A null stack marks the root screen; otherwise it is the key of the PreferenceScreen to
         * open. The series id and result action are read from this fragment's own arguments, so
         * they must have been set before the screen starts.
         */
        public final void prepareArguments(CategoryPreferenceFragment fragment, String stack) {
            Bundle args = new Bundle();
            args.putInt("preferenceResource", R.xml.series_category_selector);
            args.putString("root", stack);
            args.putLong("series_id", getArguments().getLong("series_id", 0));
            args.putString("result_action", getArguments().getString("result_action"));
            fragment.setArguments(args);
        }

        @Override
        public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            CategorySelectorFragment.CategoryPreferenceFragment fragment = new CategorySelectorFragment.CategoryPreferenceFragment();
            // The fragment that opened the nested screen becomes its target fragment.
            fragment.setTargetFragment(caller, 0);
            prepareArguments(fragment, pref.getKey());
            startPreferenceFragment(fragment);
            return true;
        }

        public static class CategoryPreferenceFragment extends androidx.leanback.preference.LeanbackPreferenceFragmentCompat {

            @Override
            public final void onCreatePreferences(Bundle bundle, String s) {
                String root = getArguments().getString("root", null);
                int prefResId = getArguments().getInt("preferenceResource");
                long seriesId = getArguments().getLong("series_id", 0);
                String resultAction = getArguments().getString("result_action");

                // The root screen loads the whole XML resource. A nested screen loads only the
                // subtree under the key passed as "root".
                if (root == null) {
                    addPreferencesFromResource(prefResId);
                } else {
                    setPreferencesFromResource(prefResId, root);
                }

                TvRepository database = new TvRepository(getActivity());
                Series series = database.getSeries(seriesId);
                // If the series can't be loaded, nothing beyond the XML resource is added.
                if (series != null) {
                    Long sourceId = series.sourceId;
                    ArrayList<SeriesCategory> categories = database.getSeriesCategories(SeriesCategoryContract.buildSeriesCategoryFilterUri(sourceId.intValue(), Boolean.FALSE, true, null));
                    SettingsStore settingsStore = new TvSettings(getActivity());
                    // Two stores are checked: one fetched with null and one fetched with the
                    // series' source id. Either may be null, and a category is shown when either
                    // store holds its id.
                    SeriesCategoryStore customCategoriesStore = settingsStore.getSeriesCategoryCustom(null);
                    SeriesCategoryStore sourceCustomCategoriesStore = settingsStore.getSeriesCategoryCustom(sourceId.intValue());

                    for (SeriesCategory category : categories) {
                        String categoryId = category.seriesCategoryId;
                        // Two fixed category ids are never listed, even if a custom store holds
                        // them.
                        if ("270ec227-ac22-4f32-91c7-f0c453ec9e98".equals(categoryId) || "b0ba1bd1-de0f-485f-b968-b9146328e96e".equals(categoryId)) {
                            continue;
                        }
                        if ((customCategoriesStore != null && customCategoriesStore.getSeriesCategory(categoryId) != null) ||
                                (sourceCustomCategoriesStore != null && sourceCustomCategoriesStore.getSeriesCategory(categoryId) != null)) {
                            Preference categoryPreference = new Preference(getActivity());
                            // The key is built from the row id, not the category id string; for
                            // example, row id 42 gives "category_42".
                            categoryPreference.setKey("category_" + category.id);
                            categoryPreference.setTitle(category.title);
                            categoryPreference.setPersistent(false);
                            categoryPreference.setSelectable(true);
                            categoryPreference.setEnabled(true);
                            PreferenceScreen screen = getPreferenceScreen();
                            // The row takes the screen's own layout resource so it looks like the
                            // other entries.
                            categoryPreference.setLayoutResource(screen.getLayoutResource());
                            categoryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // The result intent uses resultAction as its action and the
                                    // category URI with the row id appended as its data, and it
                                    // carries the series_id extra. The activity finishes whether
                                    // or not a result was set.
                                    if (resultAction != null) {
                                        Activity activity = getActivity();
                                        activity.setResult(Activity.RESULT_OK, new Intent(resultAction, ContentUris.withAppendedId(SeriesCategoryContract.seriesCategoryUri, category.id)).putExtra("series_id", seriesId));
                                    }
                                    getActivity().finish();
                                    return true;
                                }
                            });
                            screen.addPreference(categoryPreference);
                        }
                    }
                }
            }
        }
    }
}
