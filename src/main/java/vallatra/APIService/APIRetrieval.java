/*
 * Declares a REST client contract; AndroidAnnotations generates the implementation that sends HTTP
 * requests for geocoding, dispatch jobs, vehicles, points of interest, geofences, traffic data,
 * trips and camera streams. Every call returns the raw response body as a String, so callers must
 * parse the results themselves. Configure the client before calling it: setRootUrl supplies the
 * base for relative paths, and setHeader stores the header values that annotated methods attach to
 * their requests.
 */
package vallatra.APIService;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Delete;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Put;
import org.androidannotations.rest.spring.annotations.RequiresHeader;
import org.androidannotations.rest.spring.annotations.Rest;
import org.androidannotations.rest.spring.api.RestClientHeaders;
import org.androidannotations.rest.spring.api.RestClientSupport;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * StringHttpMessageConverter is the only registered converter, so bodies are sent and received as
 * plain text. A body passed to addPoi or editPoi must already be serialized by the caller.
 */
@Rest(converters = { StringHttpMessageConverter.class })
public interface APIRetrieval extends RestClientSupport,RestClientHeaders {

    // The URL is absolute, so this call ignores the root URL. The {location} placeholder is filled
    // from the parameter named location, and only consumer_secret is required, not sessionid.
    @Get("https://maps.service.example/api/Places/SearchPlace?query={location}&page=1")
    @RequiresHeader({"consumer_secret"})
    String getLocationFromString(@Path String location);

    // The explicit @Path names map latitude and longitude onto {lat} and {lon}, which are joined
    // by a comma into one latlng value. For example, "1.35" and "103.8" give latlng=1.35,103.8.
    @Get("https://maps.service.example/api/Places/ReverseGeocode?latlng={lat},{lon}")
    @RequiresHeader({"consumer_secret"})
    String getStringFromLocation(@Path("lat") String latitude,@Path("lon") String longitude);

    // The concatenated pieces form one URL template. Each of the fourteen placeholders is bound by
    // parameter name, and every value is a String, so numbers such as page size and offset must be
    // formatted by the caller.
    @Get("/dispatch/?appId={appid}&userId={userid}&jobStateId={jobstateid}&query={query}&pageSize={psize}&offset={offset}&serverId={serverid}" +
    "&sortCol={sortcol}&sOrder={sortorder}&latitude={lat}&longitude={lon}&filterDate={filterdate}&getFutureJobs={getfuturejob}" +
    "&filterDateEnd={filterdateend}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getJobList(@Path String appid,@Path String userid,@Path String jobstateid,@Path String query,@Path String psize,
                  @Path String offset,@Path String serverid,@Path String sortcol,@Path String sortorder,@Path String lat,@Path String lon,
                  @Path String filterdate,@Path String getfuturejob,@Path String filterdateend);

    // This POST has no body. All job fields, including description and address, travel in the
    // query string.
    @Post("/dispatch/createjob?appId={appid}&userId={userid}&workerId={workerid}&description={desc}&jobScheduleDate={date}" +
                "&serverId={serverid}&latitude={lat}&longitude={lon}&address={address}&autoDispatch={autodispatch}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String createJob(@Path String appid,@Path String userid,@Path String workerid,@Path String desc,@Path String date,@Path String serverid,
                     @Path String lat,@Path String lon,@Path String address,@Path String autodispatch);

    // jobid fills the path segment, and jobStateId carries the state the job is moved to.
    @Put("/dispatch/{jobid}?appId={appid}&userId={userid}&jobStateId={jobstateid}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String updateJob(@Path String jobid,@Path String appid,@Path String userid,@Path String jobstateid,@Path String serverid);

    @Get("/vehiclesummary/getsummary?appid={appid}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getVehicleSummary(@Path String appid,@Path String serverid);

    @Get("/Vehicle/GetVehicles?query={query}&pageSize={pagesize}&offset={offset}" +
            "&appId={appid}&sortcol={sortCol}&sOrder={sortorder}&viewId={viewid}&serverId={serverid}" +
            "&latitude={lat}&longitude={lon}&vehicleIds={vehicleids}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getVehicleList(@Path String query,@Path String pagesize,@Path String offset,
                          @Path String appid,@Path String sortCol,@Path String sortorder,
                          @Path String viewid,@Path String serverid,@Path String lat,@Path String lon,@Path String vehicleids);

    // Content-Type is among the required headers, so its value comes from setHeader like the
    // session headers and must match the format of the poi body.
    @Post("/pointofinterest?serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret","Content-Type"})
    String addPoi(@Body String poi,@Path String serverid);

    @Get("/PointOfInterest/All?appId={appid}&query={query}&offset={offset}&pageSize={size}" +
            "&serverId={serverid}&categoryIds={catid}&sortCol={sortcol}&sOrder={sortOrder}&latitude={lat}&longitude={lon}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getPoiList(@Path String appid,@Path String query,@Path String offset,@Path String size,
                      @Path String serverid,@Path String catid,@Path String sortcol,@Path String sortOrder,@Path String lat,@Path String lon);

    @Get("/PoiCategory/All?appId={appid}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getPoiCategoryList(@Path String appid,@Path String serverid);

    // The parameter named poi is the body, so poiid is bound explicitly to the {poi} path
    // placeholder.
    @Put("/pointofinterest/{poi}?serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret","Content-Type"})
    String editPoi(@Body String poi,@Path("poi") String poiid,@Path String serverid);

    @Delete("/pointofinterest/{poi}?serverId={serverid}&appId={appid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String deletePoi(@Path String poi,@Path String serverid,@Path String appid);

    @Post("/Vehicle/CloseEvent?appId={appid}&eventId={eventid}&userId={userid}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String closeEvent(@Path String appid,@Path String eventid,@Path String userid,@Path String serverid);

    // The boolean immobilize is rendered into the query as its text form, true or false.
    @Get("/Vehicle/GetUpdates?vehicleIds={vehicleids}&appId={applicationid}&viewId={viewid}&serverId={serverid}&latitude={lat}&longitude={lon}&getImmoblizerStatus={immobilize}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getVehicleInfoList(@Path String vehicleids,@Path String applicationid,@Path String viewid,@Path String serverid,@Path String lat, @Path String lon,@Path boolean immobilize
                              );

    @Get("/Geofence/all?appId={appid}&serverId={serverid}&query={encodedQuery}&pageSize={size}&offset={offset}" +
            "&sortCol={sortcolumn}&sOrder={sortorder}&latitude={lat}&longitude={lon}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getGeofenceList(@Path String appid,@Path String serverid,@Path String encodedQuery,@Path String size,
                           @Path String offset,@Path String sortcolumn,@Path String sortorder,@Path String lat,@Path String lon);

    // These three traffic calls take no parameters and require no headers, so they depend only on
    // the root URL.
    @Get("/traffic/tollgates")
    String getTollList();

    @Get("/traffic/trafficcameras")
    String getCameraList();

    @Get("/traffic/incidents")
    String getIncidentList();

    // The parameter named userid fills the vehicleId query value, not a user field.
    @Get("/track/GetTrips?appId={applicationid}&vehicleId={userid}&startDate={startdate}&endDate={enddate}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getTrackList(@Path String applicationid,@Path String userid,@Path String startdate,@Path String enddate,@Path String serverid);

    // requestList is posted as the body text, while the vehicle and server identifiers go in the
    // query.
    @Post("/track/GetTrackDataBatch?appId={appid}&vehicleId={vehicleid}&serverId={serverid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getTrackInfo(@Body String requestList,@Path String appid,@Path String vehicleid,@Path String serverid);

    // The vehicleid parameter fills the user_id query value.
    @Post("/camera/ToggleStreaming?serverId={serverid}&user_id={vehicleid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String toggleVideo(@Path String serverid,@Path String vehicleid);

    @Get("/camera/GetForUser?serverId={serverid}&user_id={userid}")
    @RequiresHeader({"sessionid","consumer_secret"})
    String getVideoList(@Path String serverid,@Path String userid);

    // Stores a header value under headerName. Each method whose @RequiresHeader lists that name
    // attaches the stored value, so sessionid, consumer_secret and Content-Type should be set
    // before those calls.
    @Override
    void setHeader(String headerName,String headerValue);

    // This base URL is prepended to every relative path above. The two absolute geocoding URLs do
    // not use it.
    void setRootUrl(String url);
    
}
