/*
 * Copies each animation frame's value into the planets view's scale field and asks the view to
 * redraw at that scale.
 */
package animation;

import android.animation.ValueAnimator;

import com.drabemex.orbit.planets.PlanetsView;

/**
 * Applies the animated scale to the planets view.
 */
public class PlanetsUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final PlanetsView view;

    public PlanetsUpdateListener(PlanetsView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Needs an animator that produces Float values, such as one built with ofFloat; any other
        // value type fails this cast with a ClassCastException.
        view.scale = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
