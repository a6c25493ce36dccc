package app.common;

/**
 * An object that is both positioned and labeled.
 */
public interface Trackable<T> extends Positioned, Labeled {

}
