/*
 * Wraps a REST backend and two geocoding endpoints in one method per request, each returning the
 * raw response body as a String. The instance holds shared state that every request reads: rootUrl
 * prefixes all backend paths, and the availableHeaders map supplies the "sessionid" and
 * "consumer_secret" header values at call time. Setters must run before the requests that depend
 * on them, since each method copies those values into fresh HttpHeaders. Each request method
 * builds a map of URI variables that RestTemplate expands into the named placeholders of its URL
 * template, then calls exchange and returns getBody.
 */
package vallatra.APIService;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Not thread-confined: the header, cookie and root URL fields are plain mutable fields read by
 * every request, so a setter racing a request can give that request either value.
 */
public final class APIRetrieval_ implements APIRetrieval {
    private RestTemplate restTemplate;
    /**
     * Holds the last value given to setHttpBasicAuth, setBearerAuth or setAuthentication; each
     * call replaces the previous one.
     */
    private HttpAuthentication authentication;
    /**
     * Filled only through setCookie and read back through getCookie; duplicate keys overwrite the
     * earlier value.
     */
    private HashMap<String, String> availableCookies;
    /**
     * Lookup table for header values copied into requests; a key never set yields null from get,
     * and that null is what gets passed to HttpHeaders.set.
     */
    private HashMap<String, String> availableHeaders;
    /**
     * Starts empty, so until setRootUrl runs, each backend request uses only its path, e.g.
     * "/traffic/incidents".
     */
    private String rootUrl;

    public APIRetrieval_(Context context)
    {
        // The Context argument is not stored; only the template and the maps are built here.
        this.restTemplate = new RestTemplate();
        this.availableCookies = new HashMap<String, String>();
        this.availableHeaders = new HashMap<String, String>();
        this.rootUrl = "";
        // Only String and form converters remain, so every request body must be a String, a form
        // map or absent, and every response is read as raw text that the caller has to parse.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public void setRestTemplate(RestTemplate restTemplate) {
        // The replacement keeps its own converter list, so the String-and-form setup from the
        // constructor no longer applies unless the new template has it too.
        this.restTemplate = restTemplate;
    }

    @Override
    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    @Override
    public void setHttpBasicAuth(String username, String password) {
        // Replaces any authentication set earlier by setBearerAuth or setAuthentication.
        this.authentication = new HttpBasicAuthentication(username, password);
    }

    @Override
    public void setBearerAuth(String token) {
        // The anonymous class captures token, so a later setBearerAuth call is needed to change
        // it; the header value is "Bearer " plus the token, e.g. "Bearer abc".
        this.authentication = new HttpAuthentication() {
            @Override
            public String getHeaderValue() {
                return "Bearer " + token;
            }
        };
    }

    @Override
    public void setAuthentication(HttpAuthentication authentication) {
        this.authentication = authentication;
    }

    @Override
    public String getCookie(String key) {
        return this.availableCookies.get(key);
    }

    @Override
    public String getHeader(String key) {
        return this.availableHeaders.get(key);
    }

    @Override
    public void setCookie(String key, String token) {
        // put overwrites an existing value under the same key.
        this.availableCookies.put(key, token);
    }

    @Override
    public void setHeader(String key, String token) {
        // Values stored here take effect on the next request, because request methods read the map
        // each time rather than caching it.
        this.availableHeaders.put(key, token);
    }

    @Override
    public String getIncidentList() {
        // No request entity is passed, so none of the stored headers are sent; with the default
        // error handler a 4xx or 5xx status throws instead of returning a body.
        return restTemplate.exchange(rootUrl.concat("/traffic/incidents"), HttpMethod.GET, null, String.class).getBody();
    }

    @Override
    public String getCameraList() {
        // Same shape as getIncidentList: a bare GET with no headers and the body returned as text.
        return restTemplate.exchange(rootUrl.concat("/traffic/trafficcameras"), HttpMethod.GET, null, String.class).getBody();
    }

    @Override
    public String getTollList() {
        // Same shape as getIncidentList, against the toll gate path.
        return restTemplate.exchange(rootUrl.concat("/traffic/tollgates"), HttpMethod.GET, null, String.class).getBody();
    }

    @Override
    public String getPoiCategoryList(String appid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Both headers are looked up now, so the values sent are those present in availableHeaders
        // at the moment of this call.
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // A header-only entity; a GET carries no body, but exchange needs the entity to send the
        // headers.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("serverid", serverid);
        // Placeholders are filled by name from params, so the map's insertion order does not
        // matter; each name in braces must exist as a key or expansion fails.
        return restTemplate.exchange(rootUrl.concat("/PoiCategory/All?appId={appid}&serverId={serverid}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getTrackList(String serverid, String applicationid, String userid, String startdate, String enddate) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("enddate", enddate);
        params.put("applicationid", applicationid);
        params.put("startdate", startdate);
        params.put("userid", userid);
        params.put("serverid", serverid);
        // The userid argument fills the vehicleId query parameter, and applicationid fills appId.
        return restTemplate.exchange(rootUrl.concat("/track/GetTrips?appId={applicationid}&vehicleId={userid}&startDate={startdate}&endDate={enddate}&serverId={serverid}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getVehicleSummary(String appid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("serverid", serverid);
        // Unlike most other backend calls, the query key here is lowercase "appid"; the
        // placeholder name and the map key both stay "appid".
        return restTemplate.exchange(rootUrl.concat("/vehiclesummary/getsummary?appid={appid}&serverId={serverid}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getVehicleList(String query, String pagesize, String offset, String appid, String sortCol, String sortorder, String viewid, String serverid, String lat, String lon, String vehicleids) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        // Eleven variables, one per placeholder; keys match placeholder names exactly, including
        // the mixed-case "sortCol".
        Map<String, String> params = new HashMap<>();
        params.put("sortCol", sortCol);
        params.put("viewid", viewid);
        params.put("offset", offset);
        params.put("query", query);
        params.put("appid", appid);
        params.put("pagesize", pagesize);
        params.put("sortorder", sortorder);
        params.put("lon", lon);
        params.put("serverid", serverid);
        params.put("lat", lat);
        params.put("vehicleids", vehicleids);
        // Template expansion encodes each value, so a query such as "a b" reaches the server as
        // "a%20b"; the sort column travels as "sortcol" and the order as "sOrder".
        return restTemplate.exchange(rootUrl.concat("/Vehicle/GetVehicles?query={query}&pageSize={pagesize}&offset={offset}&appId={appid}&sortcol={sortCol}&sOrder={sortorder}&viewId={viewid}&serverId={serverid}&latitude={lat}&longitude={lon}&vehicleIds={vehicleids}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getGeofenceList(String appid, String serverid, String encodedQuery, String size, String offset, String sortcolumn, String sortorder, String lat, String lon) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        // Keys are the placeholder names, which do not always match the query parameter names:
        // "size" fills pageSize and "sortcolumn" fills sortCol.
        Map<String, String> params = new HashMap<>();
        params.put("encodedQuery", encodedQuery);
        params.put("size", size);
        params.put("offset", offset);
        params.put("sortcolumn", sortcolumn);
        params.put("appid", appid);
        params.put("sortorder", sortorder);
        params.put("lon", lon);
        params.put("serverid", serverid);
        params.put("lat", lat);
        // The encodedQuery value goes through the same template encoding as every other variable.
        return restTemplate.exchange(rootUrl.concat("/Geofence/all?appId={appid}&serverId={serverid}&query={encodedQuery}&pageSize={size}&offset={offset}&sortCol={sortcolumn}&sOrder={sortorder}&latitude={lat}&longitude={lon}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getVehicleInfoList(String applicationid, String viewid, String vehicleids, String serverid, String lat, String lon, boolean getImmoblizerStatus) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        // Typed Map<String, Object> so the boolean can be stored; expansion turns it into text,
        // giving getImmoblizerStatus=true or getImmoblizerStatus=false.
        Map<String, Object> params = new HashMap<>();
        params.put("viewid", viewid);
        params.put("lon", lon);
        params.put("applicationid", applicationid);
        params.put("serverid", serverid);
        params.put("lat", lat);
        params.put("immobilize", getImmoblizerStatus);
        params.put("vehicleids", vehicleids);
        return restTemplate.exchange(rootUrl.concat("/Vehicle/GetUpdates?vehicleIds={vehicleids}&appId={applicationid}&viewId={viewid}&serverId={serverid}&latitude={lat}&longitude={lon}&getImmoblizerStatus={immobilize}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getVideoList(String serverid, String userid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("serverid", serverid);
        params.put("userid", userid);
        // The userid argument is sent under the "user_id" query parameter, with an underscore
        // unlike the camel-case names elsewhere.
        return restTemplate.exchange(rootUrl.concat("/camera/GetForUser?serverId={serverid}&user_id={userid}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getJobList(String appid, String userid, String jobstateid, String query, String size, String offset, String serverid, String sortcol, String sortorder, String lat, String lon, String filterDate, String futureJob, String filterDateEnd) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        // Fourteen variables; the page size is stored under "psize" to match the {psize}
        // placeholder, and futureJob under "getfuturejob" for getFutureJobs.
        Map<String, String> params = new HashMap<>();
        params.put("offset", offset);
        params.put("query", query);
        params.put("lon", lon);
        params.put("userid", userid);
        params.put("serverid", serverid);
        params.put("psize", size);
        params.put("sortcol", sortcol);
        params.put("filterdate", filterDate);
        params.put("filterdateend", filterDateEnd);
        params.put("appid", appid);
        params.put("sortorder", sortorder);
        params.put("jobstateid", jobstateid);
        params.put("getfuturejob", futureJob);
        params.put("lat", lat);
        // The path ends in "/dispatch/" followed directly by the query string, so the trailing
        // slash is part of the requested path.
        return restTemplate.exchange(rootUrl.concat("/dispatch/?appId={appid}&userId={userid}&jobStateId={jobstateid}&query={query}&pageSize={psize}&offset={offset}&serverId={serverid}&sortCol={sortcol}&sOrder={sortorder}&latitude={lat}&longitude={lon}&filterDate={filterdate}&getFutureJobs={getfuturejob}&filterDateEnd={filterdateend}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getPoiList(String appid, String query, String offset, String size, String serverid, String catids, String sortcol, String sortorder, String lat, String lon) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        // The catids argument goes in under the singular key "catid", and sortorder under
        // "sortOrder" with a capital O, each matching its placeholder.
        params.put("catid", catids);
        params.put("sortcol", sortcol);
        params.put("offset", offset);
        params.put("size", size);
        params.put("appid", appid);
        params.put("query", query);
        params.put("sortOrder", sortorder);
        params.put("lon", lon);
        params.put("serverid", serverid);
        params.put("lat", lat);
        return restTemplate.exchange(rootUrl.concat("/PointOfInterest/All?appId={appid}&query={query}&offset={offset}&pageSize={size}&serverId={serverid}&categoryIds={catid}&sortCol={sortcol}&sOrder={sortOrder}&latitude={lat}&longitude={lon}"), HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getLocationFromString(String location) {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Only the consumer_secret header is sent here; no sessionid, unlike the backend calls.
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("location", location);
        // Uses a fixed absolute URL instead of rootUrl, so setRootUrl has no effect on geocoding,
        // and always asks for page 1.
        return restTemplate.exchange("https://maps.geoservice.example/api/Places/SearchPlace?query={location}&page=1", HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getStringFromLocation(String lat, String lon) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("lon", lon);
        params.put("lat", lat);
        // Both variables sit in one parameter, so lat "1.5" and lon "2.5" expand to
        // "latlng=1.5,2.5".
        return restTemplate.exchange("https://maps.geoservice.example/api/Places/ReverseGeocode?latlng={lat},{lon}", HttpMethod.GET, requestEntity, String.class, params).getBody();
    }

    @Override
    public String toggleVideo(String serverid, String userid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // An empty form map as the body makes the FormHttpMessageConverter write it as a form; all
        // real data travels in the query string.
        MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
        HttpEntity<?> requestEntity = new HttpEntity<Object>(map, requestHeaders);
        Map<String, String> params = new HashMap<>();
        // The userid argument is stored under "vehicleid" and sent as "user_id"; the map key only
        // has to match the placeholder, not the parameter name.
        params.put("vehicleid", userid);
        params.put("serverid", serverid);
        // POST with the empty form body; the response text is returned the same way as for the GET
        // calls.
        return restTemplate.exchange(rootUrl.concat("/camera/ToggleStreaming?serverId={serverid}&user_id={vehicleid}"), HttpMethod.POST, requestEntity, String.class, params).getBody();
    }

    @Override
    public String closeEvent(String appid, String eventid, String userid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // Same empty-form pattern as toggleVideo; the event and user identifiers go only in the
        // query string.
        MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
        HttpEntity<?> requestEntity = new HttpEntity<Object>(map, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("eventid", eventid);
        params.put("appid", appid);
        params.put("userid", userid);
        params.put("serverid", serverid);
        return restTemplate.exchange(rootUrl.concat("/Vehicle/CloseEvent?appId={appid}&eventId={eventid}&userId={userid}&serverId={serverid}"), HttpMethod.POST, requestEntity, String.class, params).getBody();
    }

    @Override
    public String createJob(String appid, String userid, String workerid, String description, String jobDate, String serverid, String lat, String lon, String address, String autodispatch) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // Every job field, including description and address, is sent as a query parameter, with
        // the form body left empty.
        MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
        HttpEntity<?> requestEntity = new HttpEntity<Object>(map, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("date", jobDate);
        params.put("workerid", workerid);
        params.put("address", address);
        params.put("appid", appid);
        params.put("lon", lon);
        params.put("autodispatch", autodispatch);
        params.put("userid", userid);
        params.put("serverid", serverid);
        params.put("lat", lat);
        params.put("desc", description);
        // Template expansion encodes free text such as description and address, so spaces and
        // reserved characters survive the trip in the query string.
        return restTemplate.exchange(rootUrl.concat("/dispatch/createjob?appId={appid}&userId={userid}&workerId={workerid}&description={desc}&jobScheduleDate={date}&serverId={serverid}&latitude={lat}&longitude={lon}&address={address}&autoDispatch={autodispatch}"), HttpMethod.POST, requestEntity, String.class, params).getBody();
    }

    @Override
    public String addPoi(String poi, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // The content type of the body is taken from availableHeaders, so the caller sets it with
        // setHeader("Content-Type", ...) before calling; the String converter writes the poi text
        // as is.
        requestHeaders.set("Content-Type", this.availableHeaders.get("Content-Type"));
        // The poi String becomes the body as given; no conversion or validation happens here.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(poi, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("serverid", serverid);
        return restTemplate.exchange(rootUrl.concat("/pointofinterest?serverId={serverid}"), HttpMethod.POST, requestEntity, String.class, params).getBody();
    }

    @Override
    public String getTrackInfo(String trackInfos, String appid, String vehicleid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // The trackInfos String is the body, but no Content-Type is copied from availableHeaders
        // here, so the String converter chooses the content type.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(trackInfos, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("vehicleid", vehicleid);
        params.put("serverid", serverid);
        return restTemplate.exchange(rootUrl.concat("/track/GetTrackDataBatch?appId={appid}&vehicleId={vehicleid}&serverId={serverid}"), HttpMethod.POST, requestEntity, String.class, params).getBody();
    }

    @Override
    public String editPoi(String poi, String poiid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // Same content-type handling as addPoi: the value comes from availableHeaders at call
        // time.
        requestHeaders.set("Content-Type", this.availableHeaders.get("Content-Type"));
        HttpEntity<?> requestEntity = new HttpEntity<Object>(poi, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("poi", poiid);
        params.put("serverid", serverid);
        // The poi id is expanded into the path segment through {poi}, and the body carries the
        // updated poi text, sent with PUT.
        return restTemplate.exchange(rootUrl.concat("/pointofinterest/{poi}?serverId={serverid}"), HttpMethod.PUT, requestEntity, String.class, params).getBody();
    }

    @Override
    public String updateJob(String jobid, String appid, String userid, String jobstateid, String serverid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // PUT with an empty form body; the job id goes into the path and the new state and other
        // fields into the query string.
        MultiValueMap<String, String> map= new LinkedMultiValueMap<String, String>();
        HttpEntity<?> requestEntity = new HttpEntity<Object>(map, requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("jobid", jobid);
        params.put("appid", appid);
        params.put("jobstateid", jobstateid);
        params.put("userid", userid);
        params.put("serverid", serverid);
        return restTemplate.exchange(rootUrl.concat("/dispatch/{jobid}?appId={appid}&userId={userid}&jobStateId={jobstateid}&serverId={serverid}"), HttpMethod.PUT, requestEntity, String.class, params).getBody();
    }

    @Override
    public String deletePoi(String poiid, String serverid, String appid) {
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.set("sessionid", this.availableHeaders.get("sessionid"));
        requestHeaders.set("consumer_secret", this.availableHeaders.get("consumer_secret"));
        // A header-only entity, so the DELETE carries no body.
        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        Map<String, String> params = new HashMap<>();
        params.put("appid", appid);
        params.put("poi", poiid);
        params.put("serverid", serverid);
        // The poi id fills the path segment and appId is added as a query parameter, which editPoi
        // does not send.
        return restTemplate.exchange(rootUrl.concat("/pointofinterest/{poi}?serverId={serverid}&appId={appid}"), HttpMethod.DELETE, requestEntity, String.class, params).getBody();
    }
}
