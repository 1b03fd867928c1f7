/*
 * When run, passes one program to the details fragment's updateProgram, so the update can be
 * queued as a Runnable and applied later.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import app.catalog.provider.ContentItem;

public final class ProgramScheduleDelayedRunnable implements Runnable {
    public final ProgramActivity.ProgramDetailsFragment activity;
    public final ContentItem program;

    public ProgramScheduleDelayedRunnable(ProgramActivity.ProgramDetailsFragment activity, ContentItem program) {
        this.activity = activity;
        this.program = program;
    }

    @Override
    public final void run() {
        activity.updateProgram(program);
    }
}
