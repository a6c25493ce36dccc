/*
 * Sends a derived request down the fetch chain first and lets its result decide what happens next.
 * When the response arrives, CacheLookup is applied to its result. A request it yields goes down
 * the same chain with the caller's callback; otherwise the first response is handed to the caller
 * and completed.
 */
package fetch;

import chain.RealFetchChain;

import app.http.AppException;

import java.util.concurrent.Executor;

import util.DataSource;
import util.Optional;

public class CacheFirstFetcher implements Fetcher {
    public final DataSource source;
    public final boolean revalidate;

    public CacheFirstFetcher(DataSource source, boolean revalidate) {
        this.source = source;
        this.revalidate = revalidate;
    }

    @Override
    public void fetch(final Request request, final FetchChain chain, final Executor executor, final Fetcher.Callback callback) {
        Fetcher.Request.Builder builder = request.toBuilder();
        builder.cacheEnabled = false;
        builder.forceOverwrite = true;
        // Expiration is set when the incoming request asks for it or when this fetcher was built
        // with revalidate true.
        builder.expiration = request.expiration || revalidate;
        final Request cacheRequest = builder.build();
        Fetcher.Callback readCallback = new Fetcher.Callback() {
            @Override
            public void onResponse(Fetcher.Response response) {
                Optional cacheRequest = response.result.flatMap(new CacheLookup(CacheFirstFetcher.this, request));
                if (cacheRequest.isPresent()) {
                    ((RealFetchChain) chain).proceed((Fetcher.Request) cacheRequest.get(), executor, callback);
                } else {
                    callback.onResponse(response);
                    callback.onCompleted();
                }
            }

            // Left empty because onResponse already reports completion itself, or hands it to the
            // second pass through the chain.
            @Override
            public void onCompleted() {
            }

            @Override
            public void onFailure(AppException ex) {
                callback.onFailure(ex);
            }

            @Override
            public void onProgress(Fetcher.Progress progress) {
                callback.onProgress(progress);
            }
        };
        ((RealFetchChain) chain).proceed(cacheRequest, executor, readCallback);
    }
}
