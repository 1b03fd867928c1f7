// Stand-in for androidx.tvprovider:tvprovider (not served on Maven Central): ChannelLogoUtils,
// only the member the app calls. Like the library, it copies the image at logoUri into the TV
// provider's logo of the channel.
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.InputStream;
import java.io.OutputStream;

public class ChannelLogoUtils {
    public static boolean storeChannelLogo(Context context, long channelId, Uri logoUri) {
        try (InputStream in = context.getContentResolver().openInputStream(logoUri);
             OutputStream out = context.getContentResolver().openOutputStream(TvContract.buildChannelLogoUri(channelId))) {
            if (in == null || out == null)
                return false;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
