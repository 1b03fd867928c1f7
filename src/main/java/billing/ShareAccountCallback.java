package billing;

import app.wiring.DeferredProvider;

import java.util.HashMap;

import tasks.CompletionListener;
import tasks.Operation;

public final class ShareAccountCallback implements CompletionListener<DeferredProvider> {
    public final DeviceSharingManager manager;
    public final HashMap request;

    public ShareAccountCallback(DeviceSharingManager manager, HashMap request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void onComplete(Operation<DeferredProvider> task) {
        if (task.isSuccessful()) {
            String method = "shareAccount";
            Operation<DeferredProvider> unshareTask = this.manager.api.request(method).call(this.request);
            UnshareAccountCallback callback = new UnshareAccountCallback(this.manager);
            unshareTask.addCompletionListener(callback);
        } else {
            DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
            if (statusCallback != null) {
                statusCallback.onError(5L);
            }
        }
    }
}
