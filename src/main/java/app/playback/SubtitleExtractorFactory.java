package app.playback;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class SubtitleExtractorFactory implements t2.r_2 {

    public final t2.l_2 delegate;

    /**
     * The delegate is set up with a single CEA-608 format list, under the same lock the setters
     * use.
     */
    public SubtitleExtractorFactory() {
        t2.l_2 delegate = new t2.l_2();
        n1.m_2.a_2 formatBuilder = new n1.m_2.a_2();
        formatBuilder.o = n1.s_2.p("application/cea-608");
        m8.a1_2 formats = m8.w_2.r(new n1.m_2(formatBuilder));
        synchronized (delegate) {
            delegate.u = m8.w_2.n(formats);
        }
        this.delegate = delegate;
    }

    @Override
    public final t2.o_2[] a(Uri uri, Map<String, List<String>> map) {
        List<t2.o_2> extractorsList =
                new ArrayList<>(Arrays.asList(delegate.a(uri, map)));
        // CustomExtractor goes at index 0, so it comes before every extractor the delegate
        // returns.
        extractorsList.add(0, new CustomExtractor());
        return (t2.o_2[]) extractorsList.toArray(new t2.o_2[0]);
    }

    /**
     * Each setter writes under the delegate's lock, the same lock the constructor used.
     */
    public final void setReadyFlag() {
        t2.l_2 delegate = this.delegate;
        synchronized (delegate) {
            delegate.s = true;
        }
    }

    public final void setLimit(int limit) {
        t2.l_2 delegate = this.delegate;
        synchronized (delegate) {
            delegate.t = limit;
        }
    }

    public final void setMode(int mode) {
        t2.l_2 delegate = this.delegate;
        synchronized (delegate) {
            delegate.B = mode;
        }
    }
}
