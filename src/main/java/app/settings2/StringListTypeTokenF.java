/*
 * Gson type token capturing List<String>, so lists deserialize with their element type.
 */
package app.settings2;

import com.google.gson.reflect.TypeToken;
import java.util.List;

class StringListTypeTokenF extends TypeToken<List<String>> {
	public StringListTypeTokenF() {
	}
}
