package app.media;

import android.view.View;

import se.elvinix.tvlibrary.core.ui.vod.MovieCategoryRemoveFromAllListener;

/**
 * The focus request (kind 2) and the category editor finish (kind 3) of the merged
 * app.media.ActionRunnable (whose other kinds are library code or nothing creates them any more).
 * Target is cast to the type that kind expects.
 */
public final class UiActionRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public UiActionRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2:
                ((View) target).requestFocus();
                return;
            case 3:
                ((MovieCategoryRemoveFromAllListener) target).editor.getActivity().finish();
                return;
        }
    }
}
