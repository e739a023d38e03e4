/*
 * Runs each request on a shared thread pool and hands the outcome back on the main thread.
 * sendRequestWithReturn checks connectivity and fires onRequestInit on the calling thread. A
 * worker then calls open to build the request and, for POST or PUT, send it, and reads the answer
 * with read. It then posts onRequestFinish and the callback to the main looper. Any IOException
 * along the way becomes status -1 with an empty body instead of reaching the caller.
 */
package app.daldeto.httpService.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.daldeto.httpService.exceptions.NoInternetConnectionException;
import app.daldeto.httpService.listeners.OnHttpEventListener;
import app.daldeto.httpService.listeners.OnRESTResultCallback;
import app.daldeto.httpService.model.HttpConnection;
import app.daldeto.httpService.model.IHttpConnection;
import org.telegram.messenger.ApplicationLoader;

/**
 * Sends requests in the background over HttpURLConnection. The listener's onRequestInit runs
 * before a request, onRequestFinish and then the request's callback run on the UI thread after it.
 */
public class RestManager {

    /**
     * Static, so every RestManager shares one pool; requests run in parallel and their callbacks
     * arrive in order of completion, not of sending.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Context context;
    private final OnHttpEventListener listener;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public RestManager(Context context, OnHttpEventListener listener) {
        // Keeps the application context, so the manager does not hold on to an Activity passed in.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void sendRequest(HttpConnection connection) throws NoInternetConnectionException {
        sendRequestWithReturn(0, connection);
    }

    /** Sends connection; its callback later gets returnCode as first argument. */
    public void sendRequestWithReturn(final int returnCode, final HttpConnection connection)
            throws NoInternetConnectionException {
        // The application object must be an ApplicationLoader; with no connected network nothing
        // is queued and no listener event fires.
        if (!((ApplicationLoader) context.getApplicationContext()).isNetworkAvailable()) {
            throw new NoInternetConnectionException();
        }
        if (listener != null) {
            listener.onRequestInit();
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int status;
                String body;
                try {
                    HttpURLConnection conn = open(connection);
                    try {
                        status = conn.getResponseCode();
                        // A status of 400 or above carries its body on the error stream, for
                        // example a 404 page; read turns a null stream into "".
                        body = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                    } finally {
                        // Runs even when reading fails, so the connection is released before the
                        // catch below sets the -1 status.
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    status = -1;
                    body = "";
                }
                final int httpStatus = status;
                final String responseBody = body;
                // Posted to the main looper, so the listener and callback may touch views;
                // onRequestFinish comes before the callback.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRequestFinish();
                        }
                        OnRESTResultCallback callback = connection.getCallback();
                        if (callback != null) {
                            callback.onRESTResult(returnCode, httpStatus, responseBody);
                        }
                    }
                });
            }
        });
    }

    private static HttpURLConnection open(IHttpConnection connection) throws IOException {
        StringBuilder url = new StringBuilder(connection.getUrl());
        if (connection.getDefaultUriQueryParams() != null) {
            for (Pair<String, String> param : connection.getDefaultUriQueryParams()) {
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.first, "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.second, "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(verb(connection.getHttpVerb()));
        // Set before the custom headers, so a header pair named Accept replaces it.
        conn.setRequestProperty("Accept", "application/json");
        if (connection.getHeaders() != null) {
            for (Pair<String, String> header : connection.getHeaders()) {
                conn.setRequestProperty(header.first, header.second);
            }
        }
        int verb = connection.getHttpVerb();
        if (connection.getBodyData() != null && (verb == HttpConnection.POST || verb == HttpConnection.PUT)) {
            conn.setDoOutput(true);
            // Set after the custom headers, so it wins over any Content-Type given there.
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(connection.getBodyData().toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                // Writing the body already opens the connection, and the caller's finally only
                // covers a returned connection, so it is released here before rethrowing.
                conn.disconnect();
                throw e;
            }
        }
        return conn;
    }

    private static String verb(int httpVerb) {
        switch (httpVerb) {
            case HttpConnection.POST: return "POST";
            case HttpConnection.PUT: return "PUT";
            case HttpConnection.DELETE: return "DELETE";
            // Unknown codes such as 0 fall back to GET.
            default: return "GET";
        }
    }

    public static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        in.close();
        // Bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
        // two 4096-byte reads still decodes whole.
        return body.toString("UTF-8");
    }
}
