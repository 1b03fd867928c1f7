package app.registry;

import app.xtream.model.SeriesDetails;

import java.lang.reflect.Type;

import ta.m_2;
import ta.n_2;
import ta.o_2;
import ta.r_2;

/**
 * An r_2 element becomes SeriesDetails.Episode.EpisodeMovieInfo. Null and every other kind of
 * element give null.
 */
public final class TypedItemAdapter implements n_2<SeriesDetails.Episode.EpisodeInfo>
{
    @Override
    public SeriesDetails.Episode.EpisodeInfo a(o_2 json, m_2 context)
    {
        if (json != null)
        {
            if (json instanceof r_2)
            {
                Type targetType = SeriesDetails.Episode.EpisodeMovieInfo.class;
                return (SeriesDetails.Episode.EpisodeInfo) ((wa.o_2.a_2) context).a(json, targetType);
            }

            return null;
        }

        return null;
    }
}
