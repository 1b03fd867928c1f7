/*
 * Shows a short notice built from the notification layout, with main text, optional details and
 * the image hidden, placed at the top-right corner. On API 30 and later, while DeviceUtils.ready
 * is false, the view is added as an overlay window by ToastWindowRunnable, which schedules
 * ToastRemoveRunnable to take it down after DURATION_MS. Otherwise a custom-view Toast is shown
 * from a main-looper runnable. The last Toast is kept in currentToast so that a later call can
 * cancel it.
 */
package app.settings2;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.settings.TvSettings;
import se.quanotec.sparkle.R;

public final class ToastHelper {
	/**
	 * 3,000 ms, the time an overlay notice stays up before it is removed.
	 */
	public static final long DURATION_MS = TimeUnit.SECONDS.toMillis(3);

	/**
	 * Written only in the main-looper runnable below; null until the first Toast is shown and
	 * again after a cancel.
	 */
	public static WeakReference<Toast> currentToast = null;

	public static void show(final Context context, final String text, final String details, final boolean longDuration, final boolean cancelPrevious) {
		// Reposts the entire call to the main looper and returns, so the rest of the method runs
		// once, on the main thread.
		if (Build.VERSION.SDK_INT >= 30 && DeviceUtils.ready && Looper.myLooper() != Looper.getMainLooper()) {
			new Handler(Looper.getMainLooper()).post(() -> show(context, text, details, longDuration, cancelPrevious));

			return;
		}

		TvSettings.applyTheme(context);

		final Handler handler = new Handler(Looper.getMainLooper());
		// Inflated with no parent; the view then belongs to either the overlay window or the
		// Toast, never both.
		final View view = LayoutInflater.from(context).inflate(R.layout.notification, null);

		((ImageView) view.findViewById(R.id.notification_image)).setVisibility(View.GONE);

		final TextView textView = (TextView) view.findViewById(R.id.notification_text);

		textView.setText(text);

		final TextView detailsView = (TextView) view.findViewById(R.id.notification_details);

		// Null or empty details hide the second line, leaving only the main text.
		if (details == null || details.isEmpty()) {
			detailsView.setText(null);
			detailsView.setVisibility(View.GONE);
		} else {
			detailsView.setText(details);
		}

		DeviceUtils.applyUserTextScale(context, Arrays.asList(textView, detailsView));

		// Without the draw-over-apps permission this path returns with nothing shown; longDuration
		// and cancelPrevious have no effect here.
		if (Build.VERSION.SDK_INT >= 30 && !DeviceUtils.ready) {
			if (!Settings.canDrawOverlays(context)) {
				return;
			}

			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			// Not focusable and not touchable, so key and touch input pass through to the windows
			// below the notice.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					PixelFormat.TRANSLUCENT);

			params.windowAnimations = android.R.style.Animation_Toast;
			// With RIGHT gravity, x is measured from the right edge, so the notice sits 50 px in
			// from the right and 30 px down.
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.x = 50;
			params.y = 30;

			handler.post(new ToastWindowRunnable(windowManager, view, params, handler));

			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Only cancels a Toast that has not yet been garbage collected; a cleared
				// reference is skipped.
				if (cancelPrevious && currentToast != null && currentToast.get() != null) {
					currentToast.get().cancel();
					currentToast.clear();

					currentToast = null;
				}

				Toast toast = new Toast(context);

				toast.setGravity(Gravity.TOP | Gravity.RIGHT, 50, 30);
				toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				toast.setView(view);
				toast.show();

				// Remembered so that the next call with cancelPrevious can dismiss this Toast.
				currentToast = new WeakReference<Toast>(toast);
			}
		});
	}
}
