/*
 * Holds the settings of one request in plain mutable fields, which RestManager reads on a worker
 * thread to build the HttpURLConnection; the callback it holds is later called on the main thread
 * with the outcome.
 */
package app.daldeto.httpService.model;

import android.util.Pair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.daldeto.httpService.listeners.OnRESTResultCallback;

/**
 * One HTTP request: URL, verb (GET, POST, PUT, DELETE), optional JSON body, query parameters,
 * headers and the callback that gets the result.
 */
public class HttpConnection implements IHttpConnection {

    /**
     * Verb codes read by RestManager; any other value is sent as GET.
     */
    public static final int GET = 1;
    public static final int POST = 2;
    public static final int PUT = 3;
    public static final int DELETE = 4;

    private String url;
    private int httpVerb;
    /**
     * Written as the request body only when the verb is POST or PUT.
     */
    private JSONObject bodyData;
    /**
     * Both lists start empty; the getters hand out these same list objects, so pairs added through
     * them are sent, and a list set to null here is skipped by RestManager.
     */
    private List<Pair<String, String>> defaultUriQueryParams = new ArrayList<Pair<String, String>>();
    private List<Pair<String, String>> headers = new ArrayList<Pair<String, String>>();
    private Boolean loginRequired = Boolean.FALSE;
    /**
     * May be null, in which case the result of the request is dropped.
     */
    private OnRESTResultCallback callback;

    public HttpConnection(String url, int httpVerb, JSONObject bodyData, OnRESTResultCallback callback) {
        this.url = url;
        this.httpVerb = httpVerb;
        this.bodyData = bodyData;
        this.callback = callback;
    }

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public JSONObject getBodyData() { return bodyData; }

    public void setBodyData(JSONObject json) { this.bodyData = json; }

    public int getHttpVerb() { return httpVerb; }

    public void setHttpVerb(int httpVerb) { this.httpVerb = httpVerb; }

    public List<Pair<String, String>> getDefaultUriQueryParams() { return defaultUriQueryParams; }

    public void setDefaultUriQueryParams(List<Pair<String, String>> defaultUriQueryParams) {
        this.defaultUriQueryParams = defaultUriQueryParams;
    }

    public List<Pair<String, String>> getHeaders() { return headers; }

    public void setHeaders(List<Pair<String, String>> headers) { this.headers = headers; }

    public Boolean getLoginRequired() { return loginRequired; }

    public void setLoginRequired(Boolean loginRequired) { this.loginRequired = loginRequired; }

    public OnRESTResultCallback getCallback() { return callback; }

    public void setCallback(OnRESTResultCallback callback) { this.callback = callback; }
}
