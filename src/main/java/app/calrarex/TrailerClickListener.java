/*
 * Click handler that opens a series trailer. A trailer without a URI scheme is treated as a video
 * id: it first tries the youtube app with fullscreen extras, then the youtube watch page. A
 * trailer with a scheme is opened directly with a VIEW intent. A missing trailer or a missing
 * handler shows an error message.
 */
package app.calrarex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import app.catalog.provider.Series;
import app.settings2.DeviceUtils;
import se.elvinix.tvlibrary.core.ui.vod.SeriesHeaderFragment;
import se.quanotec.sparkle.R;

public final class TrailerClickListener implements View.OnClickListener {
    public final SeriesHeaderFragment fragment;
    public final Series series;

    public TrailerClickListener(SeriesHeaderFragment fragment, Series series) {
        this.fragment = fragment;
        this.series = series;
    }

    @Override
    public final void onClick(View view) {
        String trailer = this.series.trailer;
        androidx.fragment.app.Fragment fragment = this.fragment;
        if (trailer != null) {
            // Uri.parse gives a null scheme for a bare string with no colon. For example, "abc123"
            // has no scheme, while a value starting "http:" has "http".
            if (Uri.parse(trailer).getScheme() == null) {
                try {
                    // Prefixes the id with the youtube app scheme; the extras ask the player to go
                    // fullscreen and finish when playback ends.
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("vnd.youtube://".concat(trailer)));
                    intent.putExtra("force_fullscreen", true);
                    intent.putExtra("force_finishOnEnd", true);
                    fragment.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException exception) {
                    Log.d("se.elvinix.tvlibrary.core.ui.vod.c0", "Unable to send intent to youtube app");
                    // ActivityNotFoundException means no installed app handles the app URI, so it
                    // falls back to the web watch page. If that also fails, it shows the
                    // youtube-specific error.
                    try {
                        fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=".concat(trailer))));
                        return;
                    } catch (ActivityNotFoundException webException) {
                        Log.d("se.elvinix.tvlibrary.core.ui.vod.c0", "Unable to send intent to youtube web");
                        DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.notification_error), fragment.getString(R.string.notification_trailer_error_youtube));
                        return;
                    }
                }
            }
            // Reached only for a trailer that has a scheme, because every branch above returns.
            try {
                fragment.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(trailer)));
                return;
            } catch (ActivityNotFoundException exception) {
                Log.d("se.elvinix.tvlibrary.core.ui.vod.c0", "Unable to send intent to web uri");
                DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.notification_error), fragment.getString(R.string.notification_trailer_error));
                return;
            }
        }
        // Reached only when the series has no trailer.
        DeviceUtils.showMessage(fragment.requireActivity(), fragment.getString(R.string.notification_error), fragment.getString(R.string.notification_trailer_error));
    }
}
