/*
 * Gson deserializer that reads an episode's info object as EpisodeMovieInfo through the context,
 * so the adapters registered on that Gson instance apply to its fields.
 */
package app.registry;

import app.xtream.model.SeriesDetails;

import java.lang.reflect.Type;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A JsonObject element becomes SeriesDetails.Episode.EpisodeMovieInfo. Null and every other kind of
 * element give null.
 */
public final class TypedItemAdapter implements JsonDeserializer<SeriesDetails.Episode.EpisodeInfo>
{
    @Override
    public SeriesDetails.Episode.EpisodeInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        if (json != null)
        {
            if (json instanceof JsonObject)
            {
                // The requested type typeOfT is not consulted: every object element is read as
                // EpisodeMovieInfo.
                Type targetType = SeriesDetails.Episode.EpisodeMovieInfo.class;
                return (SeriesDetails.Episode.EpisodeInfo) context.deserialize(json, targetType);
            }

            return null;
        }

        return null;
    }
}
