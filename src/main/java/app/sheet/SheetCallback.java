/*
 * Pairs a bottom sheet with an expandOnSettle flag as a Callbacks.Callback; it stores both and
 * declares no methods.
 */
package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.callback.Callbacks;

public class SheetCallback implements Callbacks.Callback {
    public final BottomSheetBehavior sheet;
    public final boolean expandOnSettle;

    public SheetCallback(BottomSheetBehavior sheet, boolean expandOnSettle) {
        this.sheet = sheet;
        this.expandOnSettle = expandOnSettle;
    }
}
