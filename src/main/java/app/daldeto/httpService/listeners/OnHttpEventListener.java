package app.daldeto.httpService.listeners;

/**
 * Told on the UI thread when a request starts and when it has finished.
 */
public interface OnHttpEventListener {
    void onRequestInit();

    void onRequestFinish();
}
