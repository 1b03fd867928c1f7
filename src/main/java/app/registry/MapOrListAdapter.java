package app.registry;

import app.xtream.model.SeriesDetails;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import ta.l_2;
import ta.m_2;
import ta.n_2;
import ta.o_2;
import ta.r_2;

/**
 * Accepts episodes in two shapes. An r_2 element becomes an EpisodeMapCopy built from a Map, and
 * an l_2 element becomes an EpisodesBySeason built from a List. Null and anything else give null.
 */
public final class MapOrListAdapter implements n_2<SeriesDetails.EpisodeMap>
{
    @Override
    public SeriesDetails.EpisodeMap a(o_2 json, m_2 context)
    {
        if (json != null)
        {
            if (json instanceof r_2)
            {
                Type targetType = new TargetMapToken().b;
                Map tData = (Map) ((wa.o_2.a_2) context).a(json, targetType);
                return new SeriesDetails.EpisodeMapCopy(tData);
            }

            if (json instanceof l_2)
            {
                Type targetType = new TargetListToken().b;
                List tData = (List) ((wa.o_2.a_2) context).a(json, targetType);
                return new SeriesDetails.EpisodesBySeason(tData);
            }

            return null;
        }

        return null;
    }
}
