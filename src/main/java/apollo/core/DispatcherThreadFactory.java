/*
 * Creates every thread with the same name, Apollo Dispatcher, so all threads it makes share one
 * label.
 */
package apollo.core;

import java.util.concurrent.ThreadFactory;

public class DispatcherThreadFactory implements ThreadFactory {
    public DispatcherThreadFactory(ClientConfig config) {}

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "Apollo Dispatcher");
    }
}
