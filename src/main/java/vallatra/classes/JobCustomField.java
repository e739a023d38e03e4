/*
 * Holds one label/value pair read from a JSON object and lets it travel between Android components
 * as a Parcelable. It is built either by the JSON constructor or by the Parcel constructor through
 * CREATOR.
 */
package vallatra.classes;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JobCustomField implements Parcelable {
    // json
    private String fieldLabel,value;

    /**
     * Accepts both capitalised and camel-case keys. The camel-case checks run second, so if an
     * object carries both spellings the camel-case value wins. A field whose key is absent in both
     * spellings stays null.
     */
    public JobCustomField(JSONObject obj) throws JSONException {
        if(obj.has("FieldLabel"))
        {
            fieldLabel = obj.getString("FieldLabel");
        }
        if(obj.has("fieldLabel"))
        {
            fieldLabel = obj.getString("fieldLabel");
        }
        if(obj.has("Value")) {
            // a JSON null value is stored as an empty string
            if(obj.isNull("Value")) {
                value = "";
            }
            else {
                value = obj.getString("Value");
            }
        }
        if(obj.has("value")) {
            if(obj.isNull("value"))
            {
                value = "";
            }
            else {
                value = obj.getString("value");
            }
        }
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the label, then the value. The Parcel constructor below reads them back in that same
     * order, so the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fieldLabel);
        dest.writeString(this.value);
    }

    protected JobCustomField(Parcel in) {
        this.fieldLabel = in.readString();
        this.value = in.readString();
    }

    public static final Creator<JobCustomField> CREATOR = new Creator<JobCustomField>() {
        @Override
        public JobCustomField createFromParcel(Parcel source) {
            return new JobCustomField(source);
        }

        @Override
        public JobCustomField[] newArray(int size) {
            return new JobCustomField[size];
        }
    };
}
