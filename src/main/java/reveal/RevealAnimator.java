/*
 * Builds the animation for a reveal on an e_2 view. It is an object animator from e_2.b_2.b to a
 * new e_2.e_3 of the center and end radius. On Lollipop and later it is played together with a
 * platform circular reveal that starts from the view's current reveal info.
 */
package reveal;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import reveal.e_2;

public final class RevealAnimator {

    public static Animator createRevealAnimator(final e_2 revealView,
                                                final float centerX, final float centerY, final float endRadius) {
        final Animator colorRevealAnimator =
                ObjectAnimator.ofObject(revealView, e_2.c.a,
                        e_2.b_2.b,
                        new e_2.e_3(centerX, centerY, endRadius));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final e_2.e_3 revealInfo = revealView.getRevealInfo();
            // From API 21 the caller must set reveal info on the view first, because its c field
            // becomes the circular reveal's start radius.
            if (revealInfo == null) {
                throw new IllegalStateException(
                        "Caller must set a non-null RevealInfo before calling this.");
            }

            // The center coordinates are truncated to int for the platform call, so 10.7 becomes
            // 10.
            final Animator unrevealAnimator = ViewAnimationUtils.createCircularReveal((View) revealView,
                    (int) centerX, (int) centerY,
                    revealInfo.c, endRadius);

            final AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(colorRevealAnimator, unrevealAnimator);
            return animatorSet;
        }
        return colorRevealAnimator;
    }

}
