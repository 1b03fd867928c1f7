/*
 * Gson type token capturing List<StreamSource>, so lists deserialize with their element type.
 */
package app.settings2;

import com.google.gson.reflect.TypeToken;
import app.iptv.model.StreamSource;
import java.util.List;

class ItemListTypeToken extends TypeToken<List<StreamSource>> {
	public ItemListTypeToken() {
	}
}
