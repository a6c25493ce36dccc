/*
 * Abstract sky-entry base whose two constructors do nothing beyond calling ModelBase's no-argument
 * constructor.
 */
package sky.model;

import observer.ObserverSettings;

import model.ModelBase;

public abstract class AbstractSkyEntry extends ModelBase {
    public AbstractSkyEntry(ObserverSettings settings) {
    }

    public AbstractSkyEntry() {

    }
}
