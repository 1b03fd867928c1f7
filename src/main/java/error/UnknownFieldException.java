/*
 * Its message is built by f8_2.c from the field number and a fixed prefix.
 */
package error;

import com.google.android.gms.internal.measurement.f8_2;

public final class UnknownFieldException extends FieldException {
	public UnknownFieldException(int fieldNumber) {
		super(f8_2.c(fieldNumber, "An unknown field for index "));
	}
}
