/*
 * Shows the details of one recording timer and lets the user delete it, or delete its whole series
 * when the timer repeats. The activity reads TIMER_ID and sync_internal from its intent and adds a
 * background fragment and a TimerDetailsFragment that share one argument bundle. It loads the
 * timer through a TvRepository. It finishes when the id is missing or zero, when no timer is
 * found, or when the shown timer is later removed or turns inactive. Deleting goes through a
 * purchase check, then a BackStackTag fragment, then an asynchronous deleteRecording call whose
 * result goes to TimerActivityResultCallback.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import android.content.ContentUris;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import app.contenturi.TimerContract;
import app.settings2.DeviceUtils;
import app.dvr.LayoutReadyListener;
import app.dvr.PayloadRow;
import app.catalog.provider.RecordingTimer;
import app.catalog.provider.TvRepository;
import app.settings.KeyNavigationActivity;
import app.settings.TvSettings;
import app.sourcefactory.ChannelKind;
import app.ui.BackStackTag;
import app.ui.FragmentTransactionAction;

import java.util.List;

import se.elvinix.utils.LibUtils;
import se.quanotec.sparkle.R;

public class TimerActivity extends KeyNavigationActivity implements TvRepository.TimerListener
{
    /**
     * Used for sync_internal when the intent or the arguments lack that extra.
     */
    public static final int DEFAULT_SYNC_FLAG = 0;

    /**
     * Header fragment whose presenter binds one RecordingTimer, carried as a PayloadRow payload,
     * and wires the delete buttons.
     */
    public static class TimerDetailsFragment extends DvrActivity.HeaderFragment
    {
        public static final int DEFAULT_VALUE = 0;

        /**
         * Read from the arguments in onCreate and used for the purchase check before any deletion.
         */
        public int syncInternal;

        @Override
        public final void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            syncInternal = requireArguments().getInt("sync_internal", DEFAULT_SYNC_FLAG);

            // The fragment checks the id itself, so it closes the host activity when its own
            // arguments carry no TIMER_ID.
            if (requireArguments().getLong("TIMER_ID", 0L) == 0)
                requireActivity().finish();
        }

        @Override
        public final DvrDetailsPresenter createPresenter(int displayMode)
        {
            // Binds the base RecordingPresenter first, then adds the timer's action buttons on
            // top.
            return new DvrActivity.RecordingPresenter(displayMode)
            {
                @Override
                public final void onBindViewHolder(androidx.leanback.widget.Presenter.ViewHolder vh, Object item, List<Object> payloads)
                {
                    super.onBindViewHolder(vh, item, payloads);

                    // Once the fragment is detached, getString would throw, so binding stops
                    // before the buttons are touched.
                    if (TimerDetailsFragment.this.getActivity() == null)
                        return;

                    DvrDetailsPresenter.DvrDetailsViewHolder recordingViewHolder = (DvrDetailsPresenter.DvrDetailsViewHolder)vh;
                    // The item must be a PayloadRow holding a RecordingTimer. The timer is
                    // captured as final, so each click deletes the timer that was bound at that
                    // moment.
                    final RecordingTimer timer = (RecordingTimer)((PayloadRow)item).payload;
                    Button action1Button = recordingViewHolder.action1Button;
                    Button action2Button = recordingViewHolder.action2Button;

                    action1Button.setText(TimerDetailsFragment.this.getString(R.string.timer_details_delete));
                    action1Button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Passes false as the series flag; the series button below passes
                            // true.
                            confirmAndDeleteTimer(TimerDetailsFragment.this, timer, false);
                        }
                    });
                    action1Button.setVisibility(View.VISIBLE);

                    // Only isRepeat exactly 1 gets the second button. For example, isRepeat 0 or 2
                    // shows the single delete button alone.
                    if (timer.isRepeat != 1)
                    {
                        // No more action buttons
                        return;
                    }

                    action2Button.setText(TimerDetailsFragment.this.getString(R.string.timer_details_delete_series));
                    action2Button.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            confirmAndDeleteTimer(TimerDetailsFragment.this, timer, true);
                        }
                    });
                    action2Button.setVisibility(View.VISIBLE);
                }
            };
        }

        /**
         * Checks purchase, then adds a BackStackTag fragment over android.R.id.content and starts
         * the asynchronous delete. The marker, its fragment manager, the host activity, the timer
         * and the series flag all go to TimerActivityResultCallback. The recorder is built for
         * each call from the timer's sourceId.
         */
        public static void confirmAndDeleteTimer(final TimerDetailsFragment fragment, final RecordingTimer timer, final boolean confirmSeries)
        {
            final FragmentActivity activity = fragment.requireActivity();
            int syncInternal = fragment.syncInternal;
            boolean isValid = DeviceUtils.checkPurchase(activity, syncInternal, LibUtils.getInstance().getNativeValueA(), fragment.getString(R.string.notification_purchase_timers));
            // A failed check stops here, before any marker fragment is added.
            if (!isValid)
                return;

            final FragmentActivity hostActivity = fragment.requireActivity();
            final FragmentManager fragmentManager = fragment.getParentFragmentManager();
            final BackStackTag backStackFragment = new BackStackTag();
            // The marker is committed before the delete call starts.
            FragmentTransactionAction.addFragment(fragmentManager, android.R.id.content, backStackFragment, null, 1).commit();

            // sourceId is boxed, so it must be non-null for intValue to work.
            ChannelKind.createRecord(fragment.requireActivity(), new TvSettings(fragment.requireActivity()), null, timer.sourceId.intValue())
                    .deleteRecording(timer.timerId, timer.scheduleId, confirmSeries, new TimerActivityResultCallback(fragment, hostActivity, fragmentManager, backStackFragment, timer, confirmSeries));
        }
    }

    /**
     * Created in onCreate only after the id check, and set back to null in onDestroy.
     */
    public TvRepository dataManager;
    /**
     * The timer this screen shows; removal and update events are matched against its id.
     */
    public RecordingTimer timer;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int syncInternal = getIntent().getIntExtra("sync_internal", DEFAULT_SYNC_FLAG);
        long timerId = getIntent().getLongExtra("TIMER_ID", 0L);
        // getLongExtra returns the 0L default when TIMER_ID is absent, so zero counts as no id.
        if (timerId == 0L)
        {
            finish();
            return;
        }

        setContentView(R.layout.dvr_item);

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them, and adding them again would duplicate them.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            // Both fragments receive this same bundle.
            arguments.putInt("type", 1);
            arguments.putInt("sync_internal", syncInternal);
            arguments.putLong("TIMER_ID", timerId);

            DvrActivity.BackgroundFragment backgroundFragment = new DvrActivity.BackgroundFragment();
            backgroundFragment.setArguments(arguments);

            FragmentManager fragmentManager = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Both fragments share one container and are committed in two transactions, background
            // first.
            fragmentTransaction.add(R.id.dvr_item_details, backgroundFragment, "background_fragment");
            fragmentTransaction.commit();

            TimerDetailsFragment detailsFragment = new TimerDetailsFragment();
            detailsFragment.setArguments(arguments);

            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.dvr_item_details, detailsFragment, "details_fragment");
            fragmentTransaction.commit();
        }

        dataManager = new TvRepository(this);
        // Only the first entry is used; an empty list leaves timer null and the activity finishes.
        List<RecordingTimer> timers = dataManager.loadTimers(true, ContentUris.withAppendedId(TimerContract.timerUri, timerId));
        timer = timers.size() > 0 ? timers.get(0) : null;
        if (timer == null)
        {
            finish();
            return;
        }

        View contentView = findViewById(R.id.dvr_item_details);
        // The layout listener is attached only once a timer has been found.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutReadyListener(this, contentView));
    }

    @Override
    public final void onDestroy()
    {
        // dataManager is still null when onCreate left early on a zero id, so the cleanup is
        // skipped then.
        if (dataManager != null)
        {
            // The listener is removed and the observers stopped before the reference is dropped.
            dataManager.removeTimerListener(this);
            dataManager.unregisterObservers();
            dataManager = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onTimersAdded(RecordingTimer... timers)
    {
    }

    @Override
    public final void onTimersUpdated(RecordingTimer... timers)
    {
        // An update that leaves isActive at any value other than 1 counts as a removal. For
        // example, the shown series timer switched to isActive 0 closes the screen.
        for (RecordingTimer timer : timers)
        {
            if (timer.isActive != 1)
                onTimersRemoved(timer);
        }
    }

    @Override
    public final void onTimersRemoved(RecordingTimer... timers)
    {
        for (RecordingTimer timer : timers)
        {
            // Needs this.timer and its id to be non-null. The first match finishes the activity
            // and ends the loop.
            if (timer.id.equals(this.timer.id))
            {
                finish();
                return;
            }
        }
    }
}
