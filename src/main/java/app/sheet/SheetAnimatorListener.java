/*
 * Forwards each animation frame's value to the SheetOffsetHandler taken from the sheet's field i,
 * skipping the frame when that handler is null. The cast to float requires an animator producing
 * Float values.
 */
package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.widget.SheetOffsetHandler;

public class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {
    public final BottomSheetBehavior sheet;

    public SheetAnimatorListener(BottomSheetBehavior sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Called on animation frame
        float offset = (float)valueAnimator.getAnimatedValue();
        SheetOffsetHandler handler = sheet.i;
        if (handler != null) {
            handler.setOffset(offset);
        }
    }
}
