/*
 * Holds one vehicle alarm event parsed from JSON and passes it between components as a Parcelable.
 * The JSON constructor fills only the keys that are present, so an absent EventId stays 0 and the
 * absent strings other than the address stay null. writeToParcel and the Parcel constructor must
 * handle the six fields in the same order, and Android rebuilds instances through CREATOR.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An open alarm event of a vehicle, from the "Events" array of the vehicle JSON:
 * {"EventId":int, "EventName":str, "Address":str, "Duration":str, "Color":"#RRGGBB",
 * "Timestamp":UTC str}. A missing or null address is kept as "".
 */
public class Event implements Parcelable {
    private int eventId;
    private String eventName;
    private String address = "";
    private String duration;
    private String color;
    private String timestamp;

    /**
     * getInt throws JSONException, which the constructor passes on, when EventId can't be read as
     * an int.
     */
    public Event(JSONObject event) throws JSONException {
        if (event.has("EventId")) {
            eventId = event.getInt("EventId");
        }
        if (event.has("EventName")) {
            eventName = event.getString("EventName");
        }
        if (event.has("Address") && !event.isNull("Address")) {
            address = event.getString("Address");
        }
        if (event.has("Duration")) {
            duration = event.getString("Duration");
        }
        if (event.has("Color")) {
            color = event.getString("Color");
        }
        if (event.has("Timestamp")) {
            timestamp = event.getString("Timestamp");
        }
    }

    public int getEventId() { return eventId; }
    public String getEventName() { return eventName; }
    public String getAddress() { return address; }
    public String getDuration() { return duration; }
    public String getColor() { return color; }
    public String getTimestamp() { return timestamp; }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order is eventId, name, address, duration, colour, timestamp; the Parcel
        // constructor relies on it.
        out.writeInt(eventId);
        out.writeString(eventName);
        out.writeString(address);
        out.writeString(duration);
        out.writeString(color);
        out.writeString(timestamp);
    }

    /**
     * Reads in exactly the write order; a field added or moved on one side must be changed on the
     * other too.
     */
    protected Event(Parcel in) {
        eventId = in.readInt();
        eventName = in.readString();
        address = in.readString();
        duration = in.readString();
        color = in.readString();
        timestamp = in.readString();
    }

    /**
     * Android looks up this static field by name to recreate Event objects and arrays from a
     * Parcel.
     */
    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
