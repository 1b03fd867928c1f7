/*
 * Gson type token capturing List<Reminder>, so lists deserialize with their element type.
 */
package app.settings2;

import com.google.gson.reflect.TypeToken;
import app.catalog.provider.Reminder;
import java.util.List;

class RatingListTypeToken extends TypeToken<List<Reminder>> {
	public RatingListTypeToken() {
	}
}
