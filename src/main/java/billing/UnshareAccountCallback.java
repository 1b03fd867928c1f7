package billing;

import app.wiring.DeferredProvider;
import app.wiring.KeyInterceptor;

import tasks.CompletionListener;
import tasks.Operation;

public final class UnshareAccountCallback implements CompletionListener<DeferredProvider> {
    public final DeviceSharingManager manager;

    public UnshareAccountCallback(DeviceSharingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onComplete(Operation<DeferredProvider> task) {
        if (task.isSuccessful()) {
            DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
            if (statusCallback != null) {
                statusCallback.onSuccess();
            }
        } else {
            if (task.getException() instanceof KeyInterceptor) {
                KeyInterceptor exception = (KeyInterceptor) task.getException();
                String code = "PERMISSION_DENIED";
                String exceptionCode = exception.code.name();
                if (code.equals(exceptionCode)) {
                    DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
                    if (statusCallback != null) {
                        statusCallback.onError(4L);
                    }
                    return;
                }
            }
            // fallback for other error cases
            DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
            if (statusCallback != null) {
                statusCallback.onError(6L);
            }
        }
    }
}
