/*
 * Animator listener that does its end work only if the animation was not cancelled. It then builds
 * a MenuAnimationRunnable from the stored bar, menu view, target mode and fab flag. When the bar's
 * e0 was non-zero, it first resets e0 to 0, clears the menu and calls n with the old value.
 */
package app.bottomappbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionMenuView;

import com.google.android.material.bottomappbar.BottomAppBar;

public class  BottomAppBarMenuListener extends AnimatorListenerAdapter {

	public final BottomAppBar bottomAppBar;
	/**
	 * Set by onAnimationCancel so that onAnimationEnd, which Android also calls after a cancel,
	 * does nothing.
	 */
	public boolean cancelled;
	public final ActionMenuView menuView;
	public final int targetMode;
	public final boolean animateFab;

	public BottomAppBarMenuListener(BottomAppBar bottomappbar, ActionMenuView actionmenuview, int i, boolean flag) {
		super();
		cancelled = false;
		bottomAppBar = bottomappbar;
		menuView = actionmenuview;
		targetMode = i;
		animateFab = flag;
	}

	@Override
	public void onAnimationCancel(Animator animator) {
		cancelled = true;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		if(!cancelled) {
			// e0 is read once, before it is reset, so the n call and the choice between post and
			// run both see the old value.
			final int prevMenuMode = bottomAppBar.e0;
			final boolean didTransitionOutFirst = prevMenuMode != 0;

			if(prevMenuMode != 0) {
				bottomAppBar.e0 = 0;
				bottomAppBar.getMenu().clear();
				bottomAppBar.n(prevMenuMode);
			}

			// When the menu was replaced, run the animation later through the menu view's queue
			final MenuAnimationRunnable menuAnimationRunnable = new MenuAnimationRunnable(bottomAppBar, menuView, targetMode, animateFab);

			if(didTransitionOutFirst) {
				menuView.post(menuAnimationRunnable);

			} else {
				menuAnimationRunnable.run();
			}
		}
	}
}
