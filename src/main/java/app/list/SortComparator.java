/*
 * One comparator type whose sortMode picks the rule. Modes 0 and 1 compare Satellite names, and
 * every other mode compares Pass objects by brightest magnitude. Callers must pass objects of the
 * type the mode expects, or the casts throw ClassCastException.
 */
package app.list;

import app.core.Satellite;
import orbit.Pass;

import java.util.Comparator;

/** Shared comparators for sorting satellites by name and passes by magnitude.
 */
public final class SortComparator implements Comparator {
    /** Name ascending, ignoring case
     */
    public static final SortComparator byName = new SortComparator(0);

    /** Name ascending
     */
    public static final SortComparator byNameCaseSensitive = new SortComparator(1);

    /** Brightest magnitude ascending, unknown magnitudes first
     */
    public static final SortComparator byBrightness = new SortComparator(2);

    /** Brightest magnitude ascending, unknown magnitudes first
     */
    public static final SortComparator byBrightnessTimeline = new SortComparator(3);

    public final int sortMode;

    public SortComparator(int sortMode) {
        this.sortMode = sortMode;
    }

    @Override
    public final int compare(Object p1, Object p2) {
        // Mode 3 and any unknown mode reach default, which repeats the mode 2 rule.
        switch (sortMode) {
            case 0: {
                Satellite a = (Satellite) p1;
                Satellite b = (Satellite) p2;
                // Case is ignored, so "iss" and "ISS" compare as 0.
                return a.name.compareToIgnoreCase(b.name);
            }
            case 1: {
                Satellite a = (Satellite) p1;
                Satellite b = (Satellite) p2;
                return a.name.compareTo(b.name);
            }
            case 2: {
                Pass a = (Pass) p1;
                Pass b = (Pass) p2;
                int result;
                // A lower magnitude sorts first, so -1.0 comes before 2.0. NaN is checked before
                // Float.compare, which would otherwise place it last. Here a NaN magnitude sorts
                // before any number, and two NaN passes are ordered by catalog number.
                if (Float.isNaN(a.brightestMagnitude) && Float.isNaN(b.brightestMagnitude)) {
                    result = Integer.compare(a.satellite.catalogNumber, b.satellite.catalogNumber);
                } else if (Float.isNaN(a.brightestMagnitude)) {
                    result = -1;
                } else if (Float.isNaN(b.brightestMagnitude)) {
                    result = 1;
                } else {
                    result = Float.compare(a.brightestMagnitude, b.brightestMagnitude);
                }
                return result;
            }
            default: {
                Pass a = (Pass) p1;
                Pass b = (Pass) p2;
                int result;
                if (Float.isNaN(a.brightestMagnitude) && Float.isNaN(b.brightestMagnitude)) {
                    result = Integer.compare(a.satellite.catalogNumber, b.satellite.catalogNumber);
                } else if (Float.isNaN(a.brightestMagnitude)) {
                    result = -1;
                } else if (Float.isNaN(b.brightestMagnitude)) {
                    result = 1;
                } else {
                    result = Float.compare(a.brightestMagnitude, b.brightestMagnitude);
                }
                return result;
            }
        }
    }
}
