/*
 * Gson type token capturing List<WebLocation>, so lists deserialize with their element type.
 */
package app.settings2;

import com.google.gson.reflect.TypeToken;
import models.WebLocation;
import java.util.List;

class TagListTypeToken extends TypeToken<List<WebLocation>> {
	public TagListTypeToken() {
	}
}
