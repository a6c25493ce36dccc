/*
 * Draws a top-down map with the sun at a fixed centre and eight planets, each with its orbit
 * traced over one period centred on the current time, and lets the user pinch to zoom and tap to
 * pick a body. onSizeChanged derives the zoom limits and starting zoom from the view size and the
 * planet distances at that moment, and it must run before drawing or touch handling rely on scale.
 * Every draw and hit test maps heliocentric x and y through projectTo, using the shared scale and
 * centre. The selected body lives in SatelliteStateCache: drawing reads it to colour and label
 * bodies, and a tap writes a new state into it.
 */
package com.drabemex.orbit.planets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;
import com.drabemex.viewer_pro.R;

import app.core.GeoPoint;
import app.core.PlanetDrawer;
import app.core.Theme;

import orbit.Planet;
import orbit.PositionProvider;
import orbit.Sun;
import orbit.Vector3;

public class PlanetsView extends View {
  public static final int SUN_INDEX = 0;

  public final Paint paint = new Paint();
  /**
   * Every projectTo call reuses this point, so its coordinates hold only until the next
   * projection.
   */
  public final GeoPoint scratchPoint = new GeoPoint();

  /**
   * Its units match the millisecond offsets that onDraw adds; setTime replaces it and redraws.
   */
  public long time = TimeKey.SECONDARY.getTimestamp();

  public float maxScale, minScale;

  /**
   * Scale factor: screen pixels per unit of heliocentric distance.
   */
  public float scale;
  public float centerX, centerY;

  /**
   * -1 means no earlier two-finger distance exists, so the next move only records one.
   */
  public float lastPinchDistance;
  public float downX, downY;

  public PlanetsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(Theme.getInstance().smallTextSize);
    paint.setStrokeWidth(Theme.getInstance().scaledDensity);
  }

  /**
   * Returns half the smaller of the usable width and height. The width loses room for a label on
   * each side, measured with the Neptune string, plus 10 density-scaled pixels; the height loses
   * one text height. For example, a 1080 by 1080 view with 150 px labels, density 3 and 40 px text
   * gives min(750, 1040) * 0.5 = 375.
   */
  public final float computeBaseScale() {
    float textWidth = paint.measureText(getContext().getString(R.string.neptune));
    float textHeight = paint.getTextSize();
    float availableWidth =
        getWidth() - textWidth * 2 - 10 * Theme.getInstance().scaledDensity;
    return Math.min(availableWidth, getHeight() - textHeight) * 0.5f;
  }

  /**
   * Only x and y are used because the map is drawn in that plane.
   */
  public final double distanceFromSun(Planet planet) {
    Vector3 position = planet.getHelioPosition(time);
    return Math.hypot(position.x, position.y);
  }

  /**
   * Returns true unless the selected body is a Planet whose index is 3 or less; only in that case
   * does the view start zoomed in.
   */
  public boolean useOuterScale() {
    PositionProvider point = SatelliteStateCache.getState().event;
    return !(point instanceof Planet) || ((Planet) point).index + 1 > 4;
  }

  public final void drawBody(
      Canvas canvas, PositionProvider body, String name, Vector3 pos, int index) {
    boolean isSelected = body.equals(SatelliteStateCache.getState().event);
    paint.setColor(getBodyColor(body));
    paint.setAlpha(255);
    projectTo(scratchPoint, pos);
    // The size from the radii table is clamped to 1.5..20 before the final density factor, so
    // small bodies stay visible and large ones never exceed 20 dp.
    double radius = Math.min(Math.max(PlanetDrawer.PLANET_RADII_KM[index] * Theme.getInstance().scaledDensity * scale * 110, 1.5), 20) * Theme.getInstance().scaledDensity;
    canvas.drawCircle((float) scratchPoint.x, (float) scratchPoint.y, (float) radius, paint);

    // Labels of the inner planets fade out when zoomed out.
    int alpha = 255;
    // With f as the zoom fraction between minScale and maxScale, alpha = clamp((f - 0.2) * 2 +
    // 0.2, 0, 1) * 255. So f = 0.1 gives 0, f = 0.35 gives 127, and f of 0.6 or more gives 255.
    // Index 0, the sun, is included.
    if (index <= 4) {
      alpha = (int) (Math.min(Math.max(((scale - minScale) / (maxScale - minScale) - 0.2f) * 2 + 0.2f, 0), 1) * 255);
    }
    if (alpha > 0 || isSelected) {
      paint.setAlpha(isSelected ? 255 : alpha);
      // The label starts 2 dp right of the disc, and its baseline drops by 0.3 of the text size so
      // the text sits roughly level with the centre.
      canvas.drawText(name, (float) (scratchPoint.x + radius) + 2 * Theme.getInstance().scaledDensity, paint.getTextSize() * 0.3f + (float) scratchPoint.y, paint);
    }
  }

  public final int getBodyColor(PositionProvider body) {
    Theme theme = Theme.getInstance();
    if (body.equals(SatelliteStateCache.getState().event)) {
      return theme.dayColorBright;
    }
    return theme.highlightColor;
  }

  public final void projectTo(GeoPoint result, Vector3 vec) {
    result.x = vec.x * (double) scale + centerX;
    // y is negated because screen y grows downward.
    result.y = -vec.y * (double) scale + centerY;
  }

  @Override public void onDraw(Canvas canvas) {
    drawBody(canvas, Sun.INSTANCE, PlanetDrawer.getPlanetName(getContext(), SUN_INDEX), Vector3.ZERO, SUN_INDEX);

    for (int i = 1; i <= 8; i++) {
      Planet body = Planet.ofNumber(i);
      paint.setColor(getBodyColor(body));
      paint.setAlpha(128);

      // Draw one orbit centred on the current time.
      double turnPeriodSeconds = 2 * Math.PI / body.getOrbitElements(time).meanMotion;
      long startTime = (long) (time - turnPeriodSeconds / 2 * 1000);
      long endTime = (long) (time + turnPeriodSeconds / 2 * 1000);
      int nSteps = 128;
      float lx = 0, ly = 0;
      // The step is truncated to a whole number, so about 128 segments are drawn; the first sample
      // only seeds lx and ly.
      for (long t = startTime; t <= endTime; t += (long) (turnPeriodSeconds * 1000 / nSteps)) {
        Vector3 pos = body.getHelioPosition(t);
        projectTo(scratchPoint, pos);
        if (t != startTime) {
          canvas.drawLine(lx, ly, (float) scratchPoint.x, (float) scratchPoint.y, paint);
        }
        lx = (float) scratchPoint.x;
        ly = (float) scratchPoint.y;
      }

      drawBody(canvas, body, PlanetDrawer.getPlanetName(getContext(), i), body.getHelioPosition(time), i);
    }
  }

  @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // The height is measured against the width constraint.
    super.onMeasure(widthMeasureSpec, widthMeasureSpec);
  }

  @Override public void onSizeChanged(int w, int h, int oldw, int oldh) {
    float baseScale = computeBaseScale();
    maxScale = (float) (baseScale / distanceFromSun(Planet.ofNumber(4))); // the fourth planet's orbit fills the view
    minScale = (float) (baseScale / distanceFromSun(Planet.ofNumber(8))); // all eight orbits fit in the view
    scale = useOuterScale() ? minScale : maxScale;
    centerX = getWidth() / 2;
    // The sun sits baseScale plus one text height from the top, so an orbit drawn baseScale pixels
    // out still has a line of text above it.
    centerY = baseScale + paint.getTextSize();
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override public boolean onTouchEvent(MotionEvent event) {
    super.onTouchEvent(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        lastPinchDistance = -1;
        downX = event.getX();
        downY = event.getY();
        return true;

      case MotionEvent.ACTION_POINTER_DOWN:
        // A finger put down again starts a new pinch.
        lastPinchDistance = -1;
        return true;

      case MotionEvent.ACTION_MOVE:
        // With one pointer, or three or more, the zoom stays unchanged.
        if (event.getPointerCount() != 2) {
          return false;
        }

        // The scale is multiplied by the ratio of the new finger distance to the previous one and
        // then clamped; for example, 200 px to 300 px scales by 1.5.
        float pinchDistance = (float) Math.hypot(
            event.getX(1) - event.getX(0),
            event.getY(1) - event.getY(0));
        if (lastPinchDistance != -1) {
          scale *= pinchDistance / lastPinchDistance;
          scale = Math.max(scale, minScale);
          scale = Math.min(scale, maxScale);
        }
        lastPinchDistance = pinchDistance;
        invalidate();

        return true;

      case MotionEvent.ACTION_UP:
        // A finger that moved 48 px or more in total x plus y distance is not a tap; unlike the
        // hit radius below, this limit is not density-scaled.
        if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) >= 48) {
          return false;
        }

        // A tap selects the nearest planet within reach, otherwise the sun.
        float x = event.getX(), y = event.getY();
        PositionProvider selectedBody = Sun.INSTANCE;
        projectTo(scratchPoint, Vector3.ZERO);
        double best = Double.MAX_VALUE;
        for (int i = 1; i <= 8; i++) {
          Vector3 pos = Planet.ofNumber(i).getHelioPosition(time);
          projectTo(scratchPoint, pos);
          double dist = Math.hypot(scratchPoint.x - x, scratchPoint.y - y);
          // A planet counts only if it lies within 48 dp of the tap; the strict < keeps the
          // lower-numbered planet on a tie.
          if (dist < best && dist < 48 * Theme.getInstance().scaledDensity) {
            selectedBody = Planet.ofNumber(i);
            best = dist;
          }
        }
        // The comparison is by reference, and a new state is published only when the choice
        // actually changes.
        if (selectedBody != SatelliteStateCache.getState().event) {
          SatelliteStateCache.SatelliteState state = new SatelliteStateCache.SatelliteState(selectedBody);
          SatelliteStateCache.INSTANCE.setValue(state);
          return true;
        }
        return false;
    }

    return false;
  }

  /**
   * The zoom limits are not recomputed here, so they keep the distances from the last size change.
   */
  public void setTime(long time) {
    this.time = time;
    invalidate();
  }
}
