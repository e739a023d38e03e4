/*
 * Models one tracked vehicle: its identity, last reported position and motion, status codes, and
 * lists of messages and events. A Vehicle can be built three ways: from a JSON record, empty with
 * blank strings, or from a Parcel written by writeToParcel, whose field order the Parcel
 * constructor mirrors. As a map ClusterItem it reports a LatLng that is fixed once, at
 * construction, from lat and lon. vehiclePoints is filled only through addVehiclePoints and is not
 * carried across a Parcel.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Vehicle implements Parcelable, ClusterItem {
    /**
     * 0 is the value kept when UserId is absent from the JSON.
     */
    private int userId=0;
    private int onlineStatus=0;
    /**
     * Starts at 100 rather than 0, so a vehicle whose JSON lacks ImmobilizerCurrentStatus, or one
     * made by the no-argument constructor, reports 100.
     */
    private int immobilizerStatus = 100;
    private String userName;
    private String name;
    private String imei;
    private String phoneNum;
    private String currentLocation;
    private String timeStamp;
    private String timeAgo;
    private String trackPointTimestamp;
    private String connectionTimeStamp;
    /**
     * Latitude and longitude default to 0, so a record without coordinates gets a position of (0,
     * 0) in mPosition.
     */
    private double lat=0;
    private double lon=0;
    private double heading=0;
    private double altitude=0;
    private double distance=0;
    /**
     * The numeric ground speed, kept apart from the display text in speed. The two come from
     * different JSON keys and are set independently.
     */
    private double speedValue =0;
    private String speed;
    /**
     * Every constructor creates these lists empty, so getMessages, getEvent and getVehiclePoints
     * never return null. The getters hand out the live lists rather than copies.
     */
    private List<VehicleMessages> messageList;
    private List<Event> eventList;
    private List<LatLng> vehiclePoints;
    /**
     * Not filled from JSON and not written to a Parcel, so it is false after construction until
     * setLoadingStatusBoolean is called.
     */
    private boolean loadingStatusBoolean;
    /**
     * Final, and built once from lat and lon at the end of each constructor. A later setLat or
     * setLon call changes lat and lon but not the position given to the clustering code.
     */
    private final LatLng mPosition;
    private boolean immobilizeBoolSelected = false;

    //Constructor for Vehicle object from JSON
    public Vehicle(JSONObject vehicle) throws JSONException {
        // The lists are created before parsing so that the loops below can append to them.
        messageList = new ArrayList<>();
        eventList = new ArrayList<Event>();

        // A key missing from the JSON leaves the field default in place. getInt throws
        // JSONException when the value is present but not numeric.
        if(vehicle.has("UserId")) {
            this.userId = vehicle.getInt("UserId");
        }

        if(vehicle.has("OnlineStatus")) {
           this.onlineStatus = vehicle.getInt("OnlineStatus");
        }

        if(vehicle.has("ImmobilizerCurrentStatus")) {

            this.immobilizerStatus = vehicle.getInt("ImmobilizerCurrentStatus");
        }

        if(vehicle.has("CurrentLocationAddress")) {

            this.currentLocation = vehicle.getString("CurrentLocationAddress");
        }

        if(vehicle.has("UserName")) {
            this.userName = vehicle.getString("UserName");
        }

        if(vehicle.has("Name")) {

            this.name = vehicle.getString("Name");
        }

        // From here on, keys are also checked with isNull, so an explicit JSON null leaves the
        // field at its default instead of reaching the getter.
        if(vehicle.has("Imei")&& !vehicle.isNull("Imei")) {

            this.imei = vehicle.getString("Imei");
        }

        if(vehicle.has("PhoneNumber")&& !vehicle.isNull("PhoneNumber")) {

            this.phoneNum = vehicle.getString("PhoneNumber");
        }

        if(vehicle.has("Latitude")&& !vehicle.isNull("Latitude")) {

            this.lat = vehicle.getDouble("Latitude");
        }

        if(vehicle.has("Longitude")&& !vehicle.isNull("Longitude")) {

            this.lon = vehicle.getDouble("Longitude");
        }

        if(vehicle.has("Heading")&& !vehicle.isNull("Heading")) {

            this.heading = vehicle.getDouble("Heading");
        }

        // GroundSpeedText fills the display string speed, while GroundSpeed below fills the
        // numeric speedValue. Either can be present without the other.
        if(vehicle.has("GroundSpeedText")&& !vehicle.isNull("GroundSpeedText")) {

            this.speed = vehicle.getString("GroundSpeedText");
        }

        if(vehicle.has("GroundSpeed")&& !vehicle.isNull("GroundSpeed")) {

            this.speedValue = vehicle.getDouble("GroundSpeed");
        }

        if(vehicle.has("Altitude")&& !vehicle.isNull("Altitude")) {

            this.altitude = vehicle.getDouble("Altitude");
        }

        if(vehicle.has("Timestamp")&& !vehicle.isNull("Timestamp")) {

            this.timeStamp = vehicle.getString("Timestamp");
        }

        if(vehicle.has("ConnectionTimestamp")&& !vehicle.isNull("ConnectionTimestamp")) {

            this.connectionTimeStamp = vehicle.getString("ConnectionTimestamp");
        }

        if(vehicle.has("Distance")) {

            this.distance = vehicle.getDouble("Distance");
        }

        if(vehicle.has("TimeAgo")) {

            this.timeAgo = vehicle.getString("TimeAgo");
        }
        if(vehicle.has("TrackPointTimestamp")) {

            this.trackPointTimestamp = vehicle.getString("TrackPointTimestamp");
        }
        //get messages
        if(vehicle.has("Messages")) {
            // Each array element must be a JSON object; otherwise getJSONObject throws
            // JSONException and the whole constructor fails. Messages are added in array order.
            JSONArray messagesArray = vehicle.getJSONArray("Messages");
            for (int j = 0; j < messagesArray.length(); j++) {
                JSONObject isNew = messagesArray.getJSONObject(j);
                messageList.add(new VehicleMessages(isNew));
            }
        }

        //get events
        if((vehicle.has("Events")) && !(vehicle.isNull("Events"))) {
            // Events is skipped when it is absent or JSON null. Each element becomes an Event, in
            // array order.
            JSONArray eventsArray = vehicle.getJSONArray("Events");
            for(int k =0; k < eventsArray.length(); k++) {
                JSONObject isNewEvent = eventsArray.getJSONObject(k);
                eventList.add(new Event(isNewEvent));
            }
        }
        // vehiclePoints always starts empty here, because the JSON is not read for it.
        vehiclePoints = new ArrayList<LatLng>();
        // Built after all parsing so it uses the final lat and lon. For example, a record with
        // Latitude 51.5 and no Longitude gives (51.5, 0).
        mPosition = new  LatLng(lat, lon);
    }

    /**
     * Gives a blank vehicle. String fields are empty strings rather than null, numbers keep their
     * field defaults (immobilizerStatus 100, the rest 0), and the position is (0, 0).
     */
    public Vehicle() {
        userName = "";
        name = "";
        imei = "";
        phoneNum = "";
        timeStamp = "";
        currentLocation = "";
        timeAgo = "";
        trackPointTimestamp = "";
        connectionTimeStamp = "";
        speed = "";
        messageList = new ArrayList<>();
        eventList = new ArrayList<Event>();
        vehiclePoints = new ArrayList<LatLng>();
        mPosition = new LatLng(lat, lon);
    }

    //Constructor based on Parcel
    public Vehicle(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them. A change to either method
        // must be mirrored in the other, or every later value is read from the wrong place.
        userId = in.readInt();
        userName = in.readString();
        name = in.readString();
        imei = in.readString();
        phoneNum = in.readString();
        timeStamp = in.readString();
        currentLocation = in.readString();
        timeAgo = in.readString();
        trackPointTimestamp = in.readString();
        lat = in.readDouble();
        lon = in.readDouble();
        heading = in.readDouble();
        speed = in.readString();
        altitude = in.readDouble();
        // readList appends into the list it is given, and the class loader lets it rebuild the
        // VehicleMessages and Event elements.
        messageList = new ArrayList<VehicleMessages>();
        in.readList(messageList, Vehicle.class.getClassLoader());
        eventList = new ArrayList<Event>();
        in.readList(eventList, Vehicle.class.getClassLoader());
        // connectionTimeStamp, onlineStatus, speedValue and immobilizerStatus come after the two
        // lists, matching where writeToParcel puts them.
        connectionTimeStamp = in.readString();
        onlineStatus = in.readInt();
        speedValue = in.readDouble();
        immobilizerStatus = in.readInt();
        // distance and loadingStatusBoolean are not in the Parcel, so they come back as 0 and
        // false, and the point list starts empty again.
        vehiclePoints = new ArrayList<LatLng>();
        mPosition = new  LatLng(lat, lon);
    }


    /**
     * Assigns the same field as setConnectionTimestamp.
     */
    public void setConnectionTimeStamp(String aValue) {
        this.connectionTimeStamp = aValue;
    }

    public int getImmobilizerStatus() { return immobilizerStatus; }

    public void setImmobilizerStatus(int aValue) { immobilizerStatus = aValue; }

    //setter for time ago
    public void setTimeAgo(String aValue) {
        this.timeAgo = aValue;
    }

    //setter for trackPointTime stamp
    public void setTrackPointTimestamp (String aValue) {
        this.trackPointTimestamp = aValue;
    }

    //adds a message
    public void addMessage(VehicleMessages aValue) {
        this.messageList.add(aValue);
    }

    public void addEvent(Event aValue) {
        this.eventList.add(aValue);
    }

    public void setOnlineStatus(int aValue) {
        this.onlineStatus = aValue;
    }

    public void setSpeedValue (double aValue) {
        this.speedValue = aValue;
    }

    /**
     * Appends to the list returned by getVehiclePoints. Nothing here removes duplicates or limits
     * the number of points.
     */
    public void addVehiclePoints(LatLng aValue) {
        this.vehiclePoints.add(aValue);
    }


    //setter for user Id integer
    public void setUserId(int aValue) {
            this.userId = aValue;
    }

    //setter for loading status
    public void setLoadingStatusBoolean(boolean aValue) {
        this.loadingStatusBoolean = aValue;
    }

    //setter for User name string
    public void setUserName(String aValue) {
        this.userName = aValue;
    }

    //setter for name string
    public void setName(String aValue) {
          this.name = aValue;
    }

    //setter for Imei
    public void setImei(String aValue) {
         this.imei = aValue;
    }

    public void setCurrentLocation(String aValue) {
        this.currentLocation = aValue;}

    //setter for Phone Number
    public void setPhoneNum(String aValue) {
                this.phoneNum = aValue;}

    public void setConnectionTimestamp(String aValue) {
        this.connectionTimeStamp = aValue;
    }

    //setter for time stamp
    public void setTimeStamp(String aValue) {
                this.timeStamp = aValue;
    }

    //setter for Latitude
    public void setLat(double aValue) {

                this.lat = aValue;
    }

    //setter for Longitude
    public void setLon(double aValue) {
                this.lon = aValue;
    }

    //setter for Distance
    public void setDistance(double aValue){
        this.distance = aValue;
    }

    //setter for Heading
    public void setHeading(double aValue){
                this.heading = aValue;
    }

    //setter for Speed
    public void setSpeed(String aValue){
                this.speed = aValue;
    }

    //setter for Altitude
    public void setAltitude(double aValue){
                this.altitude = aValue;
    }



    //Getter for User Id
    public int getUserId() {return this.userId;}

    //getter for online/offline status
    public int getOnlineStatus() {return this.onlineStatus; }

    //getter for name
    public String getName() {return this.name;}

    //Loading status getter
    public Boolean getLoadingStatusBoolean() {return this.loadingStatusBoolean;}

    //Getter for username string
    public String getUserName() {return this.userName;}

    //Getter for Imei string
    public String getImei() {return this.imei;}

    //getter for phone number
    public String getPhoneNum() {return this.phoneNum; }

    //getter for current location
    public String getCurrentLocation() {return this.currentLocation; }

    //getter for TimeAgo
    public String getTimeAgo() { return timeAgo; }

    //Getter for TimeStamp string
    public String getTimeStamp() {return this.timeStamp;}

    public String getConnectionTimeStamp() {
        return this.connectionTimeStamp;
    }

    public String getTrackPointTimestamp() {
        return trackPointTimestamp;
    }
  //Getter for Latitude double
    public double getLat() {return this.lat;}

    //Getter for Longitude double
    public double getLon() {return this.lon;}

    //getter for Distance
    public double getDistance() {return this.distance; }

    //Getter for Heading double
    public double getHeading() {return this.heading;}

    //Getter for Speedstring
    public String getSpeed() {return this.speed;}

    //getter for speed value
    public double getSpeedValue() {return speedValue;}

    //Getter for Altitude double
    public double getAltitude() {return this.altitude;}

    //Getter for Messages
    public List<VehicleMessages> getMessages() {
           return messageList;
    }

    //getter for Vehicle points
    public List<LatLng> getVehiclePoints() {
                return vehiclePoints;
    }

    //getter for Events
    public List<Event> getEvent() {
            return eventList;
        }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This field order is the format shared with the Parcel constructor: strings and doubles
        // first, then the message and event lists, then the connection timestamp and status
        // values.
        out.writeInt(userId);
        out.writeString(userName);
        out.writeString(name);
        out.writeString(imei);
        out.writeString(phoneNum);
        out.writeString(timeStamp);
        out.writeString(currentLocation);
        out.writeString(timeAgo);
        out.writeString(trackPointTimestamp);
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeDouble(heading);
        out.writeString(speed);
        out.writeDouble(altitude);
        // writeList sends each element through writeValue, so VehicleMessages and Event entries
        // are stored with their type and can be read back by readList.
        out.writeList(messageList);
        out.writeList(eventList);
        out.writeString(connectionTimeStamp);
        out.writeInt(onlineStatus);
        out.writeDouble(speedValue);
        out.writeInt(immobilizerStatus);
    }


    // CREATOR
    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {

        @Override
        public Vehicle createFromParcel(Parcel in) {
            // Android calls this when unparcelling a Vehicle; it hands the work to the Parcel
            // constructor.
            return new Vehicle(in);
        }

        @Override
        public Vehicle[] newArray(int size) {
            // Creates an array of the requested size with every entry null.
            return new Vehicle[size];
        }
    };


    @Override
    public LatLng getPosition() {
        // Returns the position fixed at construction, which the clustering library uses to place
        // and group this vehicle's marker.
        return mPosition;
    }
}
