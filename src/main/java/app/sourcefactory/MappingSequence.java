/*
 * Lazy mapping view over another sequence; the constructor narrows the generic types with
 * unchecked casts. Each iterator() call builds a new MappingIterator, so the transformer runs
 * again on every traversal.
 */
package app.sourcefactory;

import functions.Mapper;
import java.util.Iterator;

public final class MappingSequence<T, R> implements LazySequence<R> {
    public final LazySequence<T> source;
    public final Mapper<T, R> transformer;

    public MappingSequence(LazySequence<? extends T> source, Mapper<? super T, ? extends R> transformer) {
        this.source = (LazySequence<T>) source;
        this.transformer = (Mapper<T, R>) transformer;
    }

    @Override // app.sourcefactory.LazySequence
    public final Iterator<R> iterator() {
        return new MappingIterator(this);
    }
}
