package app.network;

/**
 * Thrown before any request when the server's address is not set up; the message tells the user
 * what to fill in.
 */
public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
