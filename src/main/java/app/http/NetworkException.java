/*
 * Signals a network failure as an AppException carrying a message and cause.
 */
package app.http;

public final class NetworkException extends AppException {
    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
