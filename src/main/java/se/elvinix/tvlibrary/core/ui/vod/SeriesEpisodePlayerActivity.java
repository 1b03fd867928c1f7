/*
 * Plays series episodes and can start the next one on its own. EpisodePlayerFragment wraps the
 * player in EpisodePlayerNavigator when the adapter is created. It schedules a NextEpisodeTask
 * when the player reports state 2 and cancels it on any other state. getEpisodeAtOffset finds
 * neighbours in the sorted episode list, and playEpisode switches playback and the activity result
 * to a chosen episode. NextEpisodeFragment counts down for ten seconds on a button, then runs its
 * listener. While that fragment is shown, the player swallows every key except back.
 */
package se.elvinix.tvlibrary.core.ui.vod;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.settings.TvSettings;
import app.contenturi.SeriesEpisodeContract;
import app.playback.LivePlayer;
import app.playback.PlaybackController;
import app.playback.PlaybackTicker;
import app.ui.PlaybackFragment;
import app.catalog.provider.Episode;
import app.catalog.provider.TvRepository;
import se.elvinix.tvlibrary.core.ui.PlayerActivity;
import se.quanotec.sparkle.R;
import app.epg.NextEpisodeTask;

public class SeriesEpisodePlayerActivity extends PlayerActivity {

    @Override
    public final PlaybackFragment createPlayerFragment() {
        return new EpisodePlayerFragment();
    }

    public static class EpisodePlayerFragment extends PlaybackFragment {
        /**
         * Every callback posted here is cleared in onDestroy and on any player state other than 2.
         */
        public final Handler handler = new Handler();

        public EpisodePlayerNavigator playbackController;
        public PlaybackController playerControls;
        /**
         * While this is true, scheduleNextEpisode posts nothing. playEpisode resets it to false.
         */
        public boolean episodeChanging;

        public static final int DEFAULT_CODE = 0;
        /**
         * The next-episode task is timed to fire this long before the end of the current episode.
         */
        public static final long AUTOSTART_DELAY_MS = TimeUnit.SECONDS.toMillis(40);

        // Switches playback to the given episode and reports it as the activity result.
        public static void playEpisode(EpisodePlayerFragment fragment, Episode episode) {
            Long episodeId = episode.id;
            fragment.episodeChanging = false;
            Activity activity = fragment.getActivity();
            if (activity != null) {
                // The result intent is updated first, so leaving the player reports the episode
                // that is now playing.
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("SERIES_EPISODE_ID", episodeId));
            }
            Uri uri = ContentUris.withAppendedId(SeriesEpisodeContract.seriesEpisodeUri, episodeId);
            // The new URI is written into the fragment arguments, which must already exist.
            fragment.getArguments().putString("playback_uri", uri.toString());
            // saveWatchProgress runs before startPlayback and unsubscribeTrackUpdates runs after
            // it. Both are skipped until createPlayerAdapter has stored the controls.
            if (fragment.playerControls != null) {
                fragment.playerControls.saveWatchProgress();
            }
            fragment.startPlayback(uri);
            if (fragment.playerControls != null) {
                fragment.playerControls.unsubscribeTrackUpdates();
            }
        }

        public final void scheduleNextEpisode() {
            // The autostart preference defaults to true when it has never been set.
            if (getActivity() == null || !new TvSettings(getActivity()).preferences.getBoolean("vod_series_autostart_next_episode", true)) {
                return;
            }

            if (playbackController != null && playbackController.getDuration() >= 0 && !episodeChanging) {
                NextEpisodeTask nextEpisodeTask = new NextEpisodeTask(this);
                // Example: a duration of 1,800,000 ms and a position of 1,700,000 ms give 100,000
                // − 40,000 = 60,000 ms of delay. Inside the last 40 s the delay is clamped to 0,
                // so the task runs at once.
                long nextEpisodeMs = Math.max(0, playbackController.getDuration() - playbackController.getCurrentPosition() - AUTOSTART_DELAY_MS);

                handler.postDelayed(nextEpisodeTask, nextEpisodeMs);
            }
        }

        /**
         * An offset of −1 gives the previous episode and +1 the next. The method returns null
         * without an activity or URI, when the current episode can't be loaded, or when the target
         * index falls outside the list.
         */
        public final Episode getEpisodeAtOffset(int offset) {
            FragmentActivity activity = getActivity();
            Uri currentUri = this.currentUri;
            if (activity != null && currentUri != null) {
                TvRepository database = new TvRepository(activity);
                Episode currentEpisode = database.getEpisode(currentUri);
                if (currentEpisode != null) {
                    ArrayList<Episode> episodes = database.loadEpisodesForSeries(true, currentEpisode.seriesId);
                    // Uses the same comparator as the episode list screen, so "next" here matches
                    // the order shown there.
                    Collections.sort(episodes, SeriesEpisodesActivity.SeriesEpisodesFragment.EPISODE_COMPARATOR);
                    int currentPosition = 0;
                    while (currentPosition < episodes.size() && !episodes.get(currentPosition).id.equals(currentEpisode.id)) {
                        currentPosition++;
                    }
                    if (currentPosition + offset >= 0 && currentPosition + offset < episodes.size()) {
                        return episodes.get(currentPosition + offset);
                    }
                }
            }

            return null;
        }

        @Override
        public final void maybeShowNextEpisode() {
            // The base prompt is suppressed while the countdown fragment is on screen.
            if (getParentFragmentManager().findFragmentByTag("next_episode_fragment_tag") == null) {
                super.maybeShowNextEpisode();
            }
        }

        @Override
        public final PlaybackTicker createPlayerAdapter(LivePlayer player) {
            playerControls = player;
            playbackController = new EpisodePlayerNavigator(this, player);
            return playbackController;
        }

        @Override
        public final void onDestroy() {
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }

        @Override
        public final boolean onKey(View v, int keyCode, KeyEvent event) {
            // While the countdown fragment is present, every key except back is consumed, and back
            // still goes to the base handling.
            if (keyCode != KeyEvent.KEYCODE_BACK && getParentFragmentManager().findFragmentByTag("next_episode_fragment_tag") != null) {
                return true;
            }

            return super.onKey(v, keyCode, event);
        }

        @Override
        public final void onPlayerStateChanged(int state) {
            super.onPlayerStateChanged(state);

            // Only state 2 schedules the task. Any other state removes every pending callback on
            // this handler, including an earlier scheduled task.
            if (state == 2) {
                scheduleNextEpisode();
            } else {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    public static class NextEpisodeFragment extends Fragment {
        /**
         * Bound to the main looper so the countdown ticks can update the button.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());

        public static final int DEFAULT_CODE = 0;
        public static final long NEXT_EPISODE_DELAY_MS = TimeUnit.SECONDS.toMillis(10);

        /**
         * Runs when the countdown reaches zero or the button is clicked. If null, the countdown
         * ends with no action.
         */
        public SafeCommitAction nextEpisodeListener;

        /**
         * Recomputes the remaining time from the original start on every tick, so the 500 ms
         * reposts don't add up drift. For example, 3,200 ms after the start, 10,000 − 3,200 =
         * 6,800 ms remain, shown as 6. At 0 the button is hidden and the listener runs once. No
         * more ticks are posted once the activity is finishing.
         */
        public final void updateCountdown(long startTimeMillis, long currentTimeMillis) {
            View fragmentView = getActivity().findViewById(R.id.next_episode);
            long remainingTime = NEXT_EPISODE_DELAY_MS - (currentTimeMillis - startTimeMillis);
            long remainingTimeSeconds = Math.max(remainingTime / 1000, 0);
            if (fragmentView != null) {
                Button fragmentButton = (Button) fragmentView;
                fragmentButton.setText(String.format(Locale.getDefault(), "%s (%d)", getString(R.string.series_next_episode), remainingTimeSeconds));
                // The click listener is installed again on each tick; a click hides the button
                // before it runs the listener.
                fragmentButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setVisibility(View.GONE);
                        if (nextEpisodeListener != null) {
                            nextEpisodeListener.execute();
                        }
                    }
                });
                fragmentButton.setVisibility(View.VISIBLE);
                fragmentButton.requestFocus();
            }
            if (!getActivity().isFinishing()) {
                if (remainingTimeSeconds > 0) {
                    handler.postDelayed(() -> updateCountdown(startTimeMillis, System.currentTimeMillis()), 500);
                } else {
                    if (fragmentView != null) {
                        Button fragmentButton = (Button) fragmentView;
                        fragmentButton.setVisibility(View.GONE);
                    }
                    if (nextEpisodeListener != null) {
                        nextEpisodeListener.execute();
                    }
                }

            }
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The first tick runs before onCreateView, so the button may not be found yet; later
            // ticks find it through the activity.
            updateCountdown(System.currentTimeMillis(), System.currentTimeMillis());
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.series_next_episode, container, false);
            // The button starts hidden, and the first tick that finds it makes it visible and
            // focused.
            view.findViewById(R.id.next_episode).setVisibility(View.GONE);
            return view;
        }

        @Override
        public final void onDestroy() {
            // Pending ticks are dropped so the listener can't run after the fragment is destroyed.
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();
        }
    }
}
