/*
 * Carries the list of missing field names with a message; its cause must itself be a
 * MissingFieldsException.
 */
package error;

import java.util.List;

public final class MissingFieldsException extends FieldException {
	public final List<String> missingFields;

	public MissingFieldsException(List<String> missingFields, String message, MissingFieldsException cause) {
		super(message, cause);
		this.missingFields = missingFields;
	}
}
