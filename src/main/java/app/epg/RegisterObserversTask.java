package app.epg;

/**
 * Kind 0 of the merged class QueueWorker: registers the repository observers of a
 * ProgramGuideManager.
 */
public final class RegisterObserversTask implements Runnable {
    public final ProgramGuideManager target;

    public RegisterObserversTask(ProgramGuideManager target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.repository.registerObservers();
    }
}
