/*
 * Holds one geofence record, built either from a server JSON object or from an Android Parcel, and
 * exposes its fields through plain getters and setters. The JSON constructor copies each key only
 * when it is present. For the vertex strings, radius and centre coordinates it also requires the
 * value not to be JSON null, so missing values keep Java defaults. writeToParcel and the Parcel
 * constructor move twelve scalar fields in one fixed order that both must share. CREATOR links the
 * Parcel constructor into Android's rebuild path.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Geofence implements Parcelable {

	private int geofenceId;
	private int applicationId;
	private String geofenceName;
	private String geofenceDescription;
	/**
	 * Only the Parcel constructor assigns this. An instance built from JSON carries null here and
	 * writes that null into the parcel.
	 */
	private String tags;
	/**
	 * Both vertex fields keep the raw strings exactly as received; nothing in this class parses
	 * them into points.
	 */
	private String polygonVertices;
	private String routeVertices;

	private double radius;
	private double centerLongitude;
	private double centerLatitude;

	private int typeOfGeofence;
	/**
	 * Created at declaration so the TagList loop can append without a null check; it stays empty
	 * when the JSON has no TagList key.
	 */
	private List<Tags> tagList = new ArrayList<Tags>();
    private double distance;

    //Constructor
    public Geofence(Parcel parcel) {
        // Reads must follow the exact order and types of writeToParcel; swapping any two reads
        // shifts every later value into the wrong field.
        this.geofenceId = parcel.readInt();
        this.applicationId = parcel.readInt();
        this.geofenceName = parcel.readString();
        this.geofenceDescription = parcel.readString();
        this.tags = parcel.readString();
        this.polygonVertices = parcel.readString();
        this.routeVertices = parcel.readString();
        this.radius = parcel.readDouble();
        this.centerLongitude = parcel.readDouble();
        this.centerLatitude = parcel.readDouble();
        this.typeOfGeofence = parcel.readInt();
        this.distance = parcel.readDouble();
    }

    public Geofence(JSONObject gfObj) throws JSONException {
        // An absent key leaves the Java default in place: 0 for the ints, 0.0 for the doubles and
        // null for the strings.
        if (gfObj.has("GeofenceId")){
            this.geofenceId = gfObj.getInt("GeofenceId");
        }
        if (gfObj.has("Distance")){
            this.distance = gfObj.getDouble("Distance");
        }
        if (gfObj.has("ApplicationId")){
            this.applicationId = gfObj.getInt("ApplicationId");
        }
        if (gfObj.has("GeofenceName")){
            this.geofenceName = gfObj.getString("GeofenceName");
        }
        if (gfObj.has("GeofenceDescription")){
            this.geofenceDescription = gfObj.getString("GeofenceDescription");
        }
        // Each TagList element must be a JSON object; getJSONObject throws JSONException
        // otherwise, which aborts the whole constructor.
        if (gfObj.has("TagList")) {
            JSONArray tagArray = gfObj.getJSONArray("TagList");
            for (int i = 0; i < tagArray.length(); i++) {
                JSONObject tag_object = tagArray.getJSONObject(i);
                Tags tag = new Tags(tag_object);
                this.tagList.add(tag);
            }
        }
        // org.json getDouble throws on a JSON null, so these isNull checks let a record such as
        // "Radius": null still parse, leaving radius at 0.0.
        if (gfObj.has("PolygonVertices") && !gfObj.isNull("PolygonVertices")){
            this.polygonVertices = gfObj.getString("PolygonVertices");
        }
        if (gfObj.has("RouteVertices") && !gfObj.isNull("RouteVertices")){
            this.routeVertices = gfObj.getString("RouteVertices");
        }
        if (gfObj.has("Radius") && !gfObj.isNull("Radius")){
            this.radius = gfObj.getDouble("Radius");
        }
        if (gfObj.has("CenterLongitude") && !gfObj.isNull("CenterLongitude")){
            this.centerLongitude = gfObj.getDouble("CenterLongitude");
        }
        if (gfObj.has("CenterLatitude") && !gfObj.isNull("CenterLatitude")){
            this.centerLatitude = gfObj.getDouble("CenterLatitude");
        }
        if (gfObj.has("TypeOfGeofence")){
            this.typeOfGeofence = gfObj.getInt("TypeOfGeofence");
        }

    }

    //START OF SETTERS
    public void setDistance(double distance){
        this.distance = distance;
    }
    public void setGeofenceId(int id){
        this.geofenceId = id;
    }
    public void setGeofenceName(String name){
        this.geofenceName = name;
    }
    public void setGeofenceDesc(String desc){
        this.geofenceDescription = desc;
    }
    public void setApplicationId(int appid){
        this.applicationId = appid;
    }
    public void setPolygonVertices(String vertices){
        this.polygonVertices = vertices;
    }
    public void setRouteVertices(String routevert){
        this.routeVertices = routevert;
    }
    public void setRadius(double radius){
        this.radius = radius;
    }
    public void setCenterLongtitude(double centerLong){
        this.centerLongitude = centerLong;
    }
    public void setCenterLatitude(double centerLat){
        this.centerLatitude = centerLat;
    }
    public void setTypeOfGeofence(int geofenceTypeId){
        this.typeOfGeofence = geofenceTypeId;
    }
    //END OF SETTERS

    //START OF GETTERS
    public int getGeofenceId(){
        return this.geofenceId;
    }
    public String getGeofenceName(){
        return this.geofenceName;
    }
    public String getGeofenceDesc(){
        return this.geofenceDescription;
    }
    public int getApplicationId(){
        return this.applicationId;
    }
    public List<Tags> getTagList(){
        // Returns the internal list itself, so a caller who adds or removes tags changes this
        // geofence.
        return this.tagList;
    }
    public String getPolygonVertices(){
        return this.polygonVertices;
    }
    public String getRouteVertices(){
        return this.routeVertices;
    }
    public double getRadius(){
        return this.radius;
    }
    public double getCenterLongtitude(){
        return this.centerLongitude;
    }
    public double getCenterLatitude(){
        return this.centerLatitude;
    }
    public int getTypeOfGeofence(){
        return this.typeOfGeofence;
    }
    public double getDistance(){
        return this.distance;
    }
    //END OF GETTERS

    @Override
    public int describeContents()
    {
        // Zero tells Android the parcel carries no file descriptors.
        return 0;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order is the parcel format; any change here must be made identically in the Parcel
        // constructor.
        dest.writeInt(geofenceId);
        dest.writeInt(applicationId);
        dest.writeString(geofenceName);
        dest.writeString(geofenceDescription);
        dest.writeString(tags);
        dest.writeString(polygonVertices);
        dest.writeString(routeVertices);
        dest.writeDouble(radius);
        dest.writeDouble(centerLongitude);
        dest.writeDouble(centerLatitude);
        dest.writeInt(typeOfGeofence);
        dest.writeDouble(distance);
    }

    /**
     * Android finds this public static field by its name CREATOR when it needs to rebuild a
     * Geofence from a parcel.
     */
    public static final Parcelable.Creator<Geofence> CREATOR = new Parcelable.Creator<Geofence>() {
        @Override
        public Geofence createFromParcel(Parcel parcel) {
            return new Geofence(parcel);
        }

        @Override
        public Geofence[] newArray(int size) {
            return new Geofence[size];
        }
    };
}
