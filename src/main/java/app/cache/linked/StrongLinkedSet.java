/*
 * Linked set whose nodes hold their elements by ordinary reference, so an element stays reachable
 * while it is in the set. newNode links each new node in front of the current head, and the
 * iterator walks from head through getNext.
 */
package app.cache.linked;

import java.util.AbstractMap;
import java.util.Iterator;

public final class StrongLinkedSet<T> extends LinkedEntrySet<T> {

    public static final class StrongNode<T> extends Node<T> {

        public T value;

        public StrongNode() {

        }

        public StrongNode(Node next) {
            super(next);
        }

        @Override
        public T getValue() {
            return this.value;
        }

    }

    public StrongLinkedSet(AbstractMap map) {
        super(map);
    }

    @Override
    public Node<T> newNode(T value, Node<T> next) {
        StrongNode<T> node;
        // The linking constructor of Node needs a non-null successor, so the first node in an
        // empty list is built unlinked.
        if (next != null) {
            node = new StrongNode<>(next);
        } else {
            node = new StrongNode<>();
        }
        node.value = value;
        return node;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<>() {
            // Captures head when the iterator is created and walks without taking the lock.
            public NodeHandle<T> next = StrongLinkedSet.this.head;

            @Override
            public boolean hasNext() {
                return this.next != null;
            }

            @Override
            public T next() {
                final var next = this.next;
                if (next == null) {
                    // At the end it returns null instead of throwing.
                    return null;
                }
                final var value = next.getValue();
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
                // set, and the cursor then moves on to it.
                final var newNext = (Node<T>) next.getNext();
                final var value = this.next.getValue();
                StrongLinkedSet.this.remove(value);
                this.next = newNext;
            }
        };
    }

}
