/*
 * Animator listener tied to one BottomAppBar: it increments the bar's d0 field when an animation
 * starts, and when it ends it calls BottomAppBar.x on the bar and then sets V to null.
 */
package app.bottomappbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.google.android.material.bottomappbar.BottomAppBar;

public class  BottomAppBarAnimationListener extends AnimatorListenerAdapter {

	public final BottomAppBar bottomAppBar;

	public BottomAppBarAnimationListener(BottomAppBar bottomappbar) {
		super();
		bottomAppBar = bottomappbar;
	}

	@Override
	public void onAnimationStart(Animator animator) {
		bottomAppBar.d0++;
	}

	@Override
	public void onAnimationEnd(Animator animator) {
		BottomAppBar.x(bottomAppBar);
		bottomAppBar.V = null;
	}
}
