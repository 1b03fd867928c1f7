/*
 * Keeps a set as a doubly linked list of nodes plus a backing map from each element to its node.
 * Membership and size come from the map, order comes from the list, and subclasses decide how a
 * node holds its value through newNode and getValue. Every mutation here takes the write lock and
 * the lookups that need the list or map take the read lock, both from one shared lock. New
 * elements are pushed in front of head, so the list runs from newest to oldest, and subclasses
 * iterate by walking from head.
 */
package app.cache.linked;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A set whose elements are kept in a linked list of nodes, indexed by the backing map from element to node.
 * Access to the map and the list is guarded by a read-write lock.
 */
public abstract class LinkedEntrySet<T> implements Set<T> {

    /**
     * Shared by all instances; each construction takes the next value, giving every instance its
     * own id, which equals and hashCode use.
     */
    public static final AtomicLong idCounter = new AtomicLong();
    public final long id = idCounter.getAndIncrement();

    /**
     * Raw map from element to its Node; its keys decide membership and size, while the list only
     * supplies order.
     */
    public final AbstractMap map;

    /**
     * Must return a node linked in front of next, where next is null for an empty list; add and
     * addAll store the result as the new head.
     */
    public abstract Node<T> newNode(T item, Node<T> next);

    /**
     * First node of the list, null when empty; this class writes it only while holding the write
     * lock.
     */
    public Node<T> head;

    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public LinkedEntrySet(AbstractMap map) {
        this.map = map;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean add(T o) {
        // Null elements are rejected before the lock or the map is touched.
        if (o == null) {
            return false;
        }
        final var writeLock = this.lock.writeLock();
        try {
            writeLock.lock();
            final var map = this.map;
            // A duplicate leaves the list unchanged. Otherwise the new node becomes head, e.g.
            // adding a, b, c gives head c -> b -> a.
            if (!map.containsKey(o)) {
                map.put(o, this.head = newNode(o, this.head));
                return true;
            }
        } finally {
            writeLock.unlock();
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean addAll(Collection<? extends T> c) {
        final var writeLock = this.lock.writeLock();
        var modified = false;
        try {
            writeLock.lock();
            // One write lock covers the whole loop, so other threads never see a partial batch. An
            // element repeated in c is added only on its first occurrence, and the result is true
            // if at least one element was new.
            for (final var o : c) {
                if (o != null) {
                    final var map = this.map;
                    var added = false;
                    if (!map.containsKey(o)) {
                        map.put(o, this.head = newNode(o, this.head));
                        added = true;
                    }
                    modified |= added;
                }
            }
        } finally {
            writeLock.unlock();
        }
        return modified;
    }

    @Override
    public final void clear() {
        final var writeLock = this.lock.writeLock();
        try {
            writeLock.lock();
            // Nulling head detaches the whole chain from this set; the map is then cleared under
            // the same lock.
            this.head = null;
            this.map.clear();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final boolean contains(Object o) {
        final var readLock = this.lock.readLock();
        NodeHandle<T> node = null;
        try {
            readLock.lock();
            node = (NodeHandle<T>) this.map.get(o);
        } finally {
            readLock.unlock();
        }
        // The value is checked after the lock is released. A node whose getValue returns null,
        // such as a weak node whose referent was collected, counts as absent even though its map
        // entry remains.
        return node != null && node.getValue() != null;
    }

    @Override
    public final boolean containsAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        final var other = (LinkedEntrySet<?>) o;
        // Ids are distinct per instance, so in practice only the same instance compares equal.
        return this.id == other.id;
    }

    @Override
    public final int hashCode() {
        // Folds the 64-bit id into an int; for id 5 the result is 31 + 5 = 36.
        return 31 + (int) (this.id ^ (this.id >>> 32));
    }

    @Override
    public final boolean isEmpty() {
        final var readLock = this.lock.readLock();
        try {
            readLock.lock();
            return this.head == null;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public final boolean remove(Object o) {
        final var map = this.map;
        // contains takes and releases the read lock itself, so the set can change before the write
        // lock is acquired; the node is therefore looked up again under the write lock.
        if (!contains(o)) {
            return false;
        }
        final var writeLock = this.lock.writeLock();
        try {
            writeLock.lock();
            @SuppressWarnings("unchecked")
            final var node = (NodeHandle<T>) map.get(o);
            // Another thread removed the element between the contains check and this thread taking
            // the write lock.
            if (node == null) {
                return false;
            }
            // Node.remove only patches neighbour links and knows nothing of head, so a head node
            // is removed by advancing head instead.
            if (node != this.head) {
                node.remove();
            } else {
                this.head = this.head.next;
            }
            map.remove(o);
        } finally {
            writeLock.unlock();
        }
        return true;
    }

    @Override
    public final boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public final int size() {
        // Read without the lock; counts map entries, including those whose node value is gone.
        return this.map.size();
    }

    /**
     * Returns the entries of the backing map, not the elements themselves.
     */
    @Override
    public final Object[] toArray() {
        return this.map.entrySet().toArray();
    }

    /**
     * Returns the entries of the backing map, not the elements themselves.
     */
    @Override
    public final <S> S[] toArray(S[] a) {
        return (S[]) this.map.entrySet().toArray(a);
    }

    /**
     * Doubly linked node; next points toward older elements and prev toward newer ones.
     */
    public abstract static class Node<T> implements NodeHandle<T> {

        public Node<T> next, prev;

        /**
         * Needs a non-null next because it sets next.prev to this; newNode implementations use the
         * no-argument constructor when there is no successor.
         */
        public Node(Node<T> next) {
            this.next = next;
            next.prev = this;
        }

        @Override
        public final Node getNext() {
            return this.next;
        }

        @Override
        public final void remove() {
            // Links the neighbours to each other and leaves this node's own next and prev
            // unchanged. With no prev, only the successor's back link is cleared.
            final var prev = this.prev;
            if (prev != null) {
                prev.next = this.next;
                if (this.next != null) {
                    this.next.prev = prev;
                }
            } else if (this.next != null) {
                this.next.prev = null;
            }
        }

        public Node() {
        }

    }

}
