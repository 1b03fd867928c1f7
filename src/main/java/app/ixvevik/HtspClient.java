/*
 * Keeps one TCP connection to an HTSP server and exchanges length-prefixed HtspMessage frames over
 * it. connect2 runs on a background thread, opens the socket and starts a reader thread and a
 * writer thread, which loop while connectLatch has a nonzero count. request and sendAsync pass a
 * message through the middleware links from buildChain down to SyncChain. SyncChain stamps a
 * "seq", registers a callback in pendingResponses and queues the message for the writer, and the
 * reader matches each incoming frame to that callback and posts it to every listener. Failures go
 * through scheduleReconnect, which later calls disconnect(true) and then connect2, keeping queued
 * requests.
 */
package app.ixvevik;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public final class HtspClient {
    public final String host;
    public final Integer port;
    /**
     * Receivers of connect, disconnect and message events; while this list is empty,
     * updateIdleTimer schedules a close.
     */
    public final ArrayList listeners;
    /**
     * Wrapped around SyncChain by buildChain in list order, so the last one added sees each
     * message first.
     */
    public final ArrayList middlewares;
    /**
     * Every listener call is posted through this main-looper handler, so listeners run on the main
     * thread rather than on the reader or connect thread.
     */
    public final Handler listenerHandler;
    /**
     * scheduleReconnect removes earlier callbacks before posting, so at most one delayed reconnect
     * waits here.
     */
    public final Handler reconnectHandler;
    public final Handler idleHandler;
    /**
     * Original requests sent through SyncChain, guarded by the pendingResponses monitor; the
     * writer resends whatever is left when a new connection starts, and the reader trims it as
     * frames arrive.
     */
    public final LinkedList pendingQueue;
    /**
     * Messages waiting for the writer thread; each stays at the head until it has been fully
     * written.
     */
    public final LinkedBlockingDeque writeQueue;
    /**
     * Maps each sequence number to the callback waiting for it; its monitor also guards sequence
     * and pendingQueue.
     */
    public final HashMap pendingResponses;
    /**
     * Last number handed out; it starts at 0, so the first request carries seq 1, and only a
     * disconnect with error false resets it.
     */
    public long sequence;
    public Socket socket;
    public InputStream input;
    public OutputStream output;
    public Thread readerThread;
    public Thread writerThread;
    /**
     * Count is 1 while connected; disconnect counts it down, which tells both worker loops to
     * stop.
     */
    public CountDownLatch connectLatch;
    /**
     * Set to 1 when connect2 starts and 2 when it finishes, then 3 when disconnect starts and 4
     * when it ends; connect2 schedules a reconnect on failure only while it is still 1.
     */
    public int state;
    public final Runnable readerTask;
    public final Runnable writerTask;
    public static final int ZERO;
    public static final long CONNECT_TIMEOUT_MS;
    public static final long IDLE_TIMEOUT_MS;
    public static final long RESPONSE_TIMEOUT_MS;
    public static final long RECONNECT_DELAY_MS;
    public static final long JOIN_TIMEOUT_MS;

    public interface Listener {
        void onConnected();

        void onDisconnected();

        void onMessage(HtspMessage message);
    }

    public interface Middleware {
        HtspMessage intercept(MessageChain chain);
    }

    public interface ResponseCallback {
        void onResponse(HtspMessage response);
    }

    public interface MessageChain {
        HtspMessage process(HtspMessage message);

        HtspMessage getResponse();
    }

    public interface WritableChain extends MessageChain{
        void setResponse(HtspMessage response);
    }

    /**
     * Innermost link of every chain: sends the message and blocks until its response arrives or a
     * timeout passes. response holds the original request and is only compared by identity;
     * response2 holds the message a MiddlewareChain passes down, which the middleware reads back
     * with getResponse.
     */
    public final class SyncChain implements WritableChain {
        public final HtspMessage response;
        public final ResponseCallback callback;
        public HtspMessage response2;

        public SyncChain(HtspMessage response, ResponseCallback callback) {
            this.response = response;
            this.callback = callback;
        }

        public final HtspMessage getResponse() {
            return this.response2;
        }

        public final void setResponse(HtspMessage respon) {
            this.response2 = respon;
        }

        public HtspMessage process(HtspMessage message) {
            ResponseHolder holder = new ResponseHolder<>();
            CountDownLatch latch = new CountDownLatch(1);
            HashMap map = HtspClient.this.pendingResponses;
            // The seq is stamped and the callback stored under the map lock before the message
            // reaches writeQueue, so a response can't arrive before its callback is registered.
            synchronized (map) {
                HtspClient.this.sequence += 1L;
                message.put(HtspClient.this.sequence, "seq");
                Callback callback = new Callback(holder, latch, message);
                map.put(message.getLong("seq"), callback);
                // Only the original request, not a message a middleware sent in its place, is kept
                // in pendingQueue for resending after a reconnect.
                if (this.response == message) {
                    HtspClient.this.pendingQueue.add(message);
                }
            }

            HtspClient.this.writeQueue.add(message);

            try {
                // Waits at most RESPONSE_TIMEOUT_MS (20 s); an interrupt ends the wait early and
                // is otherwise ignored.
                latch.await(RESPONSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }

            ResponseCallback pending;
            // If the reader already answered, it removed the entry and this finds null; an entry
            // still present means a timeout, so the callback runs with null to tell an async
            // caller.
            synchronized (map) {
                pending = (ResponseCallback) map.remove(message.getLong("seq"));
            }
            if (pending != null) {
                pending.onResponse((HtspMessage) null);
            }

            // Null after a timeout or interrupt, otherwise the received frame.
            return holder.response;
        }

        public final class Callback implements ResponseCallback {
            public final ResponseHolder holder;
            public final CountDownLatch latch;
            public final HtspMessage message;

            public Callback(ResponseHolder holder, CountDownLatch latch, HtspMessage message) {
                this.holder = holder;
                this.latch = latch;
                this.message = message;
            }

            /**
             * Stores the response and releases the latch process waits on; the caller's callback
             * fires only for the original request.
             */
            public void onResponse(HtspMessage response) {
                this.holder.response = response;
                this.latch.countDown();
                if (SyncChain.this.response == this.message) {
                    ResponseCallback callback = SyncChain.this.callback;
                    if (callback != null) {
                        callback.onResponse(response);
                    }
                }

            }
        }
    }

    /**
     * Wraps the next inner link with one middleware.
     */
    public static final class MiddlewareChain implements WritableChain {
        public final MessageChain chain;
        public final Middleware middleware;
        public HtspMessage response;

        public MiddlewareChain(MessageChain chain, Middleware middleware) {
            this.chain = chain;
            this.middleware = middleware;
        }

        public final HtspMessage getResponse() {
            return this.response;
        }

        public final void setResponse(HtspMessage respon) {
            this.response = respon;
        }

        /**
         * The message is handed to the inner link through setResponse, where the middleware can
         * read it with getResponse. The middleware decides whether to call the inner link's
         * process, and with which message, and its return value becomes this link's result.
         */
        public HtspMessage process(HtspMessage message) {
            MessageChain chain = this.chain;
            if (chain instanceof WritableChain) {
                ((WritableChain) chain).setResponse(message);
            }

            return middleware.intercept(chain);
        }
    }

    /**
     * Carries the response from the reader thread's callback back to the thread waiting in
     * process.
     */
    public static final class ResponseHolder<T> {
        public HtspMessage response;
    }

    public HtspClient(String host, int port) {
        this.host = host;
        this.port = port;
        this.listeners = new ArrayList();
        this.middlewares = new ArrayList();
        this.listenerHandler = new Handler(Looper.getMainLooper());
        this.reconnectHandler = new Handler(Looper.getMainLooper());
        this.idleHandler = new Handler(Looper.getMainLooper());
        this.pendingQueue = new LinkedList();
        this.writeQueue = new LinkedBlockingDeque();
        this.pendingResponses = new HashMap();
        this.sequence = 0L;
        // Reads one frame per pass until connectLatch is released or the stream fails; each frame
        // answers its waiting callback and goes to the listeners.
        this.readerTask = new Runnable() {
            public final void run() {
                LinkedList list = pendingQueue;

                for (int i = 0; connectLatch.getCount() > 0L; ++i) {
                    try {
                        i = 0;
                        int size;
                        // Size of pendingQueue taken before the frame is read; once the frame is
                        // in, up to this many entries are dropped from the head.
                        synchronized (pendingResponses) {
                            size = list.size();
                        }
                        // Each frame starts with a 4-byte big-endian length
                        byte[] buffer = new byte[4];

                        int off = 0;
                        int readCount = 0;
                        // read may return fewer bytes than asked, so this loops until all four
                        // arrive or the stream ends (-1).
                        while(off < 4 && (readCount = HtspClient.this.input.read(buffer, off, 4 - off)) >= 0) {
                            off += readCount;
                        }

                        // The stream ended before a full header arrived, so the server has closed
                        // the connection.
                        if (readCount < 0) {
                            scheduleReconnect();
                            break;
                        }

                        // Example: bytes 00 00 01 00 give 256.
                        int length = HtspMessage.bytesToInt(buffer);
                        if (length < 0) {
                            throw new IOException("Invalid htsp frame length " + length);
                        }

                        // Null means the stream ended inside the frame body.
                        byte[] data = readFrame(length);

                        if (data == null) {
                            scheduleReconnect();
                            break;
                        }

                        synchronized (pendingResponses) {
                            while(i < size && i < list.size()) {
                                ++i;
                                list.poll();
                            }
                        }

                        HtspMessage respon = new HtspMessage(data);
                        ResponseCallback callback;
                        // The entry is removed before the callback runs, so the timeout path in
                        // SyncChain.process then finds nothing and does not answer a second time.
                        synchronized (pendingResponses) {
                            callback = (ResponseCallback) HtspClient.this.pendingResponses.remove(respon.getLong("seq"));
                        }
                        if (callback != null) {
                            callback.onResponse(respon);
                        }

                        // Every frame reaches the listeners, including frames that already
                        // answered a request.
                        notifyMessage(HtspClient.this, respon);
                    } catch (IOException e) {
                        // Closing the socket in disconnect makes a blocked read throw, which also
                        // lands here.
                        break;
                    } catch (Exception e) {
                        Log.e("wi.a", "Unknown error while reading from htsp", e);
                        break;
                    }
                }

                // A count still above zero means the loop ended by failure rather than by
                // disconnect, so a reconnect is scheduled.
                if (connectLatch.getCount() > 0L) {
                    scheduleReconnect();
                }

            }
        };
        // First resends requests left in pendingQueue from an earlier connection, then writes
        // writeQueue in order until connectLatch is released.
        this.writerTask = new Runnable() {
            public final void run() {
                LinkedList list = pendingQueue;
                LinkedBlockingDeque queue = writeQueue;

                // Each leftover request goes back through sendAsync, which runs the chain again
                // and so stamps a new seq; the callback stored under its old seq is passed on as
                // the new chain's callback.
                while(list.size() > 0) {
                    HtspMessage message;
                    ResponseCallback callback;
                    synchronized (pendingResponses) {
                        message = (HtspMessage) list.poll();
                        callback = message != null ? (ResponseCallback) pendingResponses.get(message.getLong("seq")) : null;
                    }
                    if (message != null) {
                        sendAsync(message, callback);
                    }
                }

                while(connectLatch.getCount() > 0L) {
                    HtspMessage message;
                    try {
                        // Peeking and removing only after the write keeps the message at the head,
                        // so after an IOException it is still queued for the next connection.
                        while (queue.size() > 0 && (message = (HtspMessage) queue.peek()) != null) {
                            ByteBuffer buffer = message.serialize();
                            ((Buffer) buffer).position(4);
                            // Writes from index 0 of the backing array, so the 4-byte length
                            // prefix that serialize put there is sent too.
                            output.write(buffer.array(), 0, buffer.limit());
                            queue.remove();
                        }

                        // Wait for the next message and put it back so the loop above sends it
                        message = (HtspMessage) queue.take();
                        if (message != null) {
                            queue.addFirst(message);
                        }
                    } catch (IOException e) {
                        // A failed write means the connection is gone; this thread ends and the
                        // reconnect starts new workers.
                        scheduleReconnect();
                        return;
                    } catch (InterruptedException e) {
                        Log.w("wi.a", "Htsp client writer was interrupted", e);
                        return;
                    } catch (Exception e) {
                        Log.e("wi.a", "Unknown error while writing to htsp", e);
                    }
                }

            }
        };
        (new Thread(new Runnable() {
            // Connecting on a separate thread lets the constructor return before the socket is
            // open.
            public final void run() {
                connect2(HtspClient.this);
            }
        })).start();
    }

    // Reads a frame body in chunks so memory grows only with the data received
    private byte[] readFrame(int length) throws IOException {
        // Example: length 100000 gives a 65536-byte chunk read over at least two passes; length 0
        // returns an empty array without reading.
        int chunkSize = Math.min(length, 65536);
        ByteArrayOutputStream frame = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int off = 0;

        while (off < length) {
            int readCount = this.input.read(chunk, 0, Math.min(chunk.length, length - off));
            // The stream ended before length bytes arrived; the caller treats null as a lost
            // connection.
            if (readCount < 0) {
                return null;
            }

            frame.write(chunk, 0, readCount);
            off += readCount;
        }

        return frame.toByteArray();
    }

    /**
     * Posts the message to each listener on the main looper; a post that throws is skipped so the
     * other listeners still get theirs.
     */
    public static void notifyMessage(HtspClient client, HtspMessage message) {
        Iterator it = client.listeners.iterator();

        while(it.hasNext()) {
            Listener listener = (Listener) it.next();

            try {
                client.listenerHandler.post(new ListenerTask(ListenerTask.MESSAGE, listener, message));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Non-blocking form of request: the chain runs on a new thread, and callback gets the
     * response, or null after the 20 s timeout.
     */
    public final void sendAsync(HtspMessage request, ResponseCallback callback) {
        ArrayList chains = buildChain(request, callback);
        (new Thread(new Runnable() {
            public final void run() {
                ((MessageChain) chains.get(chains.size() - 1)).process(request);
            }
        })).start();
    }

    /**
     * Example: middlewares [A, B] give [SyncChain, A over SyncChain, B over A]; callers process
     * the last element, so B runs first and SyncChain last.
     */
    public final ArrayList buildChain(HtspMessage request, ResponseCallback callback) {
        ArrayList chain = new ArrayList();
        chain.add(new SyncChain(request, callback));
        Iterator it = middlewares.iterator();

        while(it.hasNext()) {
            Middleware middleware = (Middleware) it.next();
            chain.add(new MiddlewareChain((MessageChain) chain.get(chain.size() - 1), middleware));
        }

        return chain;
    }

    /**
     * Full shutdown: unlike the reconnect path it also drops queued requests and resets sequence.
     */
    public final synchronized void close() {
        disconnect(false);
    }

    public final synchronized void disconnect(boolean error) {
        this.state = 3;
        if (this.connectLatch != null) {
            // Releasing the latch tells both worker loops to stop.
            this.connectLatch.countDown();
        }

        if (this.socket != null) {
            try {
                // Closing the socket unblocks the reader's pending read.
                this.socket.close();
                this.socket = null;
            } catch (IOException e) {
                Log.e("wi.a", "Error while closing socket", e);
            }
        }

        if (this.writerThread != null) {
            try {
                // The interrupt wakes the writer from queue.take().
                this.writerThread.interrupt();
                // On the main thread the wait is capped at JOIN_TIMEOUT_MS (3 s); other threads
                // wait until the worker ends.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    this.writerThread.join(JOIN_TIMEOUT_MS);
                } else {
                    this.writerThread.join();
                }
            } catch (InterruptedException e) {
                Log.w("wi.a", "Htsp client writer thread was interrupted");
            }

            this.writerThread = null;
        }

        if (this.readerThread != null) {
            try {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    this.readerThread.join(JOIN_TIMEOUT_MS);
                } else {
                    this.readerThread.join();
                }
            } catch (InterruptedException e) {
                Log.w("wi.a", "Htsp client reader thread was interrupted");
            }

            this.readerThread = null;
        }

        if (this.output != null) {
            try {
                this.output.close();
            } catch (IOException e) {
                Log.w("wi.a", "Error while closing htsp output", e);
            }

            this.output = null;
        }

        if (this.input != null) {
            try {
                this.input.close();
            } catch (IOException e) {
                Log.w("wi.a", "Error while closing htsp input", e);
            }

            this.input = null;
        }

        if (this.connectLatch != null) {
            this.connectLatch = null;
        }

        // error true is the reconnect path: queued writes, pending callbacks, pendingQueue and
        // sequence are kept so requests carry over into the new connection.
        if (!error) {
            this.writeQueue.clear();
            synchronized (this.pendingResponses) {
                this.pendingQueue.clear();
                this.pendingResponses.clear();
                this.sequence = 0L;
            }
        }

        Iterator it = this.listeners.iterator();

        while(it.hasNext()) {
            Listener listener = (Listener) it.next();

            try {
                this.listenerHandler.post(new ListenerTask(ListenerTask.DISCONNECTED, listener, null));
            } catch (Exception ignored) {
            }
        }

        // Drops any waiting reconnect or idle close, so a plain close is not undone by a reconnect
        // queued before it.
        this.reconnectHandler.removeCallbacksAndMessages((Object) null);
        this.idleHandler.removeCallbacksAndMessages((Object) null);
        this.state = 4;
    }

    /**
     * Holds the client's monitor for the whole connect, so it cannot overlap disconnect, close or
     * scheduleReconnect, which lock the same object; the socket connect gives up after
     * CONNECT_TIMEOUT_MS (10 s).
     */
    public static void connect2(HtspClient client) {
        synchronized (client) {
            try {
                client.state = 1;
                client.socket = new Socket();
                client.socket.connect(new InetSocketAddress(client.host, client.port), (int) CONNECT_TIMEOUT_MS);
                client.input = client.socket.getInputStream();
                client.output = client.socket.getOutputStream();
                // Each connection gets a new latch; the worker threads started next loop while its
                // count is 1.
                client.connectLatch = new CountDownLatch(1);
                client.readerThread = new Thread(client.readerTask);
                client.readerThread.start();
                client.writerThread = new Thread(client.writerTask);
                client.writerThread.start();
                client.notifyConnected();
                client.updateIdleTimer();
                client.state = 2;
            } catch (IllegalArgumentException | IOException exception) {
                Log.e("wi.a", String.format("Error while connecting to %s:%d", client.host, client.port), exception);
                // A failure after state was set to 1 leaves it at 1, so another attempt follows
                // after RECONNECT_DELAY_MS.
                if (client.state == 1) {
                    client.scheduleReconnect();
                }
            }
        }
    }

    public final void notifyConnected() {
        Iterator it = this.listeners.iterator();

        while (it.hasNext()) {
            Listener listener = (Listener) it.next();

            try {
                this.listenerHandler.post(new ListenerTask(ListenerTask.CONNECTED, listener, null));
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Replaces any reconnect already waiting, so several failures in a row lead to one attempt 3 s
     * after the last of them. The attempt runs on a new thread because disconnect joins the
     * workers and connect2 blocks on the socket.
     */
    public final synchronized void scheduleReconnect() {
        this.reconnectHandler.removeCallbacksAndMessages(null);
        this.reconnectHandler.postDelayed(new Runnable() {
            public final void run() {
                new Thread(new Runnable() {
                    public final void run() {
                        disconnect(true);
                        connect2(HtspClient.this);
                    }
                }).start();
            }
        }, RECONNECT_DELAY_MS);
    }

    /**
     * Blocking call: returns the response, or null if none arrives within 20 s.
     */
    public final HtspMessage request(HtspMessage message) {
        ArrayList chain = buildChain(message, null);
        return ((MessageChain) chain.get(chain.size() - 1)).process(message);
    }

    /**
     * With no listeners, the client closes itself after IDLE_TIMEOUT_MS (5 min); with any
     * listener, a pending close is cancelled.
     */
    public final void updateIdleTimer() {
        if (this.listeners.size() == 0) {
            this.idleHandler.removeCallbacksAndMessages(null);
            this.idleHandler.postDelayed(new Runnable() {
                public final void run() {
                    close();
                }
            }, IDLE_TIMEOUT_MS);
        } else {
            this.idleHandler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * Closes the connection when the garbage collector finalizes the client.
     */
    public final void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

    static {
        // Timeouts in milliseconds: connect 10 s, idle 5 min, response 20 s, reconnect delay 3 s,
        // thread join 3 s.
        ZERO = 0;
        CONNECT_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10L);
        IDLE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5L);
        RESPONSE_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(20L);
        RECONNECT_DELAY_MS = TimeUnit.SECONDS.toMillis(3L);
        JOIN_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(3L);
    }
}
