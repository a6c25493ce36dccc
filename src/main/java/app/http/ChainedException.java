/*
 * Wraps a message and a cause as an AppException.
 */
package app.http;

public final class ChainedException extends AppException {
    public ChainedException(String message, Throwable cause) {
        super(message, cause);
    }
}
