/*
 * Adds the overlay view to the window manager on the handler's thread, then schedules
 * ToastRemoveRunnable after ToastHelper.DURATION_MS. The fields are kept public so that the
 * removal runnable can read back the same window manager and view.
 */
package app.settings2;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

public final class ToastWindowRunnable implements Runnable {
	public final WindowManager windowManager;
	public final View view;
	public final WindowManager.LayoutParams params;
	public final Handler handler;

	public ToastWindowRunnable(WindowManager windowManager, View view, WindowManager.LayoutParams params, Handler handler) {
		this.windowManager = windowManager;
		this.view = view;
		this.params = params;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			windowManager.addView(view, params);

			handler.postDelayed(new ToastRemoveRunnable(this), ToastHelper.DURATION_MS);
		} catch (WindowManager.BadTokenException e) {
			Log.e("kh.r", "Unable to display toast due to missing permissions", e);
		} catch (Exception e) {
			Log.e("kh.r", "Unable to display toast", e);
		}
	}
}
