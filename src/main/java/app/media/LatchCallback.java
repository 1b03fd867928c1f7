/*
 * Adapts a single delegate object to several callback interfaces, with the delegate's type fixed
 * by the constructor used. Success, failure and cancel all count down the same latch, so a waiting
 * thread is released by whichever outcome arrives first. The connection factory opens a wrapper
 * around the helper's database.
 */
package app.media;

import android.util.SparseArray;

import bridge.WrappedConnection;

import checks.Checks;

import db.OpenHelper;

import java.util.concurrent.CountDownLatch;

import tasks.CancelListener;
import tasks.FailureListener;
import tasks.SuccessListener;

import v4.Connection;
import v4.ConnectionFactory;

public final class LatchCallback implements SuccessListener, FailureListener, CancelListener, ConnectionFactory {

    public final Object delegate;

    public LatchCallback(int kind) {
        // Only kind 1 creates the latch that the three listener methods count down; any other kind
        // creates a SparseArray, and those methods would then fail with ClassCastException.
        if (kind != 1) {
            delegate = new SparseArray<>();
        } else {
            delegate = new CountDownLatch(1);
        }
    }

    public LatchCallback(OpenHelper openHelper) {
        Checks.checkParameter(openHelper, "openHelper");
        delegate = openHelper;
    }

    @Override
    public void onSuccess(Object result) {
        ((CountDownLatch) delegate).countDown();
    }

    @Override
    public Connection open(String fileName) {
        Checks.checkParameter(fileName, "fileName");
        // fileName is only checked, not used; every call wraps the helper's database.
        return new WrappedConnection(((OpenHelper) delegate).getDatabase());
    }

    @Override
    public void onCanceled() {
        ((CountDownLatch) delegate).countDown();
    }

    @Override
    public void onFailure(Exception exception) {
        ((CountDownLatch) delegate).countDown();
    }
}
