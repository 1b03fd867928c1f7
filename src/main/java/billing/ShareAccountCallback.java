/*
 * When an earlier callable task succeeds, this calls the shareAccount function with the stored
 * request map and hands its result to UnshareAccountCallback, which reports to the manager's
 * shareCallback. If the earlier task fails, shareCallback gets onError with 5 and shareAccount is
 * not called.
 */
package billing;

import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ShareAccountCallback implements OnCompleteListener<HttpsCallableResult> {
    public final DeviceSharingManager manager;
    /**
     * Sent unchanged as the shareAccount payload.
     */
    public final HashMap request;

    public ShareAccountCallback(DeviceSharingManager manager, HashMap request) {
        this.manager = manager;
        this.request = request;
    }

    @Override
    public final void onComplete(Task<HttpsCallableResult> task) {
        if (task.isSuccessful()) {
            String method = "shareAccount";
            Task<HttpsCallableResult> unshareTask = this.manager.api.getHttpsCallable(method).call(this.request);
            UnshareAccountCallback callback = new UnshareAccountCallback(this.manager);
            unshareTask.addOnCompleteListener(callback);
        } else {
            DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
            if (statusCallback != null) {
                statusCallback.onError(5L);
            }
        }
    }
}
