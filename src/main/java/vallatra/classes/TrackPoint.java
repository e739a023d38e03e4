/*
 * Represents one recorded point of a track: a position, a velocity, a timestamp in raw and text
 * form, and a validity flag, all taken from optional keys of a JSON object. The position and
 * velocity are nested objects built from their own JSON sub-objects. The class is Parcelable, and
 * writeToParcel and the Parcel constructor share one field order.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TrackPoint implements Parcelable{
    private GeneralPosition trackPosition;
    private TrackVelocity trackVelocity;
    private String timeStamp;
    private String timeStampText;
    boolean valid;

    /**
     * A missing key leaves its field null, or false for valid.
     */
    public TrackPoint (JSONObject trackPointJson) throws JSONException {
        if(trackPointJson.has("TrackPosition")) {
            // Logs the whole point's JSON at debug level, not just the TrackPosition part.
            Timber.d("track position data:" +trackPointJson.toString());
            this.trackPosition = new GeneralPosition(trackPointJson.getJSONObject("TrackPosition"));
        }
        if(trackPointJson.has("TrackVelocity")) {
            this.trackVelocity = new TrackVelocity(trackPointJson.getJSONObject("TrackVelocity"));
        }
        if(trackPointJson.has("Timestamp")) {
            this.timeStamp = trackPointJson.getString("Timestamp");
        }
        if(trackPointJson.has("TimestampText")) {
            this.timeStampText = trackPointJson.getString("TimestampText");
        }
        if(trackPointJson.has("Valid")) {
            this.valid = trackPointJson.getBoolean("Valid");
        }


    }

    public void setTrackVelocity (TrackVelocity aValue) { this.trackVelocity = aValue; }

    public void setTimeStamp (String aValue) { this.timeStamp = aValue; }

    public void setTimeStampText (String aValue) { this.timeStampText = aValue; }

    public void setValid (boolean aValue) { this.valid = aValue; }

    public GeneralPosition getTrackPosition () { return trackPosition; }

    public TrackVelocity getTrackVelocity () { return trackVelocity; }

    public String getTimestamp () { return timeStamp; }

    public String getTimestampText () { return timeStampText; }

    public boolean getValid () { return valid; }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeValue stores a type tag before each nested object and also accepts null, so a
        // missing position or velocity comes back as null.
        out.writeValue(trackPosition);
        out.writeValue(trackVelocity);
        out.writeString(timeStamp);
        out.writeString(timeStampText);
        // The flag is written as the text true or false and parsed back with Boolean.parseBoolean,
        // which turns any other text, including null, into false.
        out.writeString(String.valueOf(valid));
    }

    public static final Parcelable.Creator<TrackPoint> CREATOR
            = new Parcelable.Creator<TrackPoint>() {
        public TrackPoint createFromParcel(Parcel in) {
            return new TrackPoint(in);
        }

        public TrackPoint[] newArray(int size) {
            return new TrackPoint[size];
        }
    };

    public TrackPoint(Parcel in) {
        // readValue needs a class loader to rebuild the nested objects. The casts assume the same
        // types that writeToParcel wrote.
        trackPosition = (GeneralPosition) in.readValue(TrackPoint.class.getClassLoader());
        trackVelocity = (TrackVelocity) in.readValue(TrackPoint.class.getClassLoader());
        timeStamp = in.readString();
        timeStampText = in.readString();
        valid = Boolean.parseBoolean(in.readString());
    }
}
