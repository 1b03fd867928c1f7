/*
 * Linked set whose nodes hold their elements through a WeakReference, so an element can be
 * garbage-collected while its node and map entry stay in place. The iterator skips such cleared
 * nodes. When hasNext or next finds a node whose value is null, purgeCleared takes the write lock
 * and unlinks that node and any run of cleared nodes after it. Iteration then continues from the
 * first live node, or ends.
 */
package app.cache.linked;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Iterator;

public final class WeakLinkedSet<T> extends LinkedEntrySet<T> {

    public static final class WeakNode<T> extends Node<T> {
        public WeakReference<T> ref;

        public WeakNode() {
        }

        public WeakNode(Node next) {
            super(next);
        }

        @Override
        public T getValue() {
            return this.ref.get();
        }
    }

    public WeakLinkedSet(AbstractMap map) {
        super(map);
    }

    @Override
    public Node<T> newNode(T value, Node<T> next) {
        WeakNode<T> node;
        if (next != null) {
            node = new WeakNode<>(next);
        } else {
            node = new WeakNode<>();
        }
        // Only a weak reference is kept; getValue returns null once the collector clears it.
        node.ref = new WeakReference<>(value);
        return node;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {

            // Unlinks the current node and every following node whose value has been collected.
            public final void purgeCleared() {
                final var el = WeakLinkedSet.this;
                final var lock = el.lock;
                final var writeLock = lock.writeLock();
                try {
                    writeLock.lock();
                    var next = this.next;
                    // The current node is always unlinked, because callers invoke this only after
                    // seeing it non-null with a null value. The loop then continues while the
                    // following nodes are cleared too.
                    do {
                        this.next = next.getNext();
                        // Node.remove does not move head, so a cleared head node is dropped here.
                        if (next == el.head) {
                            el.head = el.head.next;
                        }
                        next.remove();
                        next = this.next;
                    } while (next != null && next.getValue() == null);
                } finally {
                    writeLock.unlock();
                }
            }

            public NodeHandle<T> next = WeakLinkedSet.this.head;

            @Override
            public boolean hasNext() {
                final var next = this.next;
                if (next == null) {
                    return false;
                }
                if (next.getValue() == null) {
                    purgeCleared();
                    // After the purge the cursor sits on the first live node, or on null if none
                    // remained.
                    return this.next != null;
                }
                return true;
            }

            @Override
            public T next() {
                final var next = this.next;
                if (next == null) {
                    return null;
                }
                var value = next.getValue();
                if (value == null) {
                    purgeCleared();
                    // Retries from the node the purge left the cursor on, returning null if the
                    // purge reached the end.
                    return next();
                }
                this.next = this.next.getNext();
                return value;
            }

            @Override
            public void remove() {
                final var next = this.next;
                if (next == null) {
                    return;
                }
                // The successor is saved before the element under the cursor is removed from the
                // set, and the cursor moves to it.
                final var newNext = (Node<T>) next.getNext();
                final var value = this.next.getValue();
                WeakLinkedSet.this.remove(value);
                this.next = newNext;
            }

        };
    }

}
