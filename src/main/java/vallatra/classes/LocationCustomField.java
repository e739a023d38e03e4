package vallatra.classes;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One label/value pair of a job location, from "LocationCustomFields": {"FieldLabel":str,
 * "Value":str|null}. Missing or null entries are kept as "".
 */
public class LocationCustomField {
    private String fieldLabel = "";
    private String value = "";

    public LocationCustomField(JSONObject obj) throws JSONException {
        if (obj.has("FieldLabel") && !obj.isNull("FieldLabel")) {
            fieldLabel = obj.getString("FieldLabel");
        }
        if (obj.has("Value") && !obj.isNull("Value")) {
            value = obj.getString("Value");
        }
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public String getValue() {
        return value;
    }
}
