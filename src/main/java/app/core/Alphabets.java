/*
 * Holds DEFAULT_INDEX, set to zero in a static initializer.
 */
package app.core;

public class Alphabets {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
        "ABCDEFGHIJKLMNOPQRSTUVWX".toCharArray();
        "0123456789".toCharArray();
    }
}
