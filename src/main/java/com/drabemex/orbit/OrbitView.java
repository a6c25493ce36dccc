/*
 * Shows a satellite's orbit over a map or globe image: the background bitmap for the chosen mode
 * is shown first, then frames rendered on a background executor replace it. Each change of mode,
 * satellite or size rebuilds the renderer from the current observer and overlay satellite, then
 * schedules a render. A render job runs only if no newer job has been scheduled since, and it
 * posts its bitmap back to the view's handler. onDraw then draws the observer marker and the
 * satellite overlay on top at the current time, so those can move without a full re-render.
 * setMode must run before the first render, because createRenderer reads the mode.
 */
package com.drabemex.orbit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.q;
import android.util.AttributeSet;

import com.astro.core.AstroTime;
import com.astro.core.Observer;
import com.astro.core.Sun;
import com.astro.core.Vec3;
import com.drabemex.base.Log;
import com.drabemex.base.Point2;
import com.drabemex.base.AppTheme;
import com.drabemex.base.Satellite;
import com.drabemex.observable_keys.Clock;
import com.drabemex.observable_keys.LocationSource;
import com.drabemex.observable_keys.Overlay;
import com.drabemex.orbit.render.RenderParams;
import com.drabemex.orbit.layers.AltitudeLayer;
import com.drabemex.orbit.layers.CompositeLayer;
import com.drabemex.orbit.layers.Layer;
import com.drabemex.orbit.layers.PositionLayer;
import com.drabemex.viewer.TimelineView;
import com.drabemex.viewer_pro.R;

import java.util.concurrent.ExecutorService;

public class OrbitView extends q {
  /**
   * Shared by all instances; while it is null, scheduleRender does nothing.
   */
  static ExecutorService executor;

  private SatelliteOverlay overlay;
  private OrbitRenderer.ViewMode mode;
  private volatile int satelliteId = -1;
  /**
   * Time of the most recently scheduled render. It is volatile because worker threads compare
   * against it to drop stale jobs.
   */
  private volatile long renderTimestamp;
  /**
   * Time the view currently shows, which can run ahead of renderTimestamp.
   */
  private long tm = Clock.current.getTime();
  private boolean pendingRedraw;
  private OrbitRenderer renderer;

  public OrbitView(Context context) {
    super(context);
  }

  public OrbitView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private OrbitRenderer createRenderer() {
    Observer observer = LocationSource.getObserver();
    Satellite s = Overlay.get().satellite;
    return new OrbitRenderer(observer, s, s != null ? s.getOrbit() : null, mode);
  }

  private void scheduleRender(final boolean highQuality) {
    if (this.renderer != null && executor != null) {
      // Storing the job's time in renderTimestamp makes any earlier queued job with a different
      // time skip itself. Jobs for the same time, such as a quick then a full render, both run.
      final long innerTm = renderTimestamp = tm;
      final int width = getWidth(), height = getHeight();
      final OrbitRenderer r = this.renderer;
      final OrbitView v = this;

      executor.execute(new Runnable() {
        public final void run() {
          // skip renders superseded by a newer request
          if (innerTm == renderTimestamp) try {
            double t = AstroTime.siderealAngle(innerTm);
            // Rotating the Sun position back by the sidereal angle puts it in an Earth-fixed
            // frame.
            Vec3 vec3 = Sun.position(innerTm).rotate(-t);
            Layer l = (r.orbit != null) ?
              new CompositeLayer(new Layer[] { new PositionLayer(vec3), new AltitudeLayer(r.observer, (Math.sqrt(r.orbit.positionAt(innerTm).lengthSquared()) - 6378.14) * 1000.0) })
              : new PositionLayer(vec3);

            RenderParams p = r.createParams(innerTm, width, height, highQuality);
            int w = width;
            int h = height;
            // quick previews are rendered at a quarter of the size
            if (!highQuality) {
              w /= 4;
              h /= 4;
            }
            final Bitmap bitmap = r.renderBitmap(v, innerTm, p, l, w, h);

            if (bitmap != null) {
              try {
                v.getHandler().post(new Runnable() {
                  public final void run() {
                    Drawable d = v.getDrawable();
                    Bitmap b = (d instanceof BitmapDrawable) ? ((BitmapDrawable)d).getBitmap() : null;
                    // This clears the night-mode tint from setMode, since rendered frames are used
                    // untinted.
                    v.setColorFilter(null);
                    v.setImageBitmap(bitmap);
                    // The old bitmap is recycled only after the new one is set, so the view never
                    // holds a recycled bitmap.
                    if (b != null) b.recycle();
                  }
                });
              } catch (Exception e) { }
            }
          } catch (OutOfMemoryError e) {
            Log.error("Failed to allocate orbit bitmap");
          }
        }
      });
    }
  }

  final void setTimestamp(long timestamp, boolean redraw) {
    tm = timestamp;
    // A jump of more than one minute from the last render, for example 0 to 90000 ms, triggers a
    // quarter-size preview at once.
    if (Math.abs(tm - renderTimestamp) > 60000L || redraw) {
      pendingRedraw = true;
      scheduleRender(false);
    }
    // The full-quality render waits until the timeline stops scrolling, so dragging produces only
    // cheap previews.
    if (pendingRedraw && !TimelineView.isScrolling()) {
      pendingRedraw = false;
      scheduleRender(true);
    }
    // The overlay is redrawn for the new time even when no new frame is rendered.
    invalidate();
  }

  int getSatID() {
    return satelliteId;
  }

  long getTimestamp() {
    return renderTimestamp;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (renderer != null) {
      RenderParams p = renderer.createParams(tm, getWidth(), getHeight(), true);
      if (mode == OrbitRenderer.ViewMode.MAP) {
        Context ctx = getContext();
        Point2 loc = new Point2();
        // observer position in Earth radii
        p.project(loc, LocationSource.getObserver().position.scale(0.00015678552054360675));
        Bitmap marker = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.location);
        Paint paint = new Paint();
        paint.setColor(0xffffffff);
        paint.setColorFilter(new PorterDuffColorFilter(AppTheme.get().tintColor, PorterDuff.Mode.MULTIPLY));
        // The marker's bottom centre sits on the projected location.
        canvas.drawBitmap(marker, (float)loc.x - marker.getWidth() / 2, (float)loc.y - marker.getHeight(), paint);
      }
      if (overlay != null) overlay.draw(canvas, tm, p);
    }
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    if (mode == OrbitRenderer.ViewMode.MAP) {
      // Map mode is twice as wide as tall, for example 800 by 400. Globe modes are square.
      setMeasuredDimension(width, width / 2);
    } else {
      setMeasuredDimension(width, width);
    }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    scheduleRender(true);
  }

  void setGroundStation(Observer gs) {
    renderer = createRenderer();
    // A quick preview is queued before the full render for the same time, so something shows
    // early.
    scheduleRender(false);
    scheduleRender(true);
  }

  void setMode(OrbitRenderer.ViewMode mode) {
    this.mode = mode;
    this.renderer = createRenderer();

    boolean nightMode = AppTheme.getThemeIndex() == 2;
    int imageRes;

    switch (mode) {
      case MAP:
        imageRes = nightMode ? R.drawable.day_nm : R.drawable.day;
        break;
      case GLOBE_ABOVE:
        imageRes = nightMode ? R.drawable.globe_a_nm : R.drawable.globe_a;
        break;
      case GLOBE_PLANE:
        imageRes = nightMode ? R.drawable.globe_b_nm : R.drawable.globe_b;
        break;
      default:
        imageRes = R.drawable.day;
        break;
    }

    // In night mode the background is multiplied by the theme tint until the first rendered frame
    // clears it.
    if (nightMode) setColorFilter(AppTheme.get().tintColor, PorterDuff.Mode.MULTIPLY);

    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 uses half the memory of ARGB_8888 for these opaque backgrounds.
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    setImageBitmap(BitmapFactory.decodeResource(getResources(), imageRes, options));
  }

  void setSatellite(Satellite s) {
    int id = s != null ? s.id : -1;
    // Selecting the same satellite again, or null twice, keeps the overlay and skips re-rendering.
    if (id != satelliteId) {
      satelliteId = id;
      overlay = s != null ? new SatelliteOverlay(getContext(), s, s.getOrbit()) : null;
      renderer = createRenderer();
      scheduleRender(false);
      scheduleRender(true);
    }
  }
}
