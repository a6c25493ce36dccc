/*
 * Holds one SatelliteState as an observable value: empty, a satellite, a pass, a flare or a
 * position event. Pass and flare states take their satellite from SatelliteCache by catalog
 * number. When LocationTracker.instance changes, the listener replaces the state with one holding
 * only the old satellite. This drops any pass or flare, which were built with the previous
 * observer.
 */
package com.drabemex.observable_keys;

import app.core.EventBus;
import app.core.Satellite;
import orbit.Flare;
import orbit.Pass;
import orbit.PositionProvider;

public final class SatelliteStateCache extends EventBus.ObservableValue {
    public static class SatelliteState {
        public final Satellite satellite;
        public final Pass pass;
        public final Flare sighting;
        public final PositionProvider event;

        public SatelliteState() {
            this.satellite = null;
            this.pass = null;
            this.sighting = null;
            this.event = null;
        }

        public SatelliteState(final Satellite satellite) {
            this.satellite = satellite;
            this.pass = null;
            this.sighting = null;
            this.event = null;
        }

        public SatelliteState(final Pass pass) {
            this.satellite = SatelliteCache.getSatellite(pass.satellite.catalogNumber);
            this.pass = pass;
            this.sighting = null;
            this.event = null;
        }

        /**
         * Rebuilds a pass over 30 minutes (1800000 ms) either side of the flare time, at the
         * flare's threshold; if Pass throws, the state keeps the flare with a null pass.
         */
        public SatelliteState(final Flare sight) {
            Pass p = null;
            try {
                long t = sight.timestampMillis;
                p = new Pass(sight.observer, sight.satellite, t, t - 1800000L, t + 1800000L, sight.threshold);
            } catch (Exception ignored) {
            }

            this.satellite = SatelliteCache.getSatellite(sight.satellite.catalogNumber);
            this.pass = p;
            this.sighting = sight;
            this.event = null;
        }

        /**
         * Event states carry no satellite, so a location change turns them into empty states.
         */
        public SatelliteState(final PositionProvider event) {
            this.satellite = null;
            this.pass = null;
            this.sighting = null;
            this.event = event;
        }
    }

    public static final SatelliteStateCache INSTANCE = new SatelliteStateCache();

    public SatelliteStateCache() {
        EventBus.register(new EventBus.BaseTopicListener(LocationTracker.instance) {
            @Override public void onTopicChanged(EventBus.Topic topic) {
                final SatelliteState oldState = SatelliteStateCache.getState();
                final SatelliteState newState = new SatelliteState(oldState.satellite);
                INSTANCE.setValue(newState);
            }
        });
    }

    public static SatelliteState getState() {
        EventBus.ObservableValue cache = INSTANCE;
        SatelliteState state = (SatelliteState) cache.getValue();
        if (null == state) {
            state = new SatelliteState();
            // The empty default is stored straight into the values map, so repeated reads return
            // the same object.
            EventBus.ObservableValue.values.put(cache, state);
        }
        return state;
    }
}
