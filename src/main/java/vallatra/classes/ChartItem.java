/*
 * Holds one chart entry: an integer value, a percentage and a vehicle id string read from JSON,
 * plus a name that is set only through setName. It is Parcelable so entries can be passed between
 * Android components.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartItem implements Parcelable {
    String name;
    private int value;
    private String vehicleIds;
    double percentage;

    /**
     * Only Value, VehicleIds and Percent are read. Absent keys leave 0, null and 0.0.
     */
    public ChartItem(JSONObject jsonObject) throws JSONException {

        if (jsonObject.has("Value"))
            this.value = jsonObject.getInt("Value");

        if (jsonObject.has("VehicleIds"))
            this.vehicleIds = jsonObject.getString("VehicleIds");

        if (jsonObject.has("Percent"))
        this.percentage = jsonObject.getDouble("Percent");

    }

    public void setValue(int value){
        this.value = value;
    }

    public void setVehicleIds(String vehicleIds){
        this.vehicleIds = vehicleIds;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setPercentage(double percentage){
        this.percentage = percentage;
    }

    public String getName(){
        return this.name;
    }

    public int getValue(){
        return this.value;
    }

    public String getVehicleIds(){
        return this.vehicleIds;
    }

    public double getPercentage(){
        return this.percentage;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The parcel carries value, percentage and vehicle ids in this order. The Parcel
        // constructor must read the same order, and it leaves name unset.
        parcel.writeInt(value);
        parcel.writeDouble(percentage);
        parcel.writeString(getVehicleIds());
    }

    public static final Parcelable.Creator<ChartItem> CREATOR = new Parcelable.Creator<ChartItem>() {
        public ChartItem createFromParcel(Parcel in) {
            return new ChartItem(in);
        }

        public ChartItem[] newArray(int size) {
            return new ChartItem[size];
        }
    };

    public ChartItem(Parcel in) {
        this.value = in.readInt();
        this.percentage = in.readDouble();
        this.vehicleIds = in.readString();

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
