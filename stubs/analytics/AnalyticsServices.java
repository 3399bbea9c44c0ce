// Stand-in for the four analytics services behind the trackers (Localytics, Omniture, Flurry, Google Analytics):
// it logs each event it is handed, with the service and key, under the tag "Analytics".
package analytics;

import android.util.Log;

import java.util.Map;

public class AnalyticsServices {
    public static void send(String service, String key, String screen, String action, Map<String, String> parameters) {
        Log.i("Analytics", service + " [" + key + "] " + (screen != null ? "screen " + screen : action + " " + parameters));
    }
}
