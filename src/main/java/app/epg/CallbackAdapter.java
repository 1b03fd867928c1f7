/*
 * Acts as a LiveData observer, a stream progress listener and the implementation of two more
 * interfaces, all over one stored target object. onChanged picks its branch from kind. The other
 * methods ignore kind and cast target directly, so the target given to the constructor must match
 * the entry point the instance is handed to. The StalkerProvider constructor stores only the
 * callback and sets kind 5.
 */
package app.epg;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Observer;

import java.io.Closeable;

import api.response.StreamLinkResponse;
import app.epg2.EpgSource;
import app.epg2.ResultCallback;
import app.iptv.model.Programme;
import app.movielink.StalkerProvider;
import app.settings.TvSettings;
import se.elvinix.tvlibrary.core.ui.vod.MovieBrowseFragment;

// Shared callback whose behaviour is selected by kind.
public final class CallbackAdapter
    implements
    Observer,
    w4.b_2.c_2,
    EpgSource.StreamProgressListener,
    q1.p_2.a_2
{
    public final int kind;
    public final Object target;

    @Override
    public final void b(Object obj) {
        v1.w0_2 state = (v1.w0_2) target;
        ((n1.u_2.b_2) obj).u(state.f);
    }

    @Override
    public final void onChanged(Object obj) {
        // Kind 0 needs an EpgDataLoader target, kind 2 a TvSettings.Page, and any other kind a
        // MovieGridFragment.
        switch (kind) {
        case 0: {
            EpgDataLoader epgDataLoader = (EpgDataLoader) target;
            Long value = (Long) obj;
            // A null value does nothing beyond the null check on the loader; any non-null id
            // clears the loader's recent channels for its activity.
            if (value == null) {
                epgDataLoader.getClass();
            } else {
                epgDataLoader.clearRecentChannels(epgDataLoader.activity);
            }
            return;
        }
        case 2: {
            TvSettings.Page page = (TvSettings.Page) target;
            Integer value = (Integer) obj;
            page.refresh();
            return;
        }
        default: {
            MovieBrowseFragment.MovieGridFragment gridFragment = (MovieBrowseFragment.MovieGridFragment) target;
            ((Integer) obj).getClass();
            MovieBrowseFragment.GridAdapter adapter = gridFragment.adapter;
            if (adapter != null && adapter.items.size() > 0) {
                MovieBrowseFragment.GridAdapter currentAdapter = gridFragment.adapter;
                currentAdapter.b(0, currentAdapter.items.size());
            }
            return;
        }
        }
    }

    @Override
    public final w4.b_2 a(w4.b_2.b_3 configuration) {
        Context context = (Context) target;
        String name = configuration.b;
        w4.b_2.a_2 callback = configuration.c;
        // Null and empty names are both rejected before construction, so the returned object
        // always has a non-empty name.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.");
        }
        return new x4.f_2(context, name, callback, true, true);
    }

    @Override
    public final void onStreamProgress(Closeable closeable, int i) {
        ResultCallback callback;
        callback = (ResultCallback) target;
        Programme result = null;
        // Only an lf.e0_2 body is parsed. Any other closeable, a null response or payload, or a
        // parsing exception leaves result null, and the callback below still runs once.
        try {
            if (closeable instanceof lf.e0_2) {
                ta.i_2 parser = new ta.i_2();
                String json = ((lf.e0_2) closeable).a();
                StreamLinkResponse resp = (StreamLinkResponse) parser.d(StreamLinkResponse.class, json);

                if (resp != null && resp.getPayload() != null
                        && resp.getPayload().a() != null) {
                    result = new Programme((String) null,
                            StalkerProvider.extractUrl(resp.getPayload().a()));
                }
            }
        } catch (Exception ex) {
            Log.e("ri.b", "Unhandled exception when getting series stream details", ex);
        }
        callback.onResult(result);
    }

    public CallbackAdapter(int i, Object obj) {
        kind = i;
        target = obj;
    }

    public CallbackAdapter(StalkerProvider provider, ResultCallback callback) {
        kind = 5;
        target = callback;
    }
}
