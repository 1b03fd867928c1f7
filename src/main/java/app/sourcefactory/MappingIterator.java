/*
 * Iterator behind MappingSequence: it takes a fresh iterator from the sequence's source when
 * constructed, answers hasNext by delegating, and in next applies the sequence's transformer to
 * each source element. Each source element is mapped only when next reaches it, and removal always
 * throws UnsupportedOperationException.
 */
package app.sourcefactory;

import functions.Mapper;
import java.util.Iterator;

public final class MappingIterator implements Iterator {
    public final Iterator iterator;
    public final MappingSequence sequence;

    public MappingIterator(MappingSequence mappingSequence) {
        this.sequence = mappingSequence;
        this.iterator = mappingSequence.source.iterator();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        return ((Mapper) this.sequence.transformer).map(this.iterator.next());
    }

    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
