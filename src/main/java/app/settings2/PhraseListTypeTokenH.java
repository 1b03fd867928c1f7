/*
 * Gson type token capturing List<NetworkLocation>, so lists deserialize with their element type.
 */
package app.settings2;

import com.google.gson.reflect.TypeToken;
import models.NetworkLocation;
import java.util.List;

class PhraseListTypeTokenH extends TypeToken<List<NetworkLocation>> {
	public PhraseListTypeTokenH() {
	}
}
