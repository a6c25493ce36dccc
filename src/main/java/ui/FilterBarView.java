/*
 * Provides a bar of six category buttons and a text filter box, kept as one child of a parent
 * layout and shown according to saved settings. Category selection is read from the
 * visible_categories bit mask in the main_settings preferences, which are opened lazily into
 * Settings.Setting.preferences wherever they are needed. refreshButtons redraws the buttons from
 * that mask and the current navigation key. It runs on construction, from updateVisibility, and
 * whenever the navigation topic changes while the bar is attached.
 */
package ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.viewer_pro.R;

import app.core.EventBus;
import app.core.Settings;
import app.core.Theme;

import java.net.URI;
import java.util.Collections;

import app.list.ActionClickListener;
import app.list.WirelessClickListener;

public class FilterBarView extends LinearLayout {
    /**
     * Repeated calls return the same bar: it is found by the fixed id 123456 anywhere under
     * parent, and a new one is added hidden until updateVisibility decides.
     */
    public static FilterBarView getOrCreate(ViewGroup parent) {
        FilterBarView bar = (FilterBarView)parent.findViewById(123456);
        if (bar == null) {
            Context context = parent.getContext();
            bar = new FilterBarView(context);
            bar.setId(123456);
            bar.setVisibility(GONE);
            parent.addView(bar);
        }
        return bar;
    }

    /**
     * The bar shows only when "display_categories" is on, and on the main screen only in the
     * two-pane layout (App.twoPane).
     */
    public static void updateVisibility(ViewGroup parent) {
        boolean onMain = NavigationKey.getKey().equals(NavigationKey.MAIN);
        boolean barVisible = false;
        // On the main screen the bar is only shown in the two-pane layout.
        if (!onMain || App.twoPane) {
            Context context = App.getContext();
            // Preferences are opened on first need; if no context exists yet they stay null and
            // the bar is treated as hidden.
            if (Settings.Setting.preferences == null && context != null) {
                Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
            }
            SharedPreferences prefs = Settings.Setting.preferences;
            barVisible = prefs != null ? prefs.getBoolean("display_categories", false) : false;
        }
        FilterBarView bar = getOrCreate(parent);
        bar.setVisibility(!barVisible ? GONE : VISIBLE);
        bar.refreshButtons();
    }

    public final EventBus.BaseTopicListener observer;
    public final OnClickListener clickListener;

    public FilterBarView(Context context) {
        super(context);
        // The observer is created here but is registered only while the view is attached to a
        // window.
        observer = new EventBus.BaseTopicListener(Collections.singleton(NavigationKey.INSTANCE)) {
            @Override
            public void onTopicChanged(EventBus.Topic key) {
                refreshButtons();
            }
        };
        // One listener instance is shared by all six category buttons.
        this.clickListener = new ActionClickListener(this, 2);

        // Inflation must come before every findViewById below and before refreshButtons, which
        // looks up the buttons.
        inflate(this.getContext(), R.layout.view_filter, this);

        this.findViewById(R.id.issButton).setOnClickListener(clickListener);
        this.findViewById(R.id.groupButton).setOnClickListener(clickListener);
        this.findViewById(R.id.satelliteButton).setOnClickListener(clickListener);
        this.findViewById(R.id.radiosatButton).setOnClickListener(clickListener);
        this.findViewById(R.id.rocketButton).setOnClickListener(clickListener);
        this.findViewById(R.id.planetButton).setOnClickListener(clickListener);
        this.refreshButtons();
        Context settingsContext = App.getContext();
        if (Settings.Setting.preferences == null && settingsContext != null) {
            Settings.Setting.preferences = settingsContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences prefs = Settings.Setting.preferences;
        this.setTextFilterVisible(prefs != null ? prefs.getBoolean("display_text_filter", false) : false);
        this.findViewById(R.id.toggleTextButton).setOnClickListener(new WirelessClickListener(this, 2));
        EditText textFilter = this.findViewById(R.id.textFilterInput);
        Context textContext = App.getContext();
        if (Settings.Setting.preferences == null && textContext != null) {
            Settings.Setting.preferences = textContext.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }
        SharedPreferences textPrefs = Settings.Setting.preferences;
        // The saved text is set before the watcher is added, so restoring it does not write it
        // back to Settings.
        textFilter.setText(textPrefs != null ? textPrefs.getString("text_filter", "") : "");
        textFilter.addTextChangedListener(new FilterTextWatcher(this));
    }

    /**
     * Flips the stored text filter visibility setting and applies the new state to the toggle icon
     * and the input field.
     */
    public static void toggleTextFilter(FilterBarView bar, View ignored) {
        Settings.BooleanSetting setting = Settings.displayTextFilter;
        boolean visible = !setting.getValue();
        setting.setValue(visible);
        bar.setTextFilterVisible(visible);
    }

    private void setTextFilterVisible(boolean visible) {
        tintIcon(this.findViewById(R.id.toggleTextButton), visible);
        this.findViewById(R.id.textFilterInput).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public final void tintIcon(View view, boolean active) {
        // Masking with 16777215 keeps the RGB bits and OR with -2147483648 sets alpha to 0x80, so
        // for example 0xFF202020 becomes 0x80202020.
        int color = Theme.getInstance().textColorPrimary;
        // Inactive icons are drawn half transparent.
        int tint = active ? color : (color & 16777215 | -2147483648);
        ((ImageView)view).setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Maps a button id to its category number: ISS 1, satellite 2, radiosat 3, rocket 4, planet 5,
     * group 6; an unknown id also gives 2.
     */
    public static int categoryForId(int id) {
        return id == R.id.issButton
                ? 1
                : (id == R.id.groupButton
                ? 6
                : (id == R.id.radiosatButton
                ? 3
                : (id == R.id.rocketButton
                ? 4
                : (id == R.id.planetButton
                ? 5
                : 2))));
    }

    public final void updateButton(View button, int categories) {
        int category = categoryForId(button.getId());
        // Category 1 tests bit value 1 and each other category n tests 1 << n, so the mask bits
        // are ISS 1, satellite 4, radiosat 8, rocket 16, planet 32, group 64.
        boolean selected = (categories & (category == 1 ? 1 : 1 << category)) != 0;
        this.tintIcon(button, selected);
        URI key = NavigationKey.getKey();
        // On the passes and radiosats screens the buttons show a fixed selection, so they lose
        // their click listener and are dimmed to alpha 0.3.
        boolean clickable = !key.equals(NavigationKey.PASSES) && !key.equals(NavigationKey.RADIOSATS);
        button.setOnClickListener(clickable ? this.clickListener : null);
        button.setAlpha(clickable ? 1.0F : 0.3F);
    }

    public final void refreshButtons() {
        URI key = NavigationKey.getKey();
        Context context = App.getContext();
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
        }

        SharedPreferences prefs = Settings.Setting.preferences;
        // The default 85 is 64 + 16 + 4 + 1, selecting group, rocket, satellite and ISS, with
        // radiosat and planet off.
        int categories = prefs != null ? prefs.getInt("visible_categories", 85) : 85;
        // Passes force the mask to 1, showing only ISS as selected; radiosats force 8, showing
        // only radiosat.
        if (key.equals(NavigationKey.PASSES)) {
            categories = 1;
        }

        if (key.equals(NavigationKey.RADIOSATS)) {
            categories = 8;
        }

        this.updateButton(this.findViewById(R.id.issButton), categories);
        this.updateButton(this.findViewById(R.id.groupButton), categories);
        this.updateButton(this.findViewById(R.id.satelliteButton), categories);
        this.updateButton(this.findViewById(R.id.radiosatButton), categories);
        this.updateButton(this.findViewById(R.id.rocketButton), categories);
        this.updateButton(this.findViewById(R.id.planetButton), categories);
        boolean onSatellites = key.equals(NavigationKey.SATELLITES);
        boolean onCyralix = key.equals(NavigationKey.CYRALIX);
        // The planet button is hidden on the SATELLITES and CYRALIX screens and shown on all
        // others.
        this.findViewById(R.id.planetButton).setVisibility(!onSatellites && !onCyralix ? VISIBLE : GONE);
        boolean onPasses = key.equals(NavigationKey.PASSES);
        this.<EditText>findViewById(R.id.textFilterInput).setEnabled(!onPasses);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With registration tied to attachment, the observer does not refresh the bar after it
        // leaves the window.
        EventBus.register(this.observer);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(this.observer);
    }
}
