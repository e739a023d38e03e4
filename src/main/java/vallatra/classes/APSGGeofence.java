/*
 * Holds a geofence name with a count and an hour, either blank by default or filled from a JSON
 * object.
 */
package vallatra.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class APSGGeofence {

    private String geofenceName;
    private int count = 0;
    private int hour = 0;

    /**
     * Gives a blank name and zero count and hour. The JSON constructor instead leaves the name
     * null when Geofence is absent.
     */
    public APSGGeofence(){
        this.geofenceName = "";
        this.count = 0;
        this.hour = 0;
    }
    public APSGGeofence(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("Geofence"))
            this.geofenceName = jsonObject.getString("Geofence");

        if (jsonObject.has("Count"))
            this.count = jsonObject.getInt("Count");

        if (jsonObject.has("Hour"))
            this.hour = jsonObject.getInt("Hour");

        // NumberOfVehicles also writes count and is read after Count, so it wins. For example,
        // {"Count":3,"NumberOfVehicles":7} yields count 7.
        if (jsonObject.has("NumberOfVehicles"))
            this.count = jsonObject.getInt("NumberOfVehicles");

    }

    public void setGeofenceName(String geofenceName){
        this.geofenceName = geofenceName;
    }

    public void setCount(int count){
        this.count = count;
    }

    public void setHour(int hour){ this.hour = hour; }

    public int getHour(){ return this.hour; }

    public String getGeofenceName(){
        return this.geofenceName;
    }

    public int getCount(){
        return this.count;
    }


}
