package app.daldeto.httpService.listeners;

/**
 * Result of one request: the caller's return code (0 for sendRequest), the HTTP status (-1 when
 * the server could not be reached) and the response body ("" when there is none).
 */
public interface OnRESTResultCallback {
    void onRESTResult(int returnCode, int httpStatus, String body);
}
