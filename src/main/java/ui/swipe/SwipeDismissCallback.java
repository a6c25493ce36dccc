/*
 * Handles an action on a view by shifting it sideways by its full width and making it transparent,
 * and returns whether it acted.
 */
package ui.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import g0.b0_2;

import app.accessibility.d_2;

public class SwipeDismissCallback implements d_2 {
    public final SwipeDismissBehavior swipeBehavior;

    public SwipeDismissCallback(SwipeDismissBehavior swipeBehavior) {
        this.swipeBehavior = swipeBehavior;
    }

    // Slides a dismissable view off towards its swipe direction and hides it.
    @Override
    public boolean a(View v, d_2.a_2 arguments) {
        if (swipeBehavior.s(v)) {
            boolean rtl = (b0_2.o(v) == 1);
            int direction = swipeBehavior.c;
            // The view moves left when start-to-end meets right-to-left layout or end-to-start
            // meets left-to-right. Any other direction value moves it right, so a 300-wide view
            // goes to +300.
            boolean swipeLeft =
                    (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && rtl)
                            || (direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START
                            && !rtl);
            b0_2.x(v, swipeLeft ? -v.getWidth() : v.getWidth());
            v.setAlpha(0);
            return true;
        }
        return false;
    }
}
