/*
 * Routes a PIN-accepted callback and LiveData changes to one target object, with type choosing
 * which branch of onChanged runs and how target and the changed value are cast. A type that does
 * not match the target fails with ClassCastException at the first cast. onPinAccepted ignores type
 * and always treats target as a Fragment.
 */
package app.dvr;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.epg.ProgramGuideFragment2;
import app.epg.ProgramGuideManager;
import app.settings.TvSettings;
import app.ui.PinDialogFragment;

import se.elvinix.tvlibrary.core.ui.DvrSettingsActivity;
import se.elvinix.tvlibrary.core.ui.dvr.ScheduleRecordingActivity;
import se.elvinix.tvlibrary.core.ui.vod.MovieDetailsActivity;
import se.quanotec.sparkle.epg.EpgChannelAdapter;
import se.quanotec.sparkle.epg.EpgController;

public final class CallbackDispatcher
        implements PinDialogFragment.PinResultListener, androidx.lifecycle.Observer {

    // Selects which callback this instance performs.
    public final int type;
    public final Object target;

    public CallbackDispatcher(int i, Object obj) {
        this.type = i;
        this.target = obj;
    }

    @Override
    public void onPinAccepted() {
        // Whatever the type, target must be a Fragment here; the settings screen is opened from
        // its activity only once the PIN has been accepted.
        androidx.fragment.app.Fragment fragment = (androidx.fragment.app.Fragment) this.target;
        Intent i = new Intent(fragment.requireActivity(), DvrSettingsActivity.class);
        fragment.startActivity(i);
    }

    @Override
    public void onChanged(Object dataChange) {
        switch (this.type) {
            // Type 0 and any type other than 1, 2 or 3 land here. The event is applied only when
            // it refers to the movie already shown, matched by rowId, so updates for other movies
            // are ignored, and a null event is skipped.
            default: {
                MovieDetailsActivity activity = (MovieDetailsActivity) this.target;
                MovieDetailsActivity.MovieDetailsHolder.MovieSelectionEvent e = (MovieDetailsActivity.MovieDetailsHolder.MovieSelectionEvent) dataChange;
                int i = MovieDetailsActivity.DEFAULT_FLAGS3;

                if (e != null && e.movie.rowId.equals(activity.movie.rowId)) {
                    activity.movie = e.movie;
                    activity.propagateMovie();
                }
                break;
            }
            case 1: {
                ProgramGuideFragment2 fragment = (ProgramGuideFragment2) this.target;
                Boolean b = (Boolean) dataChange;

                if (fragment.guide != null) {
                    EpgController guide = fragment.guide;
                    Boolean bool = b;
                    boolean fullscreen = bool.booleanValue();

                    RecyclerView channelGrid = guide.epg;

                    // The preview is toggled only when the flag actually changes, and a null flag
                    // counts as a change, so the first value always applies. The changed value
                    // must be non-null, since it is unboxed above.
                    if (guide.focusFlag == null || guide.focusFlag.booleanValue() != fullscreen) {
                        guide.focusFlag = bool;

                        if (channelGrid.getAdapter() instanceof EpgChannelAdapter) {
                            ((EpgChannelAdapter) channelGrid.getAdapter()).onLoadStarted();
                        }

                        guide.setPreviewVisible(fullscreen);
                    }
                }
                break;
            }
            case 2: {
                ProgramGuideManager manager = (ProgramGuideManager) this.target;
                Integer rowId = (Integer) dataChange;
                java.util.ArrayList<ProgramGuideManager.GuideListener> listeners = (java.util.ArrayList<ProgramGuideManager.GuideListener>) manager.listeners;
                @SuppressWarnings("unchecked")
                java.util.Iterator<ProgramGuideManager.GuideListener> iter = listeners.iterator();

                // Each registered guide listener is told that loading finished; the changed value
                // itself is not read.
                while (iter.hasNext()) {
                    iter.next().onLoadFinished();
                }
                break;
            }
            case 3: {
                ((TvSettings.SettingsLiveData) this.target).refreshGenresClock();
                break;
            }
        }
    }
}
