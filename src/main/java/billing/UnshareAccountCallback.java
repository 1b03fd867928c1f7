/*
 * Reports the result of the shareAccount callable to the DeviceSharingManager's shareCallback.
 * Success calls onSuccess. A FirebaseFunctionsException with code PERMISSION_DENIED gives onError
 * with 4, and any other failure gives onError with 6.
 */
package billing;

import com.google.firebase.functions.HttpsCallableResult;
import com.google.firebase.functions.FirebaseFunctionsException;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class UnshareAccountCallback implements OnCompleteListener<HttpsCallableResult> {
    public final DeviceSharingManager manager;

    public UnshareAccountCallback(DeviceSharingManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onComplete(Task<HttpsCallableResult> task) {
        if (task.isSuccessful()) {
            // A null shareCallback drops the result silently on every path.
            DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
            if (statusCallback != null) {
                statusCallback.onSuccess();
            }
        } else {
            // Failures that are not a FirebaseFunctionsException, including a null exception, skip
            // the code check and land in the fallback.
            if (task.getException() instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException exception = (FirebaseFunctionsException) task.getException();
                String code = "PERMISSION_DENIED";
                String exceptionCode = exception.getCode().name();
                if (code.equals(exceptionCode)) {
                    DeviceSharingManager.ShareStatusCallback statusCallback = this.manager.shareCallback;
                    if (statusCallback != null) {
                        statusCallback.onError(4L);
                    }
                    // Returning here keeps a PERMISSION_DENIED failure from also being reported as
                    // 6 by the fallback below.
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
