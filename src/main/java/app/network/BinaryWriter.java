/*
 * Wraps one delegate whose type depends on the constructor used: an output stream layered into a
 * DataOutput for the write methods, a ConnectionPool built from TaskRunner.INSTANCE, or a
 * SyncResultCallback for onEvent. Each method casts delegate to the type it needs, so it works
 * only on an instance built by the matching constructor and otherwise throws ClassCastException.
 */
package app.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.epg2.EventListener;
import app.http.concurrent.TaskRunner;
import app.http.connection.ConnectionListener;
import app.http.connection.ConnectionPool;
import app.iptv.model.RequestParams;
import app.stream.DataOutput;
import app.stream.DoutputstreamGuard;

import se.elvinix.tvlibrary.core.ui.SyncResultCallback;

public final class BinaryWriter implements EventListener {
    // a DataOutput, a ConnectionPool or a SyncResultCallback, depending on the constructor used
    public final Object delegate;

    public BinaryWriter(OutputStream outputStream) {
        // The raw stream is wrapped in DoutputstreamGuard, then DataOutputStream, then DataOutput,
        // and every write goes through all three layers.
        this.delegate = new DataOutput(new DataOutputStream(new DoutputstreamGuard(outputStream)));
    }

    public void writeByte2(int i) throws IOException {
        ((DataOutput) this.delegate).writeByte(i);
    }

    public void writeInt2(int i) throws IOException {
        ((DataOutput) this.delegate).writeInt(i);
    }

    public void writeShort2(int i) throws IOException {
        ((DataOutput) this.delegate).writeShort(i);
    }

    @Override
    public void onEvent(int code, Object result) {
        ((SyncResultCallback) delegate).onResult(((RequestParams) result) != null ? 0 : code);
    }

    public BinaryWriter() {
        this.delegate = new ConnectionPool(TaskRunner.INSTANCE, ConnectionListener.NONE);
    }

    public BinaryWriter(SyncResultCallback callback) {
        this.delegate = callback;
    }
}
