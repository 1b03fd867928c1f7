/*
 * Binds a program's details row: after the base presenter binds, it picks the actions to show by
 * comparing the program's times with now. For a program not yet ended it shows a watch button and
 * progress bar when already running, then starts ProgramCheckers whose callbacks set up recording
 * and series-timer buttons where the category allows and the channel does not prohibit. For an
 * ended program marked watchNext it shows a watch button wired to RemoveTimerClickListener. Every
 * listener it creates reaches the details fragment through this presenter.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.Presenter;

import app.dvr.PayloadRow;
import app.dvr.ProgramButtonCallback;
import app.epg2.EpgSource;
import app.catalog.provider.Channel;
import app.catalog.provider.ContentItem;
import app.settings.TvSettings;
import app.settings2.DeviceUtils;
import app.settings2.SettingsStore;
import app.sourcefactory.ChannelKind;
import app.wiring.SeriesTimerCheckCallback;

import java.util.List;

import se.quanotec.sparkle.R;

/**
 * Presenter binding the watch and recording actions of a program's details row.
 */
public final class ProgramDetailsPresenter extends DvrActivity.RecordingPresenter {
    /**
     * Fragment whose activity, strings, timerRule and static actions the bound listeners use.
     */
    public final ProgramActivity.ProgramDetailsFragment detailsFragment;

    public ProgramDetailsPresenter(ProgramActivity.ProgramDetailsFragment detailsFragment, int actionId) {
        super(actionId);

        this.detailsFragment = detailsFragment;
    }

    @Override
    public final void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item, List<Object> payloads) {
        super.onBindViewHolder(viewHolder, item, payloads);

        // A detached fragment has no activity and the requireActivity calls below would throw, so
        // binding stops after the base class.
        if (detailsFragment.getActivity() == null) {
            return;
        }

        DvrDetailsPresenter.DvrDetailsViewHolder dvrDetailsViewHolder = (DvrDetailsPresenter.DvrDetailsViewHolder) viewHolder;
        PayloadRow row = (PayloadRow) item;

        ContentItem program = (ContentItem) row.payload;
        SettingsStore settingsStore = new TvSettings(detailsFragment.requireActivity());

        long now = System.currentTimeMillis();
        // sortKey serves as the start time and durationMillis as the end time; all three Longs are
        // unboxed below, so none may be null.
        Long startTime = program.sortKey;
        Long endTime = program.durationMillis;
        Long categoryId = program.categoryId;

        if (endTime > now) {
            if ((startTime <= now)) {
                Button playButton = dvrDetailsViewHolder.action1Button;
                ProgressBar progressBar = dvrDetailsViewHolder.progressView;

                playButton.setText(detailsFragment.getString(R.string.program_details_watch));
                playButton.setOnClickListener(new PlayClickListener(this, program));
                playButton.setVisibility(View.VISIBLE);

                // Max is the span from start to end and progress the elapsed part: start
                // 1,000,000, end 4,600,000 and now 2,800,000 give max 3,600,000 and progress
                // 1,800,000, half full. Both are cast to int, so spans must stay below
                // Integer.MAX_VALUE milliseconds.
                progressBar.setMax((int) (program.durationMillis - startTime));
                progressBar.setProgress((int) (now - startTime));
                progressBar.setVisibility(View.VISIBLE);
            }

            // One source for the category is shared by both checkers; the two settings are checked
            // independently, so both may start.
            EpgSource record = ChannelKind.createRecord(detailsFragment.requireActivity(), new TvSettings(detailsFragment.requireActivity()), null, categoryId.intValue());

            if (settingsStore.isRecordingEnabled(categoryId.intValue())) {
                Channel timerRule = detailsFragment.timerRule;
                // A missing channel record counts as not prohibited.
                if (timerRule == null || !timerRule.isRecordingProhibited()) {
                    FragmentActivity activity = detailsFragment.requireActivity();
                    new DeviceUtils.ProgramChecker(activity, record, new ProgramButtonCallback(this, activity, dvrDetailsViewHolder, program)).start();
                }
            }

            if (settingsStore.isRepeatedRecording(categoryId.intValue())) {
                Channel timerRule = detailsFragment.timerRule;
                if (timerRule == null || !timerRule.isRecordingProhibited()) {
                    FragmentActivity activity = detailsFragment.requireActivity();
                    new DeviceUtils.ProgramChecker(activity, record, new SeriesTimerCheckCallback(this, activity, dvrDetailsViewHolder, program)).start();
                }
            }
        } else {
            // Boolean.TRUE.equals treats a null watchNext as false, so no button is shown.
            if (Boolean.TRUE.equals(program.watchNext)) {
                Button watchNextButton = dvrDetailsViewHolder.action1Button;

                watchNextButton.setText(detailsFragment.getString(R.string.program_details_watch));
                watchNextButton.setOnClickListener(new RemoveTimerClickListener(this, program));

                watchNextButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
