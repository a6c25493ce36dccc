/*
 * Keeps the cache factory passed to its constructor in a final field for later use.
 */
package apollo.core;

import java.util.Map;

public class ClientHolder implements a4.a_2<j1.b_2<Map<String, Object>>>  {
    public final i1.a_2 cacheFactory;

    public ClientHolder(ClientConfig config, i1.a_2 cacheFactory) {
        this.cacheFactory = cacheFactory;
    }
}
