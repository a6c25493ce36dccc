/*
 * A checkbox whose constructor wraps its context with the checkbox style and reads two styled
 * attributes, applying an explicit button tint if one is present. When the theme-color flag is set
 * and no tint exists, attaching to a window installs a lazily built tint list with one color per
 * enabled/checked combination. setUseMaterialThemeColors turns that list on or off at any time.
 */
package app.ui.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.drabemex.viewer_pro.R;

import theme.ThemeWrapper;

import style.StyleUtils;

import color.ColorStateListLoader;

import util.EarthRotation;

import widget.CompoundButtons;

/**
 * An {@link AppCompatCheckBox} that can tint its button with colors derived from
 * {@link R.attr#colorControlActivated}, {@link R.attr#colorSurface} and
 * {@link R.attr#colorOnSurface}, depending on its enabled and checked state.
 */
public class MaterialCheckBox extends AppCompatCheckBox {

  /**
   * Row order matters: a ColorStateList uses the first row that matches, and rows line up with the
   * color array built below.
   */
  public static final int[][] checkedStates = {
      {android.R.attr.state_enabled, android.R.attr.state_checked},
      {android.R.attr.state_enabled, -android.R.attr.state_checked},
      {-android.R.attr.state_enabled, android.R.attr.state_checked},
      {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };
  
  public ColorStateList tintList;
  public boolean useMaterialThemeColors;

  public MaterialCheckBox(Context context, AttributeSet attrs) {
	    super(
	        ThemeWrapper.wrap(context, attrs, R.attr.checkboxStyle,
	            R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
	        attrs,
	        R.attr.checkboxStyle);
	    
	    // Reads back the wrapped context passed to super, so attributes resolve against the
	    // checkbox style.
	    context = getContext();

	    TypedArray a =
	        StyleUtils.obtainStyledAttributes(context, attrs, EarthRotation.CHECKBOX_STYLEABLE,
	            R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
	    // Index 0 holds an explicit button tint and index 1 the theme-color flag, in the order of
	    // the styleable array.
	    if (a.hasValue(0)) {
	    	CompoundButtons.setButtonTintList(this, ColorStateListLoader.load(context, a, 0));
	    }
	    useMaterialThemeColors = a.getBoolean(1, false);
	    a.recycle();
	  }

  private ColorStateList getMaterialThemeColorsTintList() {
	    // Built once and cached, so later theme changes do not rebuild it.
	    if (tintList == null) {
	      int[] colorControlActivated = new int[checkedStates.length];
	      
	      int colorActive = EarthRotation.resolveThemeColor(this, R.attr.colorControlActivated);
	      int colorSurface = EarthRotation.resolveThemeColor(this, R.attr.colorSurface);
	      int colorOn = EarthRotation.resolveThemeColor(this, R.attr.colorOnSurface);
	      
	      // The enabled states blend surface with the active or on-surface color at 1.0 and 0.54,
	      // and both disabled states share the 0.38 blend.
	      int defaultColor = EarthRotation.blendColors(
	          colorSurface,
	          colorActive,
	          1.0f);
	      colorControlActivated[0] = defaultColor;
	      
	      int disabledColor = EarthRotation.blendColors(
	          colorSurface,
	          colorOn,
	          0.54f);
	      colorControlActivated[1] = disabledColor;
	      
	      colorControlActivated[2] = EarthRotation.blendColors(colorSurface, colorOn, 0.38f);
	      colorControlActivated[3] = EarthRotation.blendColors(colorSurface, colorOn, 0.38f);
	      tintList = new ColorStateList(checkedStates, colorControlActivated);
	    }
	    return tintList;
	  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A tint already set, such as one from the layout attributes, takes precedence over the theme
    // colors.
    if (useMaterialThemeColors && CompoundButtons.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtons.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      CompoundButtons.setButtonTintList(this, null);
    }
  }
}
