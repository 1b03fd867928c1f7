/*
 * Asks a native library for devices and returns a map from each device's base URL to the Integer
 * paired with it. The native library is loaded only by the constructor, so an instance must be
 * created before discoverDevices calls the static native discover. Errors are logged rather than
 * thrown.
 */
package se.elvinix.tvlibrary.core.sources.velrero;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class LibVelreRo
{
    public static LibVelreRo instance = null;
    
    public static HashMap discoverDevices()
    {
        HashMap ret = new HashMap<String, Integer>();
        try
        {
            // The result can be null, in which case an empty map is returned.
            Map output = LibVelreRo.discover();
            if (output != null)
            {
                for (Object entry : output.entrySet())
                {
                    Map.Entry entryMap = (Map.Entry)entry;
                    // Entries whose key is not a String are silently skipped.
                    if (entryMap.getKey() instanceof String)
                    {
                        Uri uri = Uri.parse((String)entryMap.getKey());
                        
                        String url = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 && uri.getPort() != 80 ? ":" + uri.getPort() : "");
                        
                        // Two keys that reduce to the same base URL collapse into one, and the
                        // later entry wins. A value that is not an Integer throws
                        // ClassCastException, which stops the loop; the entries added before it
                        // are still returned.
                        ret.put(url, (Integer)entryMap.getValue());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including one from the native call, is logged, and whatever was
            // collected so far is returned.
            Log.e(LibVelreRo.class.getName(), "Error while discovering devices", ex);
        }
        
        return ret;
    }
    
    public LibVelreRo()
    {
        System.loadLibrary("libhdhomerunJNI");
    }

    private static native Map<Object, Object> discover();
}
