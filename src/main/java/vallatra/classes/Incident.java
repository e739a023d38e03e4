/*
 * Holds one incident, parsed from a server JSON object or rebuilt from a Parcel, with getters and
 * setters for each field. The JSON constructor copies each key only when it is present, so absent
 * keys leave 0, 0.0 or null. writeToParcel and the Parcel constructor share one fixed order, in
 * which the two coordinates come right after the type. CREATOR connects the Parcel constructor to
 * Android's unparcelling.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Incident implements Parcelable {

	private int incidentID;
	private String createdDate;
	private String type;
	private String message;
	private String summary;
	private String imagePath;
	private String imagePinPath;
	/**
	 * These time strings are stored as received; no date parsing happens in this class.
	 */
	private String incidentTime;
	private String timeAgo;
	private String updatedAt;
	private String updatedAtLong;
    /**
     * lat and lon have no access modifier, so other classes in vallatra.classes can read and
     * change them directly without the setters.
     */
    double lat;
    double lon;
	//constructor
	
	public Incident(JSONObject jObj) throws JSONException{
        // Missing keys are skipped, so a sparse object still yields an Incident with default
        // values for what it lacks.
        if (jObj.has("IncidentID")){
            this.incidentID = jObj.getInt("IncidentID");
        }
        if (jObj.has("CreateDate")){
            this.createdDate = jObj.getString("CreateDate");
        }
        if (jObj.has("Type")){
            this.type = jObj.getString("Type");
        }
        if (jObj.has("Message")){
            this.message = jObj.getString("Message");
        }
        if (jObj.has("Summary")){
            this.summary = jObj.getString("Summary");
        }
        if (jObj.has("ImagePath")){
            this.imagePath = jObj.getString("ImagePath");
        }
        if (jObj.has("ImagePinPath")){
            this.imagePinPath = jObj.getString("ImagePinPath");
        }
        if (jObj.has("IncidentTime")){
            this.incidentTime = jObj.getString("IncidentTime");
        }
        if (jObj.has("TimeAgo")){
            this.timeAgo = jObj.getString("TimeAgo");
        }
        if (jObj.has("UpdatedAt")){
            this.updatedAt = jObj.getString("UpdatedAt");
        }
        if (jObj.has("UpdatedAtLong")){
            this.updatedAtLong = jObj.getString("UpdatedAtLong");
        }
        // Unlike Geofence, the coordinates have no isNull check, so a JSON null Latitude or
        // Longitude makes getDouble throw JSONException.
        if (jObj.has("Latitude")){
            this.lat = jObj.getDouble("Latitude");
        }
        if (jObj.has("Longitude")){
            this.lon = jObj.getDouble("Longitude");
        }
	}
	
	
	//START OF SETTERS
	public void setIncidentId(int id){
		this.incidentID = id;
	}
	public void setCreateDate(String date){
		this.createdDate = date;
	}
	public void setType(String type){
		this.type = type;
	}
	public void setMessage(String message){
		this.message = message;
	}
	public void setSummary(String summary){
		this.summary = summary;
	}
	public void setImagePath(String imagePath){
		this.imagePath = imagePath;
	}
	public void setImagePathPin(String imagePathPin){
		this.imagePinPath = imagePathPin;
	}
	public void setIncidentTime(String incidentTime){
		this.incidentTime = incidentTime;
	}
	public void setTimeAgo(String timeAgo){
		this.timeAgo = timeAgo;
	}
	/**
	 * Sets updatedAt despite having no set prefix; updatedAtLong below works the same way for its
	 * field.
	 */
	public void updatedAt(String updated){
		this.updatedAt = updated;
	}
	public void updatedAtLong(String updatedLong){
		this.updatedAtLong = updatedLong;
	}
    public void setLat(double lat){
        this.lat = lat;
    }
    public void setLon(double lon){
        this.lon = lon;
    }
    //END OF SETTERS

    //START GETTERS
	public int getIncidentId(){ 
		return this.incidentID;
	}
	public String getCreateDate(){
		return this.createdDate;
	}
	public String getType(){
		return this.type;
	}
	public String getMessage(){
		return this.message;
	}
	public String getSummary(){
		return this.summary;
	}
	public String getImagePath(){
		return this.imagePath;
	}
	public String getImagePinPath(){
		return this.imagePinPath;
	}
	public String getIncidentTime(){
		return this.incidentTime;
	}
	public String getTimeAgo(){
		return this.timeAgo;
	}
	public String getUpdatedAt(){
		return this.updatedAt;
	}
	public String getUpdatedAtLong(){
		return this.updatedAtLong;
	}
    public double getLat(){
        return this.lat;
    }
    public double getLon(){
        return this.lon;
    }
    //END GETTERS

    @Override
    public int describeContents()
    {
        return 0;
    }



    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The coordinates sit third and fourth in this sequence, not at the end, and the Parcel
        // constructor must read them in the same place.
        dest.writeInt(incidentID);
        dest.writeString(createdDate);
        dest.writeString(type);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(message);
        dest.writeString(summary);
        dest.writeString(imagePath);
        dest.writeString(imagePinPath);
        dest.writeString(incidentTime);
        dest.writeString(timeAgo);
        dest.writeString(updatedAt);
        dest.writeString(updatedAtLong);
    }

    /**
     * Mirrors writeToParcel step for step: int, two strings, two doubles, then eight strings.
     */
    public Incident(Parcel parcel) {
        this.incidentID = parcel.readInt();
        this.createdDate = parcel.readString();
        this.type = parcel.readString();
        this.lat = parcel.readDouble();
        this.lon = parcel.readDouble();
        this.message = parcel.readString();
        this.summary = parcel.readString();
        this.imagePath = parcel.readString();
        this.imagePinPath = parcel.readString();
        this.incidentTime = parcel.readString();
        this.timeAgo = parcel.readString();
        this.updatedAt = parcel.readString();
        this.updatedAtLong = parcel.readString();
    }

    /**
     * Android looks up this field by name to turn parcel bytes back into Incident objects,
     * including list elements read by IncidentGroup.
     */
    public static final Parcelable.Creator<Incident> CREATOR = new Parcelable.Creator<Incident>() {
        @Override
        public Incident createFromParcel(Parcel parcel) {
            return new Incident(parcel);
        }

        @Override
        public Incident[] newArray(int size) {
            return new Incident[size];
        }
    };
}
