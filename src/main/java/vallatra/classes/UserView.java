/*
 * Holds a view id and name read from optional keys of a JSON object, with plain setters and
 * getters.
 */
package vallatra.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class UserView {
    private int viewId;
    private String viewName;

    /**
     * An absent key leaves viewId at 0 and viewName null.
     */
    public UserView(JSONObject viewObject) throws JSONException {
        if (viewObject.has("ViewId")) {
            this.viewId = viewObject.getInt("ViewId");
        }
        if (viewObject.has("ViewName")) {
            this.viewName = viewObject.getString("ViewName");
        }

    }

    public void setViewId(int aValue) { this.viewId = aValue; }

    public void setViewName(String aValue) { this.viewName = aValue; }

    public int getViewId() { return viewId; }

    public String getViewName() { return viewName; }


}
