/*
 * Interface for the settings of one HTTP request: target URL, JSON body, verb as an int, default
 * query parameters and headers as name/value pairs, a login flag, and the callback that receives
 * the REST result.
 */
package app.daldeto.httpService.model;

import android.util.Pair;

import app.daldeto.httpService.listeners.OnRESTResultCallback;

import java.util.List;

import org.json.JSONObject;

public interface IHttpConnection {
    String getUrl();
    void setUrl(String getUrl);

    JSONObject getBodyData();
    void setBodyData(JSONObject json);

    int getHttpVerb();
    void setHttpVerb(int httpVerb);

    List<Pair<String, String>> getDefaultUriQueryParams();
    void setDefaultUriQueryParams(List<Pair<String, String>> defaultUriQueryParams);

    List<Pair<String, String>> getHeaders();
    void setHeaders(List<Pair<String, String>> headers);

    /**
     * The boxed Boolean type lets this flag be null as well as true or false.
     */
    Boolean getLoginRequired();
    void setLoginRequired(Boolean loginRequired);

    OnRESTResultCallback getCallback();
    void setCallback(OnRESTResultCallback callback);

}
