/*
 * Exposes a source and nests an abstract handler for responses and failures.
 */
package apollo.core;

import d1.k_2;

import d1.n_2;

public interface ResultSource<T> {

    k_2 getSource();

    abstract class ResultHandler<T> {
        public abstract void handleResponse(n_2<T> response);
        public abstract void handleFailure(k1.b_2 e);
    }
}
