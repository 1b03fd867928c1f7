package app.playback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import se.quanotec.sparkle.R;

/**
 * Picks the audio offset ("offset_key" argument, milliseconds) in 50 ms steps. Each pick is
 * reported through onOffsetChanged, and OK reports onOffsetApplied.
 */
public class OffsetDialogFragment extends DialogFragment {
    public static final long STEP_MS = 50L;
    public static final long MAX_MS = 2000L;
    /**
     * Track type the offset applies to (1: audio).
     */
    public static final int TRACK_TYPE = 1;
    public OffsetListener listener;
    public long offsetMs;

    /**
     * An offset as shown to the user, e.g. "+150 ms" or "0 ms".
     */
    public static String formatOffset(Context context, long offsetMs) {
        return offsetMs == 0 ? "0 ms" : String.format(Locale.getDefault(), "%+d ms", offsetMs);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        offsetMs = args != null ? args.getLong("offset_key", 0L) : 0L;
        int count = (int) (2 * MAX_MS / STEP_MS) + 1;
        String[] items = new String[count];
        int checked = -1;
        for (int i = 0; i < count; i++) {
            long value = -MAX_MS + i * STEP_MS;
            items[i] = formatOffset(requireContext(), value);
            if (value == offsetMs)
                checked = i;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.player_audio_offset)
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    offsetMs = -MAX_MS + which * STEP_MS;
                    if (listener != null)
                        listener.onOffsetChanged(TRACK_TYPE, offsetMs);
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null)
                        listener.onOffsetApplied(TRACK_TYPE, offsetMs);
                })
                .create();
    }

    public interface OffsetListener {
        void onOffsetApplied(int trackType, long offsetMs);

        void onOffsetChanged(int trackType, long offsetMs);
    }
}
