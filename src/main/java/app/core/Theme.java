package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;

import com.drabemex.base.App;
import com.drabemex.viewer_pro.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import androidx.core.content.ContextCompat;

/**
 * Colors, date formats and sizes of the current display theme.
 */
public final class Theme {
    /** The currently active theme. */
    public static Theme instance;

    /** Mode for which this theme is active. */
    public final int themeMode;

    /** Scaled density of the display */
    public final float scaledDensity;

    public final int dayColor;
    public final int dayColorDark;
    public final int dayColorBright;
    public final int dayColorSaturated;
    public final int nightColorDark;
    public final int nightColorDesaturated;
    public final int warningColor;
    public final int textColorPrimary;
    public final int textColorSecondary;
    public final int passiveBackgroundColor;

    /** The bright day color. */
    public final int lightColor;

    /** The dark day color. */
    public final int darkColor;

    /** The day color. */
    public final int primaryDayColor;

    /** The saturated day color. */
    public final int accentColor;

    /** The secondary text color. */
    public final int secondaryTextColor;

    /** The desaturated night color. */
    public final int nightMutedColor;

    /** The desaturated night color. */
    public final int nightMutedAltColor;

    /** The dark night color. */
    public final int nightTextColor;

    /** The bright day color. */
    public final int brightColor;

    /** The day color in night mode, a fixed color otherwise. */
    public final int highlightColor;

    /** The secondary text color in night mode, gray otherwise. */
    public final int subtitleColor;

    /** Semi-transparent bright day color */
    public final int translucentBrightColor;

    /** Sky chart colors of stars, their names, constellation names and lines, and the Moon. */
    public final int starColor;
    public final int labelColor;
    public final int constellationColor;
    public final int constellationLineColor;
    public final int moonColor;

    public final DateFormat timeFormat;
    public final DateFormat dateFormat;
    public final DateFormat dateTimeFormat;
    public final float microTextSize;
    public final float smallTextSize;
    public final float mediumTextSize;
    public final float spacing;

    /** Instantiates a new theme for the given theme mode. */
    public Theme(final Context context, final int theme) {
        this.themeMode = theme;

        final Resources res = context != null ? context.getResources() : null;

        // Without a context a density of 2 is assumed; for example the fallback small text size is
        // 14 * 2 = 28.
        scaledDensity = context != null
                ? context.getResources().getDisplayMetrics().scaledDensity : 2f;

        if (context != null) {
        dayColor            = resolveColor(context, R.attr.dayColor);
        dayColorDark        = resolveColor(context, R.attr.dayColorDark);
        dayColorBright      = resolveColor(context, R.attr.dayColorBright);
        dayColorSaturated      = resolveColor(context, R.attr.dayColorSaturated);
        resolveColor(context, R.attr.nightColor);
        nightColorDark      = resolveColor(context, R.attr.nightColorDark);
        resolveColor(context, R.attr.nightColorBright);
        nightColorDesaturated    = resolveColor(context, R.attr.nightColorDesaturated);
        warningColor        = ContextCompat.getColor(context, R.color.warning);
        textColorPrimary    = resolveColor(context, android.R.attr.textColorPrimary);
        textColorSecondary  = resolveColor(context, android.R.attr.textColorSecondary);
        passiveBackgroundColor  = resolveColor(context, R.attr.backgroundColorPassive);
        }
        else {
            // Without a context, fixed colors are used.
            dayColor            = Color.RED;
            dayColorDark        = Color.RED;
            dayColorBright        = Color.RED;
            dayColorSaturated        = Color.RED;
            nightColorDark      = Color.RED;
            nightColorDesaturated    = Color.RED;
            warningColor        = Color.RED;
            textColorPrimary    = -1;
            textColorSecondary  = -6250336;
            passiveBackgroundColor  = Color.BLACK;
        }

        // The fields below are aliases of the resolved colors and change with them.
        nightTextColor = this.nightColorDark;
        this.accentColor = dayColorSaturated;
        this.secondaryTextColor = textColorSecondary;

        nightMutedColor = this.nightColorDesaturated;

        nightMutedAltColor = this.nightColorDesaturated;

        // Mode 2 is night mode; every other mode uses the fixed gray.
        subtitleColor       =  (this.themeMode != 2)
                ? 0xff999999 : this.secondaryTextColor;

        // dayColorBright with 80% alpha
        translucentBrightColor = (this.dayColorBright & 0x00FFFFFF) | 0xCC000000;

        brightColor = this.dayColorBright;

        darkColor = this.dayColorDark;

        // Mode 2 is night mode; every other mode uses the fixed green-gray value.
        highlightColor = (this.themeMode == 2)
                ? dayColor  : 0xffa3cca3;

        lightColor = this.dayColorBright;

        primaryDayColor = dayColor;

        // Sky chart: light grays, or the text colors in night mode; lines in the bright day color.
        starColor = (this.themeMode == 2) ? textColorPrimary : Color.WHITE;
        labelColor = (this.themeMode == 2) ? textColorSecondary : 0xffcccccc;
        constellationColor = (this.themeMode == 2) ? textColorSecondary : 0xff999999;
        constellationLineColor = dayColorBright;
        moonColor = (this.themeMode == 2) ? textColorPrimary : 0xffeeeeee;

        final Locale locale = Locale.US;

        // Locale.US keeps digits and separators the same on every device locale. SimpleDateFormat
        // keeps internal state, so these instances must not be used from several threads at once.
        timeFormat     = new SimpleDateFormat("HH:mm:ss", locale);
        dateFormat     = new SimpleDateFormat("yyyy-MM-dd", locale);
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);

        // Without resources, sizes are the given values scaled by scaledDensity.
        microTextSize  = res != null
                ? res.getDimension(R.dimen.microTextSize) : 12 * scaledDensity;
        smallTextSize  = res != null
                ? res.getDimension(R.dimen.smallTextSize) : 14 * scaledDensity;
        mediumTextSize = res != null
                ? res.getDimension(R.dimen.mediumTextSize) : 18 * scaledDensity;
        if (res != null) {
            res.getDimension(R.dimen.largeTextSize);
        }
        spacing        = res != null
                ? res.getDimension(R.dimen.spacing) : 4 * scaledDensity;
    }

    /** Reads the given color attribute. */
    public static int resolveColor(final Context context, final int id) {
        final TypedValue tv = new TypedValue();

        final TypedArray ta = context.obtainStyledAttributes(tv.data, new int[] {id});
        // Returns 0 (fully transparent) when the theme does not define the attribute.
        int result = ta.getColor(0, 0);

        // The array goes back to the pool here and must not be read afterwards.
        ta.recycle();

        return result;
    }

    /**
     * Returns a currently valid instance of this class, re-creating it when the theme mode changed.
     */
    public static Theme getInstance() {
        // Cached until the night_mode setting changes; a change rebuilds the theme with the
        // current context.
        if (instance == null || instance.themeMode != getThemeMode()) {
            instance = new Theme(App.getContext(), getThemeMode());
        }

        return instance;
    }

    /**
     * Retrieves the theme mode: 2 if night mode is enabled, otherwise 0.
     */
    public static int getThemeMode() {
        final Context context = App.getContext();
        int mode = 0;

        // Must open the same file as Setting.getPreferences so both share one instance.
        if (Settings.Setting.preferences == null && context != null) {
            Settings.Setting.preferences = context.getSharedPreferences("main_settings",
                    Context.MODE_PRIVATE);
        }

        final SharedPreferences prefs = Settings.Setting.preferences;

        // Reads the key and default of Settings.nightMode directly; both must stay in step with
        // that setting. Without preferences the mode is 0.
        if (prefs != null && prefs.getBoolean("night_mode", false)) {
            mode = 2;
        }
        return mode;
    }

    /**
     * Adjusts a window to the currently selected theme.
     */
    public static void applyWindowTheme(final Window window) {
        // Only night mode changes the window; when it is off the window is left as it is.
        if (getThemeMode() == 2) {
            // A null window or decor view is ignored.
            final View decorView = window != null ? window.getDecorView() : null;

            if (decorView != null) {
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }
}
