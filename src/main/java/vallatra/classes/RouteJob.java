/*
 * Models a dispatch route with an id, a name, a label and a colour string. It is read from a
 * server JSON object and passed between components as a Parcelable.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class RouteJob implements Parcelable {
    // json
    private int dispatchRouteId;
    private String name,label,color;

    /**
     * Starts with id 0 and empty strings, the same defaults the JSON constructor uses for absent
     * keys.
     */
    public RouteJob()
    {
        this.dispatchRouteId = 0;
        this.name = "";
        this.label = "";
        this.color = "";
    }

    /**
     * Each absent key is filled with 0 or an empty string, so no field is left null by a missing
     * key.
     */
    public RouteJob(JSONObject obj) throws JSONException {
        if(obj.has("DispatchRouteId"))
            this.dispatchRouteId = obj.getInt("DispatchRouteId");
        else
            this.dispatchRouteId = 0;
        if(obj.has("Name"))
            this.name = obj.getString("Name");
        else
            this.name = "";
        if(obj.has("Color"))
            this.color = obj.getString("Color");
        else
            this.color = "";
        if(obj.has("Label"))
            this.label = obj.getString("Label");
        else
            this.label = "";
    }

    public int getDispatchRouteId() {
        return dispatchRouteId;
    }

    public void setDispatchRouteId(int dispatchRouteId) {
        this.dispatchRouteId = dispatchRouteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel order is id, name, label, color, which differs from the JSON read order. The Parcel
     * constructor must follow this order, not the JSON one.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.dispatchRouteId);
        dest.writeString(this.name);
        dest.writeString(this.label);
        dest.writeString(this.color);
    }

    /**
     * A Parcel carries no names, so swapping any two readString calls would silently exchange
     * values such as label and color.
     */
    public RouteJob(Parcel in) {
        this.dispatchRouteId = in.readInt();
        this.name = in.readString();
        this.label = in.readString();
        this.color = in.readString();
    }

    public static final Parcelable.Creator<RouteJob> CREATOR = new Parcelable.Creator<RouteJob>() {
        @Override
        public RouteJob createFromParcel(Parcel source) {
            return new RouteJob(source);
        }

        @Override
        public RouteJob[] newArray(int size) {
            return new RouteJob[size];
        }
    };
}
