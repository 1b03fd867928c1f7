/*
 * Lazy sequence that skips the first count elements of another sequence and yields the rest. drop
 * adds further skips by building a new TakeSequence over the same inner sequence, or over this one
 * when the sum overflows. Each iterator gets its own remaining counter and consumes the skipped
 * elements on the first hasNext or next call.
 */
package app.sourcefactory;

import checks.NullChecks;
import java.util.Iterator;

public final class TakeSequence<T> implements LazySequence<T>, DroppingSequence<T> {

    public final LazySequence<T> sequence;
    public final int count;

    public TakeSequence(LazySequence<? extends T> sequence, int count) {
        NullChecks.checkParameter(sequence, "sequence");
        this.sequence = (LazySequence<T>) sequence;
        this.count = count;
        // The null check on sequence runs before this test; count 0 is allowed and yields every
        // element.
        if (count < 0) {
            StringBuilder sb = new StringBuilder("count must be non-negative, but was ");
            sb.append(count);
            sb.append('.');
            throw new IllegalArgumentException(sb.toString().toString());
        }
    }

    @Override // app.sourcefactory.DroppingSequence
    public final LazySequence<T> drop(int n) {
        // Skip counts add up: count 3 with n 2 gives a TakeSequence over the same inner sequence
        // with count 5. Integer.MAX_VALUE with n 1 sums to a negative number, so this sequence is
        // wrapped with count 1.
        int total = this.count + n;
        // a negative sum means the int overflowed, so wrap this sequence instead of merging counts
        if (total < 0) {
            return new TakeSequence(this, n);
        }
        return new TakeSequence(this.sequence, total);
    }

    @Override // app.sourcefactory.LazySequence
    public final Iterator<T> iterator() {
        return new Iterator<T>() {
            public final Iterator<T> iterator;
            public int left;

            {
                TakeSequence takeSequence = TakeSequence.this;
                this.iterator = takeSequence.sequence.iterator();
                // left starts at count and only falls as elements are skipped, so skipping happens
                // once per iterator.
                this.left = takeSequence.count;
            }

            @Override // java.util.Iterator
            public final boolean hasNext() {
                while (true) {
                    int remaining = this.left;
                    Iterator<T> it = this.iterator;
                    // Once left reaches 0 or the source runs out, the answer comes straight from
                    // the source; with count 2 over a, b, c, the first hasNext consumes a and b
                    // and then reports c.
                    if (remaining <= 0 || !it.hasNext()) {
                        return it.hasNext();
                    }
                    it.next();
                    this.left--;
                }
            }

            @Override // java.util.Iterator
            public final T next() {
                while (true) {
                    int remaining = this.left;
                    Iterator<T> it = this.iterator;
                    if (remaining <= 0 || !it.hasNext()) {
                        // After skipping, next delegates to the source, so calling it on an
                        // exhausted sequence behaves as that source iterator does.
                        return it.next();
                    }
                    it.next();
                    this.left--;
                }
            }

            @Override // java.util.Iterator
            public final void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
