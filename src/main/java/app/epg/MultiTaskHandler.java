/*
 * A shared observer and preference-change handler. In onChanged, the kind code picks the behavior,
 * and each branch casts target and the event to its own types. Kind 0 toggles a guide's source
 * list, kind 1 refreshes search results on a background thread, kind 2 resets every guide
 * listener, and kind 3 refreshes a settings clock. Every other kind rescales and repositions a
 * movie header's views to the current text scale. onPreferenceChange ignores kind and treats
 * target as a series-category manage fragment: it flips the browsable flag of the listed
 * categories, saves per-source overrides and writes the change through the content resolver.
 */
package app.epg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.catalog.provider.Channel;
import app.catalog.provider.SeriesCategory;
import app.contenturi.SeriesCategoryContract;
import app.iptv.model.SeriesCategoryStore;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.vod.MovieHeaderFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesCategoriesManageActivity;
import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;
import se.quanotec.sparkle.SearchActivity;
import se.quanotec.sparkle.epg.ChannelsToCategoryActivity;

public final class MultiTaskHandler implements Observer<Object>, Preference.OnPreferenceChangeListener {

    /*
    0: ProgramGuideFragment
    1: SearchActivity.SearchFragment
    2: ProgramGuideManager
    3: TvSettings.SettingsLiveData
    6: androidx.media3.exoplayer.ExoPlayer.b_2
    7: PlaybackInfo
     */
    public final int kind;
    /**
     * Its real type depends on kind, and a wrong pairing fails with a ClassCastException when an
     * event arrives.
     */
    public final Object target;

    public MultiTaskHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChanged(Object event) {
        switch(this.kind) {
            case 0:
                ProgramGuideFragment subject = (ProgramGuideFragment) target;
                boolean showSources = (Boolean) event;
                // The refresh runs only on an actual change, so a repeated equal value does
                // nothing.
                if(subject.showSources != showSources) {
                    subject.showSources = showSources;
                    subject.refreshAll();
                    // The source group is expanded or collapsed to match the new value. This step
                    // is skipped while sourceList is null.
                    if(subject.sourceList != null) {
                        subject.setGroupExpanded(subject.sourceList, showSources);
                    }
                }
                return;
            case 1:
                SearchActivity.SearchFragment fragment = (SearchActivity.SearchFragment) target;
                ChannelsToCategoryActivity.ChannelUpdates.ChangeEvent changeEvent =
                        (ChannelsToCategoryActivity.ChannelUpdates.ChangeEvent)event;
                // A refresh happens only when an event is present and the first row is a ListRow
                // whose first item is a Channel. Each check guards the get or cast that follows
                // it.
                if(changeEvent != null &&
                        fragment.rowsAdapter.size() > 0 &&
                        fragment.rowsAdapter.get(0) instanceof androidx.leanback.widget.ListRow &&
                        ((androidx.leanback.widget.ListRow)fragment.rowsAdapter.get(0)).getAdapter().size() > 0 &&
                        ((androidx.leanback.widget.ListRow)fragment.rowsAdapter.get(0)).getAdapter().get(0) instanceof Channel
                ) {
                    // A new thread is started for each qualifying event.
                    Thread t = new Thread(
                            new SearchRefreshTask(fragment));
                    t.start();
                }
                return;
            case 2:
                ProgramGuideManager subject2 = (ProgramGuideManager) target;
                Integer categoryId = (Integer) event;
                // Every registered listener is reset.
                for(ProgramGuideManager.GuideListener listener: (java.util.ArrayList<ProgramGuideManager.GuideListener>) subject2.listeners) {
                    listener.onReset();
                }
                return;
            case 3:
                TvSettings.SettingsLiveData subject3 = (TvSettings.SettingsLiveData) target;
                Boolean value = (Boolean) event;
                subject3.refreshGenresClock();
                return;
            // Every kind outside 0 to 3 ends here.
            default:
                MovieHeaderFragment fragment2 = (MovieHeaderFragment) target;
                Integer oldSize = (Integer) event;
                // Nothing happens until the fragment has a view.
                if(fragment2.getView() != null) {
                    TvSettings settings = new TvSettings(fragment2.getContext());
                    // Adjust header title if needed
                    TextView titleView = (TextView) fragment2.getView().findViewById(R.id.movie_header_title);
                    if (titleView != null) {
                        // The top padding becomes the browse start padding times the text scale.
                        // For example, 48 px at scale 1.25 gives 60 px.
                        titleView.setPaddingRelative(
                                titleView.getPaddingStart(),
                                (int) ((float) fragment2.getResources().getDimensionPixelSize(R.dimen.lb_browse_padding_start) *
                                        settings.getTextScale()),
                                titleView.getPaddingEnd(),
                                titleView.getPaddingBottom());
                    }
                    // fragment2.rating holds the scale last applied, and views are rescaled only
                    // when it differs. The comparison uses Float.equals, which is true only for a
                    // Float of the same value.
                    if (!Float.valueOf(settings.getTextScale()).equals(fragment2.rating)) {
                        // The ratio is built from the stored scale and the current scale, in that
                        // order, so views are adjusted relative to the previously applied scale.
                        float ratio = DeviceUtils.safeDivide(fragment2.rating, settings.getTextScale());
                        // Update text scale if changed
                        DeviceUtils.applyTextScale(
                                ratio,
                                Arrays.asList(
                                        fragment2.getView().findViewById(R.id.movie_header_title),
                                        fragment2.getView().findViewById(R.id.movie_header_details),
                                        fragment2.getView().findViewById(R.id.movie_header_description),
                                        fragment2.getView().findViewById(R.id.movie_header_button_play),
                                        fragment2.getView().findViewById(R.id.movie_header_button_reset_play),
                                        fragment2.getView().findViewById(R.id.movie_header_button_trailer),
                                        fragment2.getView().findViewById(R.id.movie_header_button_toggle_favorite),
                                        fragment2.getView().findViewById(R.id.movie_header_actors_header_1),
                                        fragment2.getView().findViewById(R.id.movie_header_actors_header_2),
                                        fragment2.getView().findViewById(R.id.movie_header_actors_description),
                                        fragment2.getView().findViewById(R.id.movie_header_directors_header_1),
                                        fragment2.getView().findViewById(R.id.movie_header_directors_header_2),
                                        fragment2.getView().findViewById(R.id.movie_header_directors_description),
                                        fragment2.getView().findViewById(R.id.movie_header_button_sort)));
                        // Stored so the next event compares against this scale.
                        fragment2.rating = settings.getTextScale();
                    }
                    // Reposition sort button
                    View sortButton = fragment2.getView().findViewById(R.id.movie_header_button_sort);
                    if(sortButton != null) {
                        // measure(0, 0) yields the button's unconstrained size, so its height is
                        // known before layout.
                        sortButton.measure(0, 0);
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)sortButton.getLayoutParams();
                        // The margin puts the button's bottom at the scaled header height. For
                        // example, a 300 px header and a 40 px button at scale 1.5 give 450 − 60 =
                        // 390. Each term is truncated to int separately.
                        layoutParams.topMargin =
                                (int) ((float)fragment2.getResources().getDimensionPixelSize(R.dimen.movie_header_height) *
                                        settings.getTextScale()) -
                                (int) ((float)sortButton.getMeasuredHeight() * settings.getTextScale());
                        sortButton.setLayoutParams(layoutParams);
                    }
                }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment fragment =
                (SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment) target;
        // When the purchase check fails, nothing changes and false rejects the preference change.
        if(DeviceUtils.checkPurchase(
                fragment.getActivity(),
                fragment.syncInternal,
                LibUtils.getInstance().v(),
                null)) {
            // With any category hidden, isHidden is true; with none hidden, it is false. The value
            // of isHidden becomes the new browsable flag written below.
            boolean isHidden = fragment.hiddenCount != 0;
            HashMap<Integer, SeriesCategoryStore> updatedCategories = new HashMap<>();
            ArrayList changedIds = fragment.categoryKeys;
            for(Long categoryId : fragment.categoriesById.keySet()) {
                SeriesCategory category = fragment.categoriesById.get(categoryId);
                // Only entries whose browsable state differs are replaced, and a null browsable
                // counts as browsable. For example, with hiddenCount 2, isHidden is true, so a
                // category with browsable false differs and is replaced with browsable true.
                if(category != null &&
                    ((category.browsable == null || category.browsable) != isHidden)) {
                    fragment.categoriesById.put(
                            categoryId,
                            new SeriesCategory(
                                    category.id,
                                    category.seriesCategoryId,
                                    category.sourceId,
                                    isHidden,
                                    category.title,
                                    category.sortIndex,
                                    category.sortOrder,
                                    category.contentRating,
                                    category.totalItems,
                                    category.pageSize
                            )
                    );
                }
                if(category != null) {
                    // Every non-null category updates its source's store, whether it changed or
                    // not. The enabled value is null when showing and false when hiding.
                    SeriesCategoryStore categoryStore = fragment.getCachedCategory(fragment.getActivity(), category.sourceId);
                    SeriesCategoriesManageActivity.ManageFragment.ManagePreferenceFragment.setCategoryEnabled(
                            categoryStore,
                            category.seriesCategoryId,
                            isHidden ? null : false);
                    // The map is keyed by source id, so categories of one source share a single
                    // entry. Categories with a null source id share the null key.
                    updatedCategories.put(category.sourceId != null ? category.sourceId.intValue() : null, categoryStore);
                }
            }
            if(!changedIds.isEmpty()) {
                // Rows from index 0 up to the size of categoryKeys are redrawn.
                fragment.getListView().getAdapter().notifyItemRangeChanged(0, changedIds.size());
            }
            // One override is written for each source collected above.
            for(Map.Entry<Integer, SeriesCategoryStore> entry : updatedCategories.entrySet()) {
                new TvSettings(fragment.getActivity())
                        .setSeriesCategoryOverride(entry.getKey(), entry.getValue());
            }
            try {
                ContentResolver contentResolver = fragment.getActivity().getContentResolver();
                Uri uri = SeriesCategoryContract.buildSeriesCategoryFilterUri(
                        fragment.sourceId,
                        false,
                        true,
                        fragment.filterCategoryId);
                ContentValues values = new ContentValues();
                // This is the same flag given to the categories: 1 when they become browsable.
                values.put("browsable", isHidden ? 1 : 0);
                String selection = null;
                // With a filter category set, the update is limited to rows that have a source, or
                // to the filter category's own row.
                if (fragment.filterCategoryId != null) {
                    selection = "(source_id is not null or (source_id is null and _id = " +
                            fragment.filterCategoryId + "))";
                }
                contentResolver.update(
                        uri,
                        values,
                        selection,
                        null
                );
            }
            catch(Exception e) {
                Log.e(SeriesCategoriesManageActivity.class.getName(), "Error while persisting data", e);
                // A failed write rejects the change, after the in-memory categories and the
                // overrides were already updated.
                return false;
            }
            // The hidden count becomes the total number of categories when all are hidden
            // (isHidden false), and 0 when all are shown.
            fragment.updateHiddenCount(!isHidden ? fragment.categoriesById.size() : 0);
            return true;
        }
        return false;
    }
}
