/*
 * Opens the about screen from the main menu and checks its title line, that the calculations
 * author text carries a mailto link, and that the translator row is hidden for this language, then
 * leaves through home.
 */
package com.drabemex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.drabemex.viewer_pro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule
    public final MainScreen main = new MainScreen();

    @Test
    public void aboutShowsVersionAndAuthorLinks() {
        AboutActivity activity = main.open(R.id.action_about, AboutActivity.class).get();

        assertEquals("Satellite Viewer v1.73", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        TextView author = activity.findViewById(R.id.calculationsAuthorView);
        assertEquals("Alex Sample", author.getText().toString());
        // All URLSpans over the author's whole text are collected, and the first must be a mailto
        // link.
        URLSpan[] links = ((Spanned) author.getText()).getSpans(0, author.length(), URLSpan.class);
        assertTrue(links[0].getURL().startsWith("mailto:alex.sample@mail.example"));
        // No translator credit in this language.
        assertEquals(View.GONE, activity.findViewById(R.id.translationAuthorRow).getVisibility());
        MainScreen.tapHome(activity);
    }
}
