/*
 * Models one camera record read from a JSON object: ids, name, image link, road names, update time
 * text and coordinates. It is Parcelable so it can be passed between Android components. The JSON
 * constructor reads each key only when present, so absent keys leave zero or null. writeToParcel
 * and the Parcel constructor must keep the same field order, and CREATOR ties the two together for
 * the framework.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class Camera implements Parcelable {
        private int cameraImageId;
        private int cameraID;
        private String name;
        private String imageUrl;
        private String roadName;
        private String roadNameShort;
        private String updatedDate;
        private String timeAgo;
        /**
         * Package-private, unlike the other fields, so classes in this package can read them
         * without the getters.
         */
        double lat;
        double lon;

    /**
     * A key that is present but whose value cannot be converted makes getInt or getDouble throw
     * JSONException, abandoning the whole camera. For example, {"CameraID":5} gives cameraID 5,
     * name null and lat 0.0.
     */
    public Camera(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("CameraImageID"))
            this.cameraImageId = jsonObject.getInt("CameraImageID");

        if (jsonObject.has("CameraID"))
            this.cameraID = jsonObject.getInt("CameraID");

        if (jsonObject.has("Name"))
            this.name = jsonObject.getString("Name");

        if (jsonObject.has("ImageURL"))
            this.imageUrl = jsonObject.getString("ImageURL");

        if (jsonObject.has("RoadName"))
            this.roadName = jsonObject.getString("RoadName");

        if (jsonObject.has("RoadNameShort"))
            this.roadNameShort = jsonObject.getString("RoadNameShort");

        if (jsonObject.has("TimeAgo"))
            this.timeAgo = jsonObject.getString("TimeAgo");

        if (jsonObject.has("UpdatedDate"))
            this.updatedDate = jsonObject.getString("UpdatedDate");

        if (jsonObject.has("Latitude"))
            this.lat = jsonObject.getDouble("Latitude");

        if (jsonObject.has("Longitude"))
            this.lon = jsonObject.getDouble("Longitude");

    }

    public void setCameraImageId(int cameraImageId){
            this.cameraImageId = cameraImageId;
    }

    public void setCameraID(int cameraID){
            this.cameraID = cameraID;
    }

    public void setName(String name){
            this.name = name;
    }

    public void setRoadName(String roadName){
            this.roadName = roadName;
    }

    public void setImageUrl(String imageUrl){
            this.imageUrl = imageUrl;
    }

    public void setRoadNameShort(String roadNameShort){
            this.roadNameShort = roadNameShort;
    }

    public void setUpdatedDate(String updatedDate){
        this.updatedDate = updatedDate;
    }

    public void setTimeAgo(String timeAgo){
            this.timeAgo = timeAgo;
    }

    public void setLat(double lat){
        this.lat = lat;
    }

    public void setLon(double lon){
        this.lon = lon;
    }

    public int getCameraImageId(){
            return this.cameraImageId;
    }

    public int getCameraID(){
            return this.cameraID;
    }

    public String getName(){
        return this.name;
    }

    public String getImageUrl(){
            return this.imageUrl;
    }

    public String getRoadName(){
            return this.roadName;
    }

    public String getRoadNameShort(){
            return this.roadNameShort;
    }

    public String getUpdatedDate(){
            return this.updatedDate;
    }

    public String getTimeAgo(){
            return this.timeAgo;
    }

    public double getLat(){
        return this.lat;
    }

    public double getLon(){
        return this.lon;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes ints, then doubles, then strings, an order that differs from the field
        // declarations. The Parcel constructor must read exactly this sequence or values land in
        // the wrong fields.
        parcel.writeInt(cameraImageId);
        parcel.writeInt(cameraID);
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeString(imageUrl);
        parcel.writeString(name);
        parcel.writeString(roadName);
        parcel.writeString(roadNameShort);
        parcel.writeString(updatedDate);
        parcel.writeString(timeAgo);
        Timber.d("camera id write parcel:"+ cameraID);
    }
    /**
     * Used by the framework to rebuild single cameras and arrays of them from a parcel.
     */
    public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
        public Camera createFromParcel(Parcel in) {
            return new Camera(in);
        }

        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };



    /**
     * Mirrors writeToParcel step for step, so adding a field means adding it at the same position
     * in both.
     */
    public Camera(Parcel in) {
        cameraImageId = in.readInt();
        cameraID = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
        imageUrl = in.readString();
        name = in.readString();
        roadName = in.readString();
        roadNameShort = in.readString();
        updatedDate = in.readString();
        timeAgo = in.readString();
        Timber.d("camera id read parcel:"+ cameraID);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled contents hold no file descriptors.
        return 0;
    }
}
