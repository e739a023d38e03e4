/*
 * Holds one message attached to a vehicle: a value type code, the value as text, a message name, a
 * text form with its unit, and a timestamp, all read from optional JSON keys. Vehicle fills its
 * message list with these objects and writes them into its own Parcel, so this class carries its
 * own Parcelable support.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMessages implements Parcelable {
    private int valueType;
    private String value;
    private String messageName;
    private String messageWithUnit;
    private String timeStamp;

    /**
     * Every key is optional. Absent keys leave valueType at 0 and the strings null. Value is read
     * with getString, so a numeric JSON value arrives as its text form.
     */
    public VehicleMessages(JSONObject message) throws JSONException {
        if(message.has("ValueDataType")){
            this.valueType = message.getInt("ValueDataType");
        }
        if(message.has("Value")){
            this.value = message.getString("Value");
        }
        if (message.has("MessageName")){
            this.messageName = message.getString("MessageName");
        }
        if (message.has("MessageWithUnit")){
            this.messageWithUnit = message.getString("MessageWithUnit");
        }
        if(message.has("TimeStamp")) {
            this.timeStamp = message.getString("TimeStamp");
        }

    }

    public void setValueTupe (int aValue) { this.valueType = aValue; }
    public void setValue (String aValue) { this.value = aValue; }
    public void setMessageName (String aValue) { this.messageName = aValue; }
    public void setMessageWithUnit (String aValue) { this.messageWithUnit = aValue; }
    public void setTimeStamp (String aValue) { this.timeStamp = aValue; }
    public int getValueType () {return valueType; }
    public String getValue () {return value; }
    public String getMessageName () {return messageName; }
    public String getMessageWithUnit () {return messageWithUnit; }
    public String getTimeStamp () {return timeStamp; }

    public int describeContents() {
        return 0;
    }

    /**
     * Writes timeStamp before messageWithUnit, unlike the field declaration order. The Parcel
     * constructor follows this write order, and that is the order that must stay in step.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(valueType);
        out.writeString(value);
        out.writeString(messageName);
        out.writeString(timeStamp);
        out.writeString(messageWithUnit);
    }

    public static final Parcelable.Creator<VehicleMessages> CREATOR
            = new Parcelable.Creator<VehicleMessages>() {
        public VehicleMessages createFromParcel(Parcel in) {
            return new VehicleMessages(in);
        }

        public VehicleMessages[] newArray(int size) {
            return new VehicleMessages[size];
        }
    };

    /**
     * Reads by position, in the same order as writeToParcel.
     */
    public VehicleMessages(Parcel in) {
        valueType = in.readInt();
        value = in.readString();
        messageName = in.readString();
        timeStamp = in.readString();
        messageWithUnit = in.readString();
    }
}
