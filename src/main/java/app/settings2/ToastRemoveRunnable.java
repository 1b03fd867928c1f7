package app.settings2;

/**
 * Removes its owner's overlay view from the window manager, ignoring any failure such as the view
 * already being gone.
 */
public final class ToastRemoveRunnable implements Runnable {
	public final ToastWindowRunnable owner;

	public ToastRemoveRunnable(ToastWindowRunnable owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			owner.windowManager.removeView(owner.view);
		} catch (Exception e) {
			// Ignored
		}
	}
}
