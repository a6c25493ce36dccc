package app.http;

import util.IntentUtil;

/**
 * Both constructors reject a null message, and the two-argument one also a null cause, before the
 * superclass stores them.
 */
public class AppException extends RuntimeException {
    public AppException(String message) {
        super(checkNotNull(message, "message"));
    }

    public AppException(String message, Throwable cause) {
        super(checkNotNull(message, "message"), checkNotNull(cause, "cause"));
    }

    // Runs the parameter null check before the superclass constructor is entered.
    private static <T> T checkNotNull(T value, String name) {
        IntentUtil.requireNonNull(value, name);
        return value;
    }
}
