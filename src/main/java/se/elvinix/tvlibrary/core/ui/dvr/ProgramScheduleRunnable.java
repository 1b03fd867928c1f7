/*
 * When run, passes one program to the details fragment's updateProgram; it behaves the same as
 * ProgramScheduleDelayedRunnable.
 */
package se.elvinix.tvlibrary.core.ui.dvr;

import app.catalog.provider.ContentItem;

public final class ProgramScheduleRunnable implements Runnable {
    public final ProgramActivity.ProgramDetailsFragment activity;
    public final ContentItem program;

    public ProgramScheduleRunnable(ProgramActivity.ProgramDetailsFragment activity, ContentItem program) {
        this.activity = activity;
        this.program = program;
    }

    @Override
    public final void run() {
        activity.updateProgram(this.program);
    }
}
