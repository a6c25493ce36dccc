/*
 * Visibility listener whose a method sets the FloatingActionButton's X translation to
 * bar.B(position). It then calls the button's m with true and a nested listener. That listener's b
 * method calls BottomAppBar.x on the same bar.
 */
package app.bottomappbar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class  FabTranslationCallback extends FloatingActionButton.OnVisibilityChangedListener {

	public final BottomAppBar bottomAppBar;
	public final int position;

	public FabTranslationCallback(BottomAppBar bottomappbar, int i) {
		super();
		bottomAppBar = bottomappbar;
		position = i;
	}

	@Override
	public void a(FloatingActionButton floatingactionbutton) {
		floatingactionbutton.setTranslationX(bottomAppBar.B(position));
		floatingactionbutton.m(new FloatingActionButton.OnVisibilityChangedListener() {

			@Override
			public void b(FloatingActionButton floatingactionbutton) {
				BottomAppBar.x(bottomAppBar);
			}
		}, true);
	}
}
