/*
 * Immutable rectangle given by its top-left corner and size, with right and bottom derived as left
 * + width and top + height; equality compares the four floats exactly, and hashing matches that
 * equality.
 */
package app.core;

import java.util.Locale;

public final class FloatRect {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public FloatRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public float bottom() {
        return top + height;
    }

    public float right() {
        return left + width;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this)
            return true;

        if (other instanceof FloatRect) {
            FloatRect comparison = (FloatRect)other;

            // Uses == on floats, so 0f and -0f compare equal, while a rectangle holding NaN equals
            // only itself, through the identity check.
            return left == comparison.left
                && top == comparison.top
                && width == comparison.width
                && height == comparison.height;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Adding 0 turns -0 into +0, which equals treats as the same value.
        int hash = (Float.floatToIntBits(left + 0f) - 1900946287);
        hash = 31 * hash + Float.floatToIntBits(top + 0f);
        hash = 31 * hash + Float.floatToIntBits(width + 0f);
        hash = 31 * hash + Float.floatToIntBits(height + 0f);

        return hash;
    }

    @Override
    public String toString() {
        // Prints two decimals under the US locale, so a left of 1.5 prints as "1.50" with a dot on
        // any device.
        return String.format(Locale.US, "Rectangle(%.2f, %.2f, %.2f, %.2f)", left, top, width, height);
    }
}
