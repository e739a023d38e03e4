/*
 * Holds a speed and heading pair parsed from JSON, with setters, getters and Parcel support for
 * passing it between Android components.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackVelocity implements Parcelable {
    private double speed;
    private double heading;

    /**
     * An absent key leaves 0.0. getDouble throws JSONException when a present value is not
     * numeric.
     */
    public TrackVelocity (JSONObject trackVelocity) throws JSONException {
        if (trackVelocity.has("Speed")) {
            this.speed = trackVelocity.getDouble("Speed");
        }
        if (trackVelocity.has("Heading")) {
            this.heading = trackVelocity.getDouble("Heading");
        }
    }

    public void setSpeed(double aValue) { this.speed = aValue; }

    public void setHeading(double aValue) { this.heading = aValue; }

    public double getSpeed() { return speed; }

    public double getHeading() { return heading; }

    public int describeContents() {
        return 0;
    }

    /**
     * Speed is written before heading, and the Parcel constructor reads them in that same order.
     * Changing the order on only one side would swap the two values.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(speed);
        out.writeDouble(heading);
    }

    public static final Parcelable.Creator<TrackVelocity> CREATOR
            = new Parcelable.Creator<TrackVelocity>() {
        public TrackVelocity createFromParcel(Parcel in) {
            return new TrackVelocity(in);
        }

        public TrackVelocity[] newArray(int size) {
            return new TrackVelocity[size];
        }
    };

    public TrackVelocity(Parcel in) {
        speed = in.readDouble();
        heading = in.readDouble();
    }
}
