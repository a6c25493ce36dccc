/*
 * Mutable bag of client settings whose constructor gives every field a default, while fetchers and
 * both interceptor lists start empty and are filled through their final references.
 */
package apollo.core;

import d1.p_2;

import f1.h_2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import n4.r_2;

import y0.s_2;

public class ClientConfig {
    public final Map<p_2, d1.b_2<?>> fetchers;

    public i1.a_2 cacheFactoryProvider;

    public r_2 httpEngine;

    public e1.b_2.b_3 logFactory;

    public l1.a_2 responseFetcher;

    public final List<n1.c> interceptors;

    public final List<n1.e_2> applicationInterceptors;

    public x1.b_2 cache;

    public h_2<x1.d_2.b_2> defaultFetchPolicy;

    public long timeoutMillis;

    public h1.a_2 normalizerFactory;

    public u1.b_2 dispatcher;

    public ClientConfig() {
        this.cacheFactoryProvider = i1.a_2.a;
        this.logFactory = e1.b_2.a;
        this.responseFetcher = r1.a_2.e;
        this.normalizerFactory = h1.a_2.b;
        // Insertion-ordered, so iterating the fetchers yields them in the order they were added.
        this.fetchers = new LinkedHashMap<>();
        this.interceptors = new ArrayList<>();
        this.applicationInterceptors = new ArrayList<>();
        // Each config gets its own new dispatcher instance rather than a shared one.
        this.dispatcher = new s_2();
        f1.a_2 defaultPolicy = f1.a_2.d;
        this.defaultFetchPolicy = defaultPolicy;
        this.cache = new x1.b_2.a_2(new x1.a_2());
        this.timeoutMillis = -1L;
    }
}
