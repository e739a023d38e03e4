package app.daldeto.httpService;

import android.content.Context;

import app.daldeto.httpService.listeners.OnHttpEventListener;
import app.daldeto.httpService.services.RestManager;

/**
 * Creates RestManagers.
 */
public class RestManagerFactory {

    /** A RestManager that reports the start and end of each request to listener. */
    public static RestManager createRestManagerWithHttpEventListener(Context context, OnHttpEventListener listener) {
        return new RestManager(context, listener);
    }
}
