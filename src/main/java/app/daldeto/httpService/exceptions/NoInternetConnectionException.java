package app.daldeto.httpService.exceptions;

/**
 * Thrown when a request is sent while the device has no network connection.
 */
public class NoInternetConnectionException extends Exception {
    public NoInternetConnectionException() {
        super("No internet connection");
    }
}
