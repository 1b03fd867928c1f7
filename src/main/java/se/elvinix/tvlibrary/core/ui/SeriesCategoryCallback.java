/*
 * Turns an asynchronously delivered list of series categories into checkable dialog options on the
 * input settings fragment. A category is checked when its id is in the preselected id list, and
 * checked categories are also gathered in the fragment's selected-category list. Their names
 * become the description of the fragment's action with id 7. A SeriesCategoryUpdateRunnable is
 * then posted to the main thread to refresh that action's row.
 */
package se.elvinix.tvlibrary.core.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.GuidedAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.epg2.ResultCallback;
import app.iptv.model.SeriesCategory;

import se.quanotec.sparkle.R;

public final class SeriesCategoryCallback implements ResultCallback {
    public final SetupActivity.InputSettingsFragment fragment;
    public final FragmentActivity activity;
    /**
     * Ids of the categories to show as checked; contains compares them with getSeriesCategoryId
     * using equals.
     */
    public final List<String> selectedIds;

    public SeriesCategoryCallback(SetupActivity.InputSettingsFragment inputSettingsFragment, FragmentActivity fragmentActivity, ArrayList arrayList) {
        this.fragment = inputSettingsFragment;
        this.activity = fragmentActivity;
        this.selectedIds = arrayList;
    }

    @Override // app.epg2.ResultCallback
    public final void onResult(Object obj) {
        List list = (List) obj;
        FragmentActivity fragmentActivity = this.activity;
        // A null activity, or one that is finishing or destroyed, skips all fragment updates and
        // falls through to the warning log at the end.
        if (fragmentActivity != null && !fragmentActivity.isDestroyed() && !fragmentActivity.isFinishing()) {
            // A null result leaves the lists and the description as they were; the
            // selected-category list is cleared only when a list arrived.
            if (list != null) {
                SetupActivity.InputSettingsFragment inputSettingsFragment = this.fragment;
                ArrayList dialogSeriesCategories = inputSettingsFragment.dialogSeriesCategories;
                ArrayList dialogSeriesCategoryOptions = inputSettingsFragment.mSeriesCategoryOptions;
                dialogSeriesCategories.clear();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    SeriesCategory seriesCategory = (SeriesCategory) it.next();
                    // The map key and the option id are both the index the option is about to take
                    // in the options list, so option id N leads back to the category at key N.
                    // Starting from an empty list, the first category gets 0 and the second gets
                    // 1.
                    inputSettingsFragment.mSeriesCategoriesByIndex.put(dialogSeriesCategoryOptions.size(), seriesCategory);
                    GuidedAction.Builder builder = new GuidedAction.Builder(fragmentActivity);
                    builder.id(dialogSeriesCategoryOptions.size());
                    builder.checkSetId(-1);
                    builder.checked(this.selectedIds.contains(seriesCategory.getSeriesCategoryId()));
                    builder.title(seriesCategory.getName());
                    dialogSeriesCategoryOptions.add(builder.build());
                    if (this.selectedIds.contains(seriesCategory.getSeriesCategoryId())) {
                        dialogSeriesCategories.add(seriesCategory);
                    }
                }
                // With no checked categories, the action's description is left unchanged.
                if (!dialogSeriesCategories.isEmpty()) {
                    ArrayList arrayList = new ArrayList();
                    Iterator it2 = dialogSeriesCategories.iterator();
                    while (it2.hasNext()) {
                        arrayList.add(((SeriesCategory) it2.next()).getName());
                    }
                    GuidedAction action = inputSettingsFragment.findActionById(7L);
                    if (action != null) {
                        if (arrayList.isEmpty()) {
                            action.setDescription(inputSettingsFragment.getString(R.string.setup_input_settings_series_categories_default));
                        } else {
                            // For checked categories named Crime and Documentary, the description
                            // becomes "Crime, Documentary".
                            action.setDescription(TextUtils.join(", ", arrayList));
                        }
                        // The handler is bound to the main looper, so the row refresh runs on the
                        // main thread whatever thread delivered the result.
                        new Handler(Looper.getMainLooper()).post(new SeriesCategoryUpdateRunnable(this, action));
                    }
                }
            }
            // Returning here keeps the warning for the case where the activity is gone.
            return;
        }
        Log.w("se.elvinix.tvlibrary.core.ui.SetupActivity", "Activity was destroyed before async task was finished");
    }
}
