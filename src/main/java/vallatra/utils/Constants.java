package vallatra.utils;

import android.location.Location;

/**
 * Server roots and the last known device position, shared by the whole app.
 */
public class Constants {

    /** Fleet REST API root (vehicles, geofences, POIs, jobs, tracks). No trailing slash. */
    public static String GPS_GATE_SERVER = "http://api.fleet.example/api";

    /** Traffic API root (cameras, toll gates, incidents). No trailing slash. */
    public static String APPS_BUS_SERVER = "http://maps.traffic-service.example/api";

    /** Sign-in API root used by Oauth (server list, login, logout). No trailing slash. */
    public static String SIGN_IN_SERVER = GPS_GATE_SERVER + "/signin";

    /** Set when a search was started from the POI or geofence list. */
    public static boolean SEARCH_FROM_POI = false;
    public static boolean SEARCH_FROM_GEOFENCE = false;

    /** Last known device position, kept up to date by GPSTracker; 0/0 until a fix arrives. */
    public static double current_lat = 0;
    public static double current_lon = 0;
    public static Location currentLocation = new Location("");
}
