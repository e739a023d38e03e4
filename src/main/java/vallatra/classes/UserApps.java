/*
 * Holds an application id and name read from optional keys of a JSON object, with plain setters
 * and getters.
 */
package vallatra.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class UserApps {
    private int applicationId;
    private String applicationName;

    /**
     * An absent key leaves the id at 0 and the name null. getInt throws JSONException when
     * ApplicationId is present but not numeric.
     */
    public UserApps (JSONObject appsObject) throws JSONException {
        if (appsObject.has("ApplicationId")) {
            this.applicationId = appsObject.getInt("ApplicationId");
        }
        if(appsObject.has("ApplicationName")) {
            this.applicationName = appsObject.getString("ApplicationName");
        }

    }

    public void setApplicationId(int aValue) { this.applicationId = aValue;}

    public void setApplicationName(String aValue) { this.applicationName = aValue;}

    public int getApplicationId() { return applicationId; }

    public String getApplicationName() { return applicationName; }
}
