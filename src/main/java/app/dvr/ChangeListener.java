/*
 * Adapts one LiveData Observer to several screens, with type choosing the branch and how target is
 * cast. The branches refresh every visible item of an adapter, tell guide listeners that loading
 * started, refresh a settings clock, or rebuild the movie browser when its source filter flips.
 */
package app.dvr;

import java.util.ArrayList;
import java.util.Iterator;

import app.epg.ProgramGuideManager;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleTimersActivity;
import se.elvinix.tvlibrary.core.ui.view.ItemList;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;
import se.elvinix.tvlibrary.core.ui.vod.SeriesFragment;

public final class ChangeListener implements androidx.lifecycle.Observer {

    // Selects which callback this instance performs.
    public final int type;
    public final Object target;

    public ChangeListener(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public void onChanged(Object dataChange) {
        switch (this.type) {
            case 0: {
                ScheduleTimersActivity.ScheduleTimersFragment fragment = (ScheduleTimersActivity.ScheduleTimersFragment) this.target;
                Integer rowId = (Integer) dataChange;
                // A null or empty row is skipped; otherwise every item from 0 to size is marked
                // changed, so the cards rebind without the items being replaced. The changed value
                // is not read.
                if (fragment.mTimersRow != null && fragment.mTimersRow.size() > 0) {
                    androidx.leanback.widget.ArrayObjectAdapter timersRow = fragment.mTimersRow;
                    timersRow.notifyArrayItemRangeChanged(0, timersRow.size());
                }

                break;
            }
            case 1: {
                ProgramGuideManager manager = (ProgramGuideManager) this.target;
                Long rowId = (Long) dataChange;

                // A null value is ignored; any non-null value tells each guide listener that
                // loading started.
                if (rowId != null) {
                    ArrayList<ProgramGuideManager.GuideListener> listeners = (ArrayList<ProgramGuideManager.GuideListener>) manager.listeners;
                    @SuppressWarnings("unchecked")
                    Iterator<ProgramGuideManager.GuideListener> iter = listeners.iterator();

                    while (iter.hasNext()) {
                        iter.next().onLoadStarted();
                    }
                }

                break;
            }
            case 2: {
                ((TvSettings.SettingsLiveData) this.target).refreshEpgClock();
                break;
            }
            case 3: {
                MovieBrowseFragment browseFragment = (MovieBrowseFragment) this.target;

                // Work happens only when the filter setting changes. Rows and categories are
                // reloaded before the main fragment is updated, and the sources group is then
                // expanded or collapsed to match the new value, if that list exists.
                if (browseFragment.sourceFilterEnabled != (Boolean) dataChange) {
                    browseFragment.sourceFilterEnabled = (Boolean) dataChange;

                    browseFragment.reloadSourceRows();

                    browseFragment.loadCategories();

                    browseFragment.updateMainFragment(false);

                    ItemList list = browseFragment.sourcesList;
                    if (list != null) {
                        browseFragment.setGroupExpanded(list, (Boolean) dataChange);
                    }
                }

                break;
            }
            // Type 4 and any other value land here; like type 0, it rebinds every item of a
            // non-empty grid adapter.
            default: {
                SeriesFragment.SeriesBrowseFragment contentFragment = (SeriesFragment.SeriesBrowseFragment) this.target;
                Integer rowId = (Integer) dataChange;
                SeriesFragment.VodLoadTask loadTask = contentFragment.gridAdapter;

                if (loadTask != null && loadTask.size() > 0) {
                    loadTask.notifyItemRangeChanged(0, loadTask.size());
                }

                break;
            }
        }
    }
}
