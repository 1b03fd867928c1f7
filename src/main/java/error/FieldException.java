/*
 * Base IllegalArgumentException, extended by MissingFieldsException and UnknownFieldException.
 */
package error;

public class FieldException extends IllegalArgumentException {
	public FieldException(String message) {
		super(message);
	}

	public FieldException(String message, Throwable cause) {
		super(message, cause);
	}
}
