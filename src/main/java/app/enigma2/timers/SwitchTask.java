package app.enigma2.timers;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.playback.TrackSelectionFragment;

import audio.AudioHolder;

import se.elvinix.tvlibrary.core.data.TaskReceiver;
import se.elvinix.tvlibrary.core.ui.PathSelectorActivity;

import signal.AudioInitCallback;

/**
 * Runnable whose action is selected by the "type" field:
 * - type 0:
 *   - target  : ResultCallback that receives a Programme
 *   - argument: String passed to the Programme
 * - type 1:
 *   - target  : Context used to obtain the AudioManager
 *   - argument: AudioInitCallback signalled once the AudioManager is set
 * - type 2:
 *   - target  : WeakReference<Context> holding the current UI context
 *   - argument: Context used to build the Intent for PathSelectorActivity
 * - any other value:
 *   - target  : TrackSelectionFragment to update
 *   - argument: List handed to the fragment
 */
public final class SwitchTask implements Runnable {

	private final int type;
	private final Object target;
	private final Object argument;

	/**
	 * Argument order is target, type, argument. The casts in run() throw ClassCastException when
	 * target or argument do not match the type, as listed above.
	 */
	public SwitchTask(Object target, int type, Object argument) {
		this.type = type;
		this.target = target;
		this.argument = argument;
	}

	@Override
	public void run() {
		switch (type) {
			// A null callback makes this case do nothing. The Programme gets null as its first
			// argument and the argument string as its second.
			case 0: {
				// Deliver a Programme built from the argument string
				final ResultCallback<Programme> callback = (ResultCallback<Programme>) target;
				final String query = (String) argument;
				if (callback != null) {
					Programme program = new Programme(null, query);
					callback.onResult(program);
				}
				break;
			}

			case 1: {
				// Initialize the shared AudioManager and signal completion
				final Context context = (Context) target;
				final AudioInitCallback callback = (AudioInitCallback) argument;
				// This writes a shared static field, so the callback is signalled only after the
				// AudioManager is stored. The context must be non-null here.
				AudioHolder.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				callback.onReady();
				break;
			}

			case 2: {
				// Start PathSelectorActivity if the weakly referenced context is still alive
				final WeakReference<Context> activityRef = (WeakReference<Context>) target;
				final Context looperContext = (Context) argument;
				final HashMap locks =
						TaskReceiver.wakeLocks;
				// The referenced context may already have been collected; then nothing is started.
				final Context activityContext = activityRef.get();
				if (activityContext != null) {
					// NEW_TASK together with CLEAR_TASK replaces the existing task stack, so the
					// previous screens are gone behind PathSelectorActivity.
					final Intent nextActivity =
							new Intent(looperContext, PathSelectorActivity.class)
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
									.putExtra("show_network_defaults", true);
					activityContext.startActivity(nextActivity);
				}
				break;
			}

			default: {
				// Update TrackSelectionFragment with the new list and refresh it when its adapter is set
				final TrackSelectionFragment fragment =
						(TrackSelectionFragment) target;
				final List tracks =
						(List) argument;
				// The tracks are set first. restoreSelection runs only after that, and only once
				// the fragment's adapter exists.
				fragment.updateTracks(tracks);
				if (fragment.adapter != null)
					fragment.restoreSelection();
				break;
			}
		}
	}
}
