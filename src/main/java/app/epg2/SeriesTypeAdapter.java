package app.epg2;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import app.iptv.model.Series;

/**
 * Reads a stored Series override; anything that is not a JSON object reads as null.
 */
public final class SeriesTypeAdapter implements JsonDeserializer<Series> {
    public final Gson gson = new Gson();

    @Override
    public Series deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        return gson.fromJson(json, Series.class);
    }
}
