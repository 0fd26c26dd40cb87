/*
 * Maps the active network's transports to a label: WiFi first, then Cellular, then Other, or None
 * when nothing can be read.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Describes the current internet connection for analytics.
 */
public class Connectivity {
    /** "WiFi", "Cellular", "Other" or "None". */
    public static String getInternetString(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and missing capabilities both end up as None.
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null) {
            return "None";
        }
        // WiFi is tested first, so a network with both transports reports WiFi.
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WiFi";
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "Cellular";
        }
        return "Other";
    }
}
