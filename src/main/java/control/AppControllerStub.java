package control;

/**
 * A deferred step that DeferredAction2 runs on the main thread.
 */
public interface AppControllerStub {
    void perform();
}
