/*
 * Holds a latitude, longitude and altitude read from JSON and makes them Parcelable. FatPoint uses
 * it for its nested position.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralPosition implements Parcelable{

    private double lat;
    private double lon;
    private double altitude;

    /**
     * Each key is optional, and a missing one leaves 0.0, so a position lacking both coordinates
     * reads as 0,0.
     */
    public GeneralPosition(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("Latitude"))
            this.lat = jsonObject.getDouble("Latitude");

        if (jsonObject.has("Longitude"))
            this.lon = jsonObject.getDouble("Longitude");

        if (jsonObject.has("Altitude"))
            this.altitude = jsonObject.getDouble("Altitude");
    }

    public void setLat(double lat){
        this.lat = lat;
    }

    public void setLon(double lon){
        this.lon = lon;
    }

    public double getLat(){
        return this.lat;
    }

    public double getLon(){
        return this.lon;
    }



    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes lat, lon and altitude in that order, which the Parcel constructor reads back
        // identically. Altitude has no accessor, so the parcel is the only way its value leaves
        // this object.
        parcel.writeDouble(lat);
        parcel.writeDouble(lon);
        parcel.writeDouble(altitude);
    }

    public static final Parcelable.Creator<GeneralPosition> CREATOR = new Parcelable.Creator<GeneralPosition>() {
        public GeneralPosition createFromParcel(Parcel in) {
            return new GeneralPosition(in);
        }

        public GeneralPosition[] newArray(int size) {
            return new GeneralPosition[size];
        }
    };

    public GeneralPosition(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.altitude = in.readDouble();
    }


    @Override
    public int describeContents() {
        return 0;
    }
}
