/*
 * Holds one toll point read from a JSON object: its id, name, rate link and coordinates. The
 * fields can be changed through setters, and the object can be passed between Android components
 * as a Parcelable, where writeToParcel and the Parcel constructor must use the same field order.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tolls implements Parcelable{
    private int tollID;
    private String name;
    private String linkstoRates;
    double lat;
    double lon;

    /**
     * Each key is optional. An absent key leaves the field at its default: 0 for the id and
     * coordinates, null for the strings. getInt and getDouble throw JSONException when a present
     * value is not numeric.
     */
    public Tolls(JSONObject toll) throws JSONException {
        if(toll.has("Id")) {
            this.tollID = toll.getInt("Id");
        }
        if(toll.has("Name")) {
            this.name = toll.getString("Name");
        }
        if(toll.has("LinkToRates")) {
            this.linkstoRates = toll.getString("LinkToRates");
        }
        if(toll.has("Latitude")) {
            this.lat = toll.getDouble("Latitude");
        }
        if(toll.has("Longitude")) {
            this.lon = toll.getDouble("Longitude");
        }
    }

    public  void setTollID(int aValue) { this.tollID = aValue; }

    public  void setName(String aValue) { this.name = aValue; }

    public  void setLinkstoRates(String aValue) { this.linkstoRates = aValue; }

    public  void setLat(double aValue) { this.lat = aValue; }

    public  void setLon(double aValue) { this.lon = aValue; }

    public int getTollID() { return tollID; }

    public String getName() { return name; }

    public String getLinkstoRates() { return linkstoRates; }

    public double getLat() { return lat; }

    public double getLon() { return lon; }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the id, lat, lon, rate link and name. The Parcel constructor reads them back in this
     * same order, so the two methods must change together.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(tollID);
        out.writeDouble(lat);
        out.writeDouble(lon);
        out.writeString(linkstoRates);
        out.writeString(name);
    }

    public static final Parcelable.Creator<Tolls> CREATOR
            = new Parcelable.Creator<Tolls>() {
        public Tolls createFromParcel(Parcel in) {
            return new Tolls(in);
        }

        public Tolls[] newArray(int size) {
            return new Tolls[size];
        }
    };

    /**
     * Values are read by position, so swapping two reads would put one value into the other field
     * without any error, for example lat into lon.
     */
    public Tolls(Parcel in) {
        tollID = in.readInt();
        lat = in.readDouble();
        lon = in.readDouble();
        linkstoRates = in.readString();
        name = in.readString();
    }
}
