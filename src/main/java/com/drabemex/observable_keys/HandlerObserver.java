/*
 * On every change of its topic, asks CometRepository to fetch comets, passing along the handler
 * that the results are posted to.
 */
package com.drabemex.observable_keys;

import android.os.Handler;

import app.core.EventBus;

/**
 * Fetches comets when the observed topic changes.
 */
public class HandlerObserver extends EventBus.BaseTopicListener {
    public final Handler handler;

    public HandlerObserver(EventBus.Topic topic, Handler handler) {
        super(topic);

        this.handler = handler;
    }

    @Override public void onTopicChanged(EventBus.Topic topic) {
        CometRepository.fetchComets(handler);
    }
}
