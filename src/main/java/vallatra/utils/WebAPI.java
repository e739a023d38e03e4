/*
 * Most methods pass their arguments unchanged to one APIRetrievalHandler and return its result.
 * createJob and deletePoi take the handler's REST client for the fleet server and parse the JSON
 * text it returns. The two geocoding methods build a fresh APIRetrieval_ for each call, turn
 * Spring REST errors into java.io exceptions and map the answer's Data into a Poi.
 */
package vallatra.utils;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import vallatra.APIService.APIRetrievalHandler;
import vallatra.APIService.APIRetrieval_;
import vallatra.classes.Job;
import vallatra.classes.Poi;
import vallatra.classes.Poi_and_Category;
import vallatra.classes.Track_Fat_Points;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleTrack;

/**
 * Context-free REST calls. The fleet calls shared with APIRetrievalHandler go through it; job
 * creation, POI deletion and the geocoding service are made here.
 */
public class WebAPI {
    /**
     * Built once per WebAPI instance and shared by every call on that instance.
     */
    private final APIRetrievalHandler handler = new APIRetrievalHandler(null);

    public ArrayList<Track_Fat_Points> getTrackInfo(String appId, int serverId, String sessionId, String vehicleId,
                                                    String body) throws JSONException {
        return handler.getTrackInfo(appId, serverId, sessionId, vehicleId, body);
    }

    public List<VehicleTrack> getTrackList(String appId, int serverId, String sessionId, String vehicleId,
                                           String startDate, String endDate) throws JSONException {
        return handler.getTrackList(appId, serverId, sessionId, vehicleId, startDate, endDate);
    }

    public List<Vehicle> getVehicleInfoList(String sessionId, String appId, String viewId, String vehicleIds, int serverId,
                                            double lat, double lon, boolean immobilizer) throws JSONException {
        return handler.getVehicleInfoList(sessionId, appId, viewId, vehicleIds, serverId, lat, lon, immobilizer);
    }

    public List<Job> getJobList(String appId, String userId, String jobStateIds, int serverId, String sessionId, String query,
                                int mult, int sortCol, int sortOrder, double lat, double lon, String filterDate,
                                String filterDateEnd, boolean getAllMonth) throws JSONException {
        return handler.getJobList(appId, userId, jobStateIds, serverId, sessionId, query, mult, sortCol, sortOrder, lat, lon,
                filterDate, filterDateEnd, getAllMonth);
    }

    public Poi_and_Category getPoiList(String appId, int serverId, String sessionId, String query, int offset,
                                       String categoryIds, int sortCol, int sortOrder, double lat, double lon)
            throws JSONException {
        return handler.getPoiList(appId, serverId, sessionId, query, offset, categoryIds, sortCol, sortOrder, lat, lon);
    }

    public String updateJob(int serverId, String sessionId, int dispatchJobId, String appId, int userId, int jobStateId)
            throws JSONException {
        return handler.updateJob(serverId, sessionId, dispatchJobId, appId, userId, jobStateId);
    }

    /**
     * POST /dispatch/createjob. The caller URL-encodes description, date ("dd-MM-yyyy HH:mm") and
     * address; they are decoded here because the URI template encodes them again. Returns the
     * answer's Status.
     */
    public String createJob(int serverId, String sessionId, String appId, String userId, String workerId, String description,
                            String jobDate, double lat, double lon, String address, boolean autoDispatch)
            throws JSONException, UnsupportedEncodingException {
        // Numbers and the boolean go to the template as strings; if the answer has no Status key,
        // getString throws JSONException.
        String answer = handler.client(Constants.GPS_GATE_SERVER, sessionId).createJob(appId, userId, workerId, URLDecoder.decode(description, "UTF-8"),
                URLDecoder.decode(jobDate, "UTF-8"), String.valueOf(serverId), String.valueOf(lat), String.valueOf(lon),
                URLDecoder.decode(address, "UTF-8"), String.valueOf(autoDispatch));
        return new JSONObject(answer).getString("Status");
    }

    /** DELETE /pointofinterest/{id}: true when the server removed it. */
    public boolean deletePoi(String poiId, int serverId, String sessionId, String appId) throws JSONException {
        // isOk judges the parsed answer; a reply that is not JSON throws JSONException instead of
        // giving false.
        return APIRetrievalHandler.isOk(new JSONObject(handler.client(Constants.GPS_GATE_SERVER, sessionId).deletePoi(poiId, String.valueOf(serverId), appId)));
    }

    /** Geocoding answers as text; HTTP errors become ClientProtocolException, others IOException. */
    private static JSONObject geocode(boolean search, String... args) throws IOException, JSONException {
        // A new client for each call, with the consumer_secret header set before the request.
        APIRetrieval_ api = new APIRetrieval_(null);
        api.setHeader("consumer_secret", APIRetrievalHandler.CONSUMER_SECRET);
        try {
            // A search reads args[0] as the typed address; a reverse lookup reads args[0] and
            // args[1] as the latitude and longitude strings.
            return new JSONObject(search ? api.getLocationFromString(args[0]) : api.getStringFromLocation(args[0], args[1]));
        } catch (HttpStatusCodeException e) {
            throw new ClientProtocolException(e.getMessage(), e);
        } catch (RestClientException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * First match of the place search for a typed address: its position and address. No match
     * gives an empty Poi (0, 0, address "").
     */
    public Poi getLocationFromString(String address) throws ClientProtocolException, IOException, JSONException {
        JSONObject answer = geocode(true, address);
        JSONArray places = answer.optJSONArray("Data");
        Poi poi = new Poi();
        // Only the first place is used; a failed Status, a missing Data or an empty array all
        // leave the default Poi.
        if (APIRetrievalHandler.isOk(answer) && places != null && places.length() > 0) {
            JSONObject place = places.getJSONObject(0);
            poi.setName(place.optString("Name", ""));
            // Name and Address fall back to "", but a place without Latitude or Longitude throws
            // JSONException.
            poi.setLat(place.getDouble("Latitude"));
            poi.setLon(place.getDouble("Longitude"));
            poi.setPoiAdd(place.optString("Address", ""));
        }
        return poi;
    }

    /** Address of a position from the reverse geocoder; "" when none is known. */
    public Poi getStringFromLocation(double lat, double lon) throws ClientProtocolException, IOException, JSONException {
        JSONObject answer = geocode(false, String.valueOf(lat), String.valueOf(lon));
        JSONObject place = answer.optJSONObject("Data");
        Poi poi = new Poi();
        // The requested position is kept even when no address comes back.
        poi.setLat(lat);
        poi.setLon(lon);
        // isNull covers both a missing key and a JSON null, so neither ends up as the text "null".
        if (APIRetrievalHandler.isOk(answer) && place != null && !place.isNull("Address")) {
            poi.setPoiAdd(place.getString("Address"));
        }
        return poi;
    }
}
