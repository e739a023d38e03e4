/*
 * Holds a server entry read from a JSON object, with an id, a name and a description. Unlike most
 * models here, it does not implement Parcelable.
 */
package vallatra.classes;

import org.json.JSONException;
import org.json.JSONObject;

public class Server {

    // json
    private int serverId;
    private String serverName,serverDescription;

    /**
     * Absent keys leave serverId at 0 and the strings null.
     */
    public Server(JSONObject obj) throws JSONException {
        if(obj.has("ServerId"))
        {
            serverId = obj.getInt("ServerId");
        }
        if(obj.has("ServerName"))
        {
            serverName= obj.getString("ServerName");
        }
        if(obj.has("ServerDescription"))
        {
            serverDescription = obj.getString("ServerDescription");
        }

    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public int getServerId()
    {
        return serverId;
    }
    public String getServerName()
    {
        return serverName;
    }
    public String getServerDescription()
    {
        return serverDescription;
    }
}
