package vallatra.APIService;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import vallatra.classes.CameraGroup;
import vallatra.classes.FatPoint;
import vallatra.classes.IncidentGroup;
import vallatra.classes.Job;
import vallatra.classes.Poi;
import vallatra.classes.PoiCategory;
import vallatra.classes.Poi_and_Category;
import vallatra.classes.Tolls;
import vallatra.classes.TrackPoint;
import vallatra.classes.Track_Fat_Points;
import vallatra.classes.Vehicle;
import vallatra.classes.VehicleTrack;
import vallatra.utils.Constants;

/**
 * Typed calls over APIRetrieval_: each method builds a client on the right root URL, sends the
 * session headers, and turns the text answer into model objects. The fleet API answers
 * {"Status":..,"Data":..}; a Status other than "ok" (any case) makes the list methods return null
 * (session refused), a null Data gives an empty list. Network and HTTP errors are thrown, so
 * callers run these off the main thread inside try/catch.
 */
public class APIRetrievalHandler {
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    // Root of the incidents feed (IncidentFragment sets the same root on its own client).
    static final String INCIDENT_SERVER = "http://maps.fleet.example/api";
    static final int JOB_PAGE_SIZE = 1000;
    static final int POI_PAGE_SIZE = 10;

    private final Context context;

    public APIRetrievalHandler(Context context) {
        this.context = context;
    }

    public APIRetrieval_ client(String rootUrl, String sessionId) {
        APIRetrieval_ api = new APIRetrieval_(context);
        api.setRootUrl(rootUrl);
        api.setHeader("sessionid", sessionId);
        api.setHeader("consumer_secret", CONSUMER_SECRET);
        return api;
    }

    public static boolean isOk(JSONObject answer) throws JSONException {
        return !answer.has("Status") || answer.getString("Status").equalsIgnoreCase("ok");
    }

    /** Data array of an envelope answer; null when Status is not ok, empty when Data is null. */
    static JSONArray dataArray(String body) throws JSONException {
        JSONObject answer = new JSONObject(body);
        if (!isOk(answer)) {
            return null;
        }
        return answer.isNull("Data") ? new JSONArray() : answer.getJSONArray("Data");
    }

    private static List<Vehicle> vehicles(String body, boolean loadingStatus) throws JSONException {
        JSONArray array = dataArray(body);
        if (array == null) {
            return null;
        }
        List<Vehicle> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Vehicle vehicle = new Vehicle(array.getJSONObject(i));
            vehicle.setLoadingStatusBoolean(loadingStatus);
            list.add(vehicle);
        }
        return list;
    }

    /** GET /Vehicle/GetUpdates: live state of the given vehicles (comma-separated UserIds). */
    public List<Vehicle> getVehicleInfoList(String sessionId, String appId, String viewId, String vehicleIds, int serverId,
                                            double lat, double lon, boolean immobilizer) throws JSONException {
        return vehicles(client(Constants.GPS_GATE_SERVER, sessionId).getVehicleInfoList(appId, viewId, vehicleIds,
                String.valueOf(serverId), String.valueOf(lat), String.valueOf(lon), immobilizer), false);
    }

    /** GET /Vehicle/GetVehicles: one page of the vehicles of a view; their live state is still to load. */
    public List<Vehicle> getVehicleList(String sessionId, String query, int pageSize, int offset, String appId, int sortCol,
                                        int sortOrder, String viewId, int serverId, double lat, double lon,
                                        String vehicleIds) throws JSONException {
        return vehicles(client(Constants.GPS_GATE_SERVER, sessionId).getVehicleList(query, String.valueOf(pageSize),
                String.valueOf(offset), appId, String.valueOf(sortCol), String.valueOf(sortOrder), viewId,
                String.valueOf(serverId), String.valueOf(lat), String.valueOf(lon), vehicleIds), true);
    }

    /** GET /track/GetTrips: the trips of one vehicle between two UTC timestamps. */
    public List<VehicleTrack> getTrackList(String appId, int serverId, String sessionId, String vehicleId, String startDate,
                                           String endDate) throws JSONException {
        JSONArray array = dataArray(client(Constants.GPS_GATE_SERVER, sessionId).getTrackList(String.valueOf(serverId),
                appId, vehicleId, startDate, endDate));
        if (array == null) {
            return null;
        }
        List<VehicleTrack> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            tracks.add(new VehicleTrack(array.getJSONObject(i)));
        }
        return tracks;
    }

    /**
     * POST /track/GetTrackDataBatch with the JSON array of wanted trips as body. Data holds one
     * {"TrackPoints":[..],"FatPoints":[..]} per trip, in request order. Never null.
     */
    public ArrayList<Track_Fat_Points> getTrackInfo(String appId, int serverId, String sessionId, String vehicleId,
                                                    String body) throws JSONException {
        ArrayList<Track_Fat_Points> result = new ArrayList<>();
        JSONArray array = dataArray(client(Constants.GPS_GATE_SERVER, sessionId).getTrackInfo(body, appId, vehicleId,
                String.valueOf(serverId)));
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject trip = array.getJSONObject(i);
            Track_Fat_Points points = new Track_Fat_Points();
            JSONArray trackPoints = trip.optJSONArray("TrackPoints");
            for (int j = 0; trackPoints != null && j < trackPoints.length(); j++) {
                points.addTrackPoint(new TrackPoint(trackPoints.getJSONObject(j)));
            }
            JSONArray fatPoints = trip.optJSONArray("FatPoints");
            for (int j = 0; fatPoints != null && j < fatPoints.length(); j++) {
                points.addFatPoint(new FatPoint(fatPoints.getJSONObject(j)));
            }
            result.add(points);
        }
        return result;
    }

    /** POST /Vehicle/CloseEvent: true when the server closed the event. */
    public boolean closeEvent(String sessionId, String appId, int eventId, int userId, int serverId) throws JSONException {
        return isOk(new JSONObject(client(Constants.GPS_GATE_SERVER, sessionId).closeEvent(appId,
                String.valueOf(eventId), String.valueOf(userId), String.valueOf(serverId))));
    }

    /**
     * GET /dispatch/: the jobs in the given states. filterDateEnd "" asks for the single day
     * filterDate (dd-MM-yyyy), else [filterDate, filterDateEnd); getAllMonth is sent as getFutureJobs.
     */
    public List<Job> getJobList(String appId, String userId, String jobStateIds, int serverId, String sessionId, String query,
                                int mult, int sortCol, int sortOrder, double lat, double lon, String filterDate,
                                String filterDateEnd, boolean getAllMonth) throws JSONException {
        JSONArray array = dataArray(client(Constants.GPS_GATE_SERVER, sessionId).getJobList(appId, userId, jobStateIds, query,
                String.valueOf(JOB_PAGE_SIZE), String.valueOf(mult * JOB_PAGE_SIZE), String.valueOf(serverId),
                String.valueOf(sortCol), String.valueOf(sortOrder), String.valueOf(lat), String.valueOf(lon), filterDate,
                String.valueOf(getAllMonth), filterDateEnd));
        if (array == null) {
            return null;
        }
        List<Job> jobs = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            jobs.add(new Job(array.getJSONObject(i)));
        }
        return jobs;
    }

    /** PUT /dispatch/{id}: moves a job to jobStateId; returns the answer's Status ("OK" on success). */
    public String updateJob(int serverId, String sessionId, int dispatchJobId, String appId, int userId, int jobStateId)
            throws JSONException {
        return new JSONObject(client(Constants.GPS_GATE_SERVER, sessionId).updateJob(String.valueOf(dispatchJobId), appId,
                String.valueOf(userId), String.valueOf(jobStateId), String.valueOf(serverId))).getString("Status");
    }

    /**
     * GET /PointOfInterest/All (a page of 10 from offset) plus GET /PoiCategory/All. Null when the
     * POI answer's Status is not ok.
     */
    public Poi_and_Category getPoiList(String appId, int serverId, String sessionId, String query, int offset,
                                       String categoryIds, int sortCol, int sortOrder, double lat, double lon)
            throws JSONException {
        APIRetrieval_ api = client(Constants.GPS_GATE_SERVER, sessionId);
        JSONArray pois = dataArray(api.getPoiList(appId, query, String.valueOf(offset), String.valueOf(POI_PAGE_SIZE),
                String.valueOf(serverId), categoryIds, String.valueOf(sortCol), String.valueOf(sortOrder),
                String.valueOf(lat), String.valueOf(lon)));
        if (pois == null) {
            return null;
        }
        Poi_and_Category result = new Poi_and_Category();
        for (int i = 0; i < pois.length(); i++) {
            result.addPoi(new Poi(pois.getJSONObject(i)));
        }
        JSONArray categories = dataArray(api.getPoiCategoryList(appId, String.valueOf(serverId)));
        for (int i = 0; categories != null && i < categories.length(); i++) {
            result.addPoiCat(new PoiCategory(categories.getJSONObject(i)));
        }
        return result;
    }

    /** POST /pointofinterest with Poi.toJSON() as JSON body; returns the answer text. */
    public String addPoi(int serverId, String sessionId, String poiJson) {
        APIRetrieval_ api = client(Constants.GPS_GATE_SERVER, sessionId);
        api.setHeader("Content-Type", "application/json;charset=UTF-8");
        return api.addPoi(poiJson, String.valueOf(serverId));
    }

    /** PUT /pointofinterest/{id} with Poi.toJSON() as JSON body; returns the answer text. */
    public String editPoi(String poiId, int serverId, String sessionId, String poiJson) {
        APIRetrieval_ api = client(Constants.GPS_GATE_SERVER, sessionId);
        api.setHeader("Content-Type", "application/json;charset=UTF-8");
        return api.editPoi(poiJson, poiId, String.valueOf(serverId));
    }

    /** GET /vehiclesummary/getsummary: the Data object (Total, EngineSummary, OnlineSummary, MovingSummary) or null. */
    public JSONObject getVehicleSummary(String sessionId, String appId, String serverId) throws JSONException {
        JSONObject answer = new JSONObject(client(Constants.GPS_GATE_SERVER, sessionId).getVehicleSummary(appId, serverId));
        return isOk(answer) ? answer.optJSONObject("Data") : null;
    }

    /** GET {APPS_BUS_SERVER}/traffic/trafficcameras: a bare array of camera groups. */
    public List<CameraGroup> getCameraList() throws JSONException {
        JSONArray array = new JSONArray(client(Constants.APPS_BUS_SERVER, "").getCameraList());
        List<CameraGroup> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            groups.add(new CameraGroup(array.getJSONObject(i)));
        }
        return groups;
    }

    /** GET {incidents root}/traffic/incidents: a bare array of incident groups. */
    public List<IncidentGroup> getIncidentList() throws JSONException {
        JSONArray array = new JSONArray(client(INCIDENT_SERVER, "").getIncidentList());
        ArrayList<IncidentGroup> groups = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            groups.add(new IncidentGroup(array.getJSONObject(i)));
        }
        return groups;
    }

    /** GET {APPS_BUS_SERVER}/traffic/tollgates: a bare array of toll gates. */
    public List<Tolls> getTollList() throws JSONException {
        JSONArray array = new JSONArray(client(Constants.APPS_BUS_SERVER, "").getTollList());
        List<Tolls> tolls = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            tolls.add(new Tolls(array.getJSONObject(i)));
        }
        return tolls;
    }
}
