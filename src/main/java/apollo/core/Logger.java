/*
 * Logging callback taking a priority, a message, a throwable and format arguments.
 */
package apollo.core;

public interface Logger {
    void log(int priority, String message, Throwable throwable, Object... args);
}
