/*
 * Holds one record read from JSON: a position nested under FatPointPosition, start and end time
 * strings, an error radius, a build dots count and a duration. GeneralPosition parses the nested
 * position, and because both classes are Parcelable, a parcelled FatPoint carries its position
 * with it. writeToParcel and the Parcel constructor share one field order.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FatPoint implements Parcelable {

    private GeneralPosition fatPosition;
    private String startTime, endTime;  //StartTime, EndTime
    int buildDots; //BuildDots
    double errorRadius; // ErrorRadius
    double duration; // Duration

    public FatPoint(JSONObject jsonObject) throws JSONException {

        // Logs the whole JSON object before parsing the nested position. With no FatPointPosition
        // key, fatPosition stays null.
        if (jsonObject.has("FatPointPosition")) {
            Timber.d("track position data:" +  jsonObject.toString());
            this.fatPosition = new GeneralPosition(jsonObject.getJSONObject("FatPointPosition"));
        }

        if (jsonObject.has("StartTime"))
            this.startTime = jsonObject.getString("StartTime");

        if (jsonObject.has("EndTime"))
            this.endTime = jsonObject.getString("EndTime");

        if (jsonObject.has("ErrorRadius"))
            this.errorRadius = jsonObject.getDouble("ErrorRadius");

        if (jsonObject.has("BuildDots"))
            this.buildDots = jsonObject.getInt("BuildDots");

        if (jsonObject.has("Duration"))
            this.duration = jsonObject.getDouble("Duration");

    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setBuildDots(int buildDots) {
        this.buildDots = buildDots;
    }

    public void setBuildDots(double errorRadius) {
        this.errorRadius = errorRadius;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public GeneralPosition getFatPosition() { return fatPosition; }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getBuildDots() {
        return buildDots;
    }

    public double getErrorRadius() {
        return errorRadius;
    }

    public double getDuration() {
        return duration;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // writeValue records the Parcelable's class name with its data, or a null marker, so a
        // null fatPosition survives the round trip.
        parcel.writeValue(fatPosition);
        parcel.writeString(startTime);
        parcel.writeString(endTime);
        parcel.writeInt(buildDots);
        parcel.writeDouble(errorRadius);
        parcel.writeDouble(duration);
    }

    public static final Parcelable.Creator<FatPoint> CREATOR = new Creator<FatPoint>() {
        public FatPoint createFromParcel(Parcel source) {
            return new FatPoint(source);
        }

        public FatPoint[] newArray(int size) {
            return new FatPoint[size];
        }
    };

    public FatPoint(Parcel parcel) {
        // readValue needs a loader that can find GeneralPosition, and FatPoint's own loader can
        // since both share a package. The remaining reads follow the write order exactly.
        this.fatPosition = (GeneralPosition) parcel.readValue(FatPoint.class.getClassLoader());
        this.startTime = parcel.readString();
        this.endTime = parcel.readString();
        this.buildDots = parcel.readInt();
        this.errorRadius = parcel.readDouble();
        this.duration = parcel.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
