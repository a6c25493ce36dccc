/*
 * Handles every touch by passing the stored targetState to the sheet's B method and returning
 * true, so the touch is always reported as consumed.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.accessibility.ViewTouchListener;

public class SheetTouchListener implements ViewTouchListener {
    public final BottomSheetBehavior sheet;
    public final int targetState;

    public SheetTouchListener(BottomSheetBehavior sheet, int targetState) {
        this.sheet = sheet;
        this.targetState = targetState;
    }

    @Override
    public boolean onTouch(View view, TouchEvent touchEvent) {
        sheet.B(targetState);
        return true;
    }
}
