/*
 * Models a point of interest read from a server JSON object, with an address that is only set
 * locally through setPoiAdd. Instances travel between components as a Parcelable. toJSON turns one
 * back into a JSON string, writing a subset of the fields under the same keys the JSON constructor
 * reads.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Poi implements Parcelable {

    // json
    private int applicationID,poiId,categoryId;
    private double lat,lon,distance;
    private String name,description,add;

    /**
     * Gives every field a non-null starting value, unlike the JSON constructor.
     */
    public Poi()
    {
        this.applicationID = 0;
        this.poiId = 0;
        this.categoryId= 0;
        this.name ="";
        this.description = "";
        this.lat = 0.0;
        this.lon = 0.0;
        this.distance = 0.0;
        this.add ="";
    }
    /**
     * Absent keys leave fields at the Java defaults, so name, description and the address can be
     * null. The address is never read from JSON here.
     */
    public Poi(JSONObject obj) throws JSONException {
        if(obj.has("ApplicationID")) {
            applicationID = obj.getInt("ApplicationID");
        }
        if(obj.has("PoiID")) {
            poiId = obj.getInt("PoiID");
        }
        if(obj.has("CategoryId")) {
            categoryId = obj.getInt("CategoryId");
        }
        if(obj.has("Name")) {
            name = obj.getString("Name");
        }
        if(obj.has("Description")) {
            description = obj.getString("Description");
        }
        if(obj.has("Latitude")) {
            lat= obj.getDouble("Latitude");
        }
        if(obj.has("Longitude")) {
            lon= obj.getDouble("Longitude");
        }
        if(obj.has("Distance")) {
            distance= obj.getDouble("Distance");
        }
    }

    public void setApplicationId(int applicationID) {
        this.applicationID = applicationID;
    }

    public void setPoiId(int poiId) {
        this.poiId = poiId;
    }

    public void setPoiAdd(String add) {
        this.add = add;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getApplicationId()
    {
        return applicationID;
    }
    public int getPoiId()
    {
        return poiId;
    }
    public int getCategoryId()
    {
        return categoryId;
    }
    public String getDesc() { return this.description; }
    public String getName()
    {
        return name;
    }
    public double getLat()
    {
        return lat;
    }
    public double getLon()
    {
        return lon;
    }
    public double getDistance()
    {
        return distance;
    }
    public String getAddress()
    {
        return add;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nine values in the order the Parcel constructor reads them; any change must be made
     * in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.applicationID);
        dest.writeInt(this.poiId);
        dest.writeInt(this.categoryId);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeDouble(this.distance);
        dest.writeString(this.add);
    }
    /**
     * Reads the values back in writeToParcel's order, with the address last.
     */
    public Poi(Parcel in ) {
        this.applicationID = in.readInt();
        this.poiId = in.readInt();
        this.categoryId = in.readInt();
        this.name = in.readString();
        this.description = in.readString();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.distance= in.readDouble();
        this.add = in.readString();
    }

    public static final Creator<Poi> CREATOR = new Creator<Poi>() {
        @Override
        public Poi createFromParcel(Parcel source) {

            return new Poi(source); // this is the constructor.
        }

        @Override
        public Poi[] newArray(int size) {
            return new Poi[size];
        }
    };

    /**
     * Serializes seven fields. Distance and the address are left out, so a Poi rebuilt from this
     * string has distance 0.0 and a null address.
     */
    public String toJSON()
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("ApplicationID",getApplicationId());
            obj.put("PoiID",getPoiId());
            obj.put("CategoryId",getCategoryId());
            // JSONObject.put throws JSONException for a NaN or infinite double, which sends
            // control to the catch and makes the method return an empty string.
            obj.put("Latitude",getLat());
            obj.put("Longitude",getLon());
            // Putting a null value removes the key, so a null name or description is left out of
            // the output rather than written as JSON null.
            obj.put("Name",getName());
            obj.put("Description",getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return obj.toString();
    }
}
