package vallatra.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.daldeto.httpService.services.RestManager;
import timber.log.Timber;
import vallatra.classes.Server;

/**
 * Client of the sign-in API (root Constants.SIGN_IN_SERVER):
 * GET /servers, POST /login and POST /logout (form-encoded). Answers are JSON
 * {"Status":..., "Data":...}; login and logout hand the raw text back to the caller.
 */
public class Oauth {

    private static Oauth instance;

    /** The shared client; it needs no context of its own. */
    public static synchronized Oauth getInstance(Context context) {
        if (instance == null) {
            instance = new Oauth();
        }
        return instance;
    }

    /** The servers a user may sign in to, in the order they are to be tried. */
    public List<Server> getServerList() throws Exception {
        String result = request("GET", Constants.SIGN_IN_SERVER + "/servers", null);
        JSONArray data = new JSONObject(result).getJSONArray("Data");
        List<Server> servers = new ArrayList<Server>();
        for (int i = 0; i < data.length(); i++) {
            servers.add(new Server(data.getJSONObject(i)));
        }
        return servers;
    }

    /** Signs in; returns the server's JSON text, or "" when the server could not be reached. */
    public String login(String userName, String password, int serverId, String registrationId,
                        int applicationId, int viewId, String deviceId) throws JSONException {
        String form = "UserName=" + enc(userName) + "&Password=" + enc(password)
                + "&ServerId=" + serverId + "&RegistrationId=" + enc(registrationId)
                + "&ApplicationId=" + applicationId + "&ViewId=" + viewId
                + "&DeviceId=" + enc(deviceId);
        return post("/login", form);
    }

    /** Signs out; returns the server's JSON text, or "" when the server could not be reached. */
    public String logout(String userName, String password, int serverId, String registrationId)
            throws JSONException {
        String form = "UserName=" + enc(userName) + "&Password=" + enc(password)
                + "&ServerId=" + serverId + "&RegistrationId=" + enc(registrationId);
        return post("/logout", form);
    }

    private String post(String path, String form) {
        try {
            return request("POST", Constants.SIGN_IN_SERVER + path, form);
        } catch (IOException e) {
            Timber.e(e, "sign-in request failed: %s", path);
            return "";
        }
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one request and returns the body, also for error statuses. */
    private static String request(String method, String url, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = conn.getResponseCode();
            return RestManager.read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
