/*
 * Strategy for testing a long value for zero, with IS_ZERO as the plain equality check.
 */
package smb.tree;

public interface LongZeroCheck {
	public static final LongZeroCheck IS_ZERO = new LongZeroCheck() {
        @Override
		public final boolean isZero(long l) {
			return l == 0;
		}
	};

    boolean isZero(long value);
}
