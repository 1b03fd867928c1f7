/*
 * An unchecked exception whose getCause() returns the public cause field, which is assigned after
 * construction.
 */
package hex;

public final class HexDecodeException extends IllegalStateException {

	public Exception cause;

	public HexDecodeException(String reason) {
		super(reason);
	}

	@Override
	public final Throwable getCause() {
		return cause;
	}	

}
