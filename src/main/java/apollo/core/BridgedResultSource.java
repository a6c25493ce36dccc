/*
 * Marker subtype of ResultSource that adds no members of its own.
 */
package apollo.core;

public interface BridgedResultSource<T> extends ResultSource<T> {

}
