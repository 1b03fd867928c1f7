/*
 * Pairs a read from o_2 with a write to p_2 and a descriptor.
 */
package error;

import app.serial.o_2;
import app.serial.p_2;

public interface Converter<T> {
	Object read(o_2 reader);

	void write(p_2 writer, Object value);

	ve.d_2 getDescriptor();
}
