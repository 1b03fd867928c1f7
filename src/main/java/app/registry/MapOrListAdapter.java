package app.registry;

import app.xtream.model.SeriesDetails;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Accepts episodes in two shapes. A JsonObject element becomes an EpisodeMapCopy built from a Map, and
 * a JsonArray element becomes an EpisodesBySeason built from a List. Null and anything else give null.
 */
public final class MapOrListAdapter implements JsonDeserializer<SeriesDetails.EpisodeMap>
{
    @Override
    public SeriesDetails.EpisodeMap deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        if (json != null)
        {
            if (json instanceof JsonObject)
            {
                Type targetType = new TargetMapToken().getType();
                Map tData = (Map) context.deserialize(json, targetType);
                return new SeriesDetails.EpisodeMapCopy(tData);
            }

            if (json instanceof JsonArray)
            {
                Type targetType = new TargetListToken().getType();
                List tData = (List) context.deserialize(json, targetType);
                return new SeriesDetails.EpisodesBySeason(tData);
            }

            return null;
        }

        return null;
    }
}
