/*
 * A TextureView that draws a satellite's orbit trail, the Earth and position markers with OpenGL
 * ES 2 through its own EGL context, either as a flat map or as a globe. The view holds the
 * observer, satellite, view mode and virtual time. Its surface listener creates a GlRenderer when
 * the texture becomes available, re-runs init on resize and releases it on destroy. setSatellite
 * and setTime redraw at once whenever a renderer exists. In each frame, drawFrame computes shading
 * inputs, rebuilds the trail buffers when due, places the markers and builds the camera, then
 * draws and swaps buffers.
 */
package com.drabemex.orbit.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

import com.astro.core.AstroTime;
import com.astro.core.Observer;
import com.astro.core.Orbit;
import com.astro.core.Sun;
import com.astro.core.Vec3;
import com.drabemex.base.AppTheme;
import com.drabemex.base.EglHelper;
import com.drabemex.base.Log;
import com.drabemex.base.Observation;
import com.drabemex.base.Point2;
import com.drabemex.base.Satellite;
import com.drabemex.observable_keys.Clock;
import com.drabemex.observable_keys.LocationSource;
import com.drabemex.observable_keys.Overlay;
import com.drabemex.orbit.calc.OrbitSampler;
import com.drabemex.orbit.calc.VectorMath;

import java.nio.Buffer;
import java.util.Calendar;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OrbitViewGL extends TextureView {
  /**
   * MAP draws a flat projection with a fixed front camera; GLOBE_ABOVE puts the camera above the
   * satellite; GLOBE_PLANE looks along the orbit's normal.
   */
  public enum ViewMode { MAP, GLOBE_ABOVE, GLOBE_PLANE }

  private Observer observer;
  private Satellite sat;
  private ViewMode mode = ViewMode.GLOBE_ABOVE;
  /**
   * Virtual time in milliseconds, passed to every init and drawFrame call.
   */
  private long time;

  /**
   * Null until the surface texture is available and again after it is destroyed, which is why
   * every setter checks it.
   */
  private GlRenderer renderer;

  public OrbitViewGL(Context context) {
    super(context);
    initialize();
  }

  public OrbitViewGL(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  private void initialize() {
    // observer is assigned only here and is used for the observer marker, while drawFrame reads
    // LocationSource.current() afresh for shading and map centring.
    observer = LocationSource.current();
    sat = Overlay.get().satellite;
    time = Clock.instance.now();
    setSurfaceTextureListener(new SurfaceListener());
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = MeasureSpec.getSize(widthMeasureSpec);
    // The requested height is ignored. MAP is 2:1, so a width of 1080 gives a height of 540, and
    // the globe modes are square.
    int height = mode == ViewMode.MAP ? width/2 : width;
    setMeasuredDimension(width, height);
  }

  /** Update view mode. The renderer picks it up when the surface is next created. */
  public void setMode(ViewMode mode) {
    // GlRenderer keeps its own copy of the mode, so a running renderer keeps drawing the old mode.
    this.mode = mode;
  }

  /** Update displayed satellite. */
  public void setSatellite(Satellite sat) {
    this.sat = sat;
    if (renderer != null) {
      // Re-runs init because the globe scale depends on the satellite's altitude, and dates the
      // trail 30 s back so drawFrame rebuilds it for the new satellite.
      renderer.init(getWidth(), getHeight(), sat, time);
      renderer.globeView.lastUpdate = time - 30000;
      renderer.drawFrame(observer, sat, time);
    }
  }

  /** Update virtual time for 3D display. */
  public void setTime(long time) {
    // The frame is drawn right away, inside this call.
    this.time = time;
    if (renderer != null) {
      renderer.drawFrame(observer, sat, time);
    }
  }

  private final class SurfaceListener implements SurfaceTextureListener {
    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
      // The constructor leaves its EGL context current. init must run before drawFrame so that the
      // first frame has a real projection rather than the identity.
      renderer = new GlRenderer(mode, surface, sat);
      renderer.init(width, height, sat, time);
      renderer.drawFrame(observer, sat, time);
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
      if (renderer != null) {
        // Only the projection depends on the size, so the EGL surface and GL objects are kept.
        renderer.init(width, height, sat, time);
        renderer.drawFrame(observer, sat, time);
      }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
      if (renderer != null) {
        // Deletes the GL objects and destroys the EGL surface and context before the texture goes
        // away.
        renderer.release();
        renderer = null;
      }
      // Returning true lets the TextureView release the SurfaceTexture itself.
      return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) { }
  }

  private static final class GlRenderer {
    private static final double EARTH_RADIUS = 6378.14; // km
    /**
     * Multiplying kilometres by this gives Earth radii, so the globe has radius 1 in model space.
     */
    private static final double EARTH_RADIUS_SCALE = 0.00015678552054360675; // 1 / EARTH_RADIUS
    /**
     * drawFrame writes 2 * TRAIL_SAMPLES - 2 trail vertices, and the GL_LINES draw call uses the
     * same count.
     */
    private static final int TRAIL_SAMPLES = 500;

    final EGL10 egl;
    final EGLDisplay display;
    final EGLContext context;
    final EGLSurface surface;

    /**
     * Start as identity matrices. init fills projectionMatrix, drawFrame sets viewMatrix, and
     * mvpMatrix holds projection × view.
     */
    private final float[] viewMatrix = { 1.0f,0.0f,0.0f,0.0f,  0.0f,1.0f,0.0f,0.0f,  0.0f,0.0f,1.0f,0.0f,  0.0f,0.0f,0.0f,1.0f },
                          projectionMatrix = { 1.0f,0.0f,0.0f,0.0f,  0.0f,1.0f,0.0f,0.0f,  0.0f,0.0f,1.0f,0.0f,  0.0f,0.0f,0.0f,1.0f },
                          mvpMatrix = { 1.0f,0.0f,0.0f,0.0f,  0.0f,1.0f,0.0f,0.0f,  0.0f,0.0f,1.0f,0.0f,  0.0f,0.0f,0.0f,1.0f };

    private final ViewMode mode;
    final OrbitRenderer orbitRenderer;
    final GlobeViewRenderer globeView;
    final GlobeMesh globeMeshPrimary;
    final GlobeMesh globeMeshSecondary;

    /**
     * The order of steps matters: display, initialize, config, context, window surface, make
     * current. All GLES20 calls after eglMakeCurrent act on this context.
     */
    GlRenderer(ViewMode mode, SurfaceTexture texture, Satellite sat) {
      this.mode = mode;

      egl = (EGL10) EGLContext.getEGL();
      display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      if (display == EGL10.EGL_NO_DISPLAY) throw new RuntimeException(errorMessage("eglGetDisplay failed"));

      int[] version = new int[2];
      if (!egl.eglInitialize(display, version)) throw new RuntimeException(errorMessage("eglInitialize failed"));

      EGLConfig eglConfig;
      int numConfigs[] = new int[1];
      EGLConfig configs[] = new EGLConfig[1];
      // Asks for 4 samples of multisampling on top of an 8-bit RGBA colour buffer and an 8-bit
      // depth buffer.
      int attrs1[] = {
          EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
          EGL10.EGL_RED_SIZE, 8,
          EGL10.EGL_GREEN_SIZE, 8,
          EGL10.EGL_BLUE_SIZE, 8,
          EGL10.EGL_ALPHA_SIZE, 8,
          EGL10.EGL_DEPTH_SIZE, 8,
          EGL10.EGL_STENCIL_SIZE, 0,
          EGL10.EGL_SAMPLES, 4,
          EGL10.EGL_NONE
      };
      int attrs2[] = {
          EGL10.EGL_RENDERABLE_TYPE, 4, // EGL_OPENGL_ES2_BIT
          EGL10.EGL_RED_SIZE, 8,
          EGL10.EGL_GREEN_SIZE, 8,
          EGL10.EGL_BLUE_SIZE, 8,
          EGL10.EGL_ALPHA_SIZE, 8,
          EGL10.EGL_DEPTH_SIZE, 8,
          EGL10.EGL_STENCIL_SIZE, 0,
          EGL10.EGL_NONE
      };
      // attrs2, which has no multisampling, is tried when the first call fails or matches nothing.
      // A second call that succeeds but matches nothing reaches the null check below.
      if ((!egl.eglChooseConfig(display, attrs1, configs, 1, numConfigs) || numConfigs[0] == 0)
            && !egl.eglChooseConfig(display, attrs2, configs, 1, numConfigs))
        throw new IllegalArgumentException(errorMessage("eglChooseConfig failed"));
      // A config counts as chosen only when at least one matched.
      eglConfig = numConfigs[0] > 0 ? configs[0] : null;
      if (eglConfig == null) throw new RuntimeException("eglConfig not initialized");

      int attrs[] = {
          EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
          EGL14.EGL_NONE
      };
      // Client version 2 matches the ES2 renderable type that the config requested.
      context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrs);
      EglHelper.checkError(egl);

      surface = egl.eglCreateWindowSurface(display, eglConfig, texture, null);
      if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
        // The error is read once, here, since eglGetError clears it.
        int error = egl.eglGetError();
        if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
          Log.warn("eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
        }
        throw new RuntimeException("eglCreateWindowSurface failed " + GLUtils.getEGLErrorString(error));
      }
      EglHelper.checkError(egl);
      if (!egl.eglMakeCurrent(display, surface, surface, context))
        throw new RuntimeException(errorMessage("eglMakeCurrent failed"));
      EglHelper.checkError(egl);

      orbitRenderer = new OrbitRenderer(mode == ViewMode.MAP ? OrbitRenderer.ProgramVariant.MAP : OrbitRenderer.ProgramVariant.GLOBE);
      globeView = new GlobeViewRenderer(mode == ViewMode.MAP ? GlobeViewRenderer.ProgramVariant.MAP : GlobeViewRenderer.ProgramVariant.GLOBE);

      // Marker sizes are in model units. The map marker is half as wide as it is tall.
      float markerWidth = mode == ViewMode.MAP ? 0.07f : 0.18f;
      float markerHeight = mode == ViewMode.MAP ? 0.14f : 0.18f;
      // The satellite marker uses the satellite's segment count, or 1 when there is no satellite.
      // The observer marker always uses 5.
      int segments = sat != null ? sat.getSegments() : 1;
      GlobeMesh.ProgramVariant meshVariant = mode == ViewMode.MAP ? GlobeMesh.ProgramVariant.MAP : GlobeMesh.ProgramVariant.GLOBE;
      globeMeshPrimary = new GlobeMesh(meshVariant, segments, GlobeMesh.Kind.SATELLITE, markerWidth, markerHeight);
      globeMeshSecondary = new GlobeMesh(meshVariant, 5, GlobeMesh.Kind.OBSERVER, markerWidth, markerHeight);

      GLES20.glClearColor(0f, 0f, 0f, 0f);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      GLES20.glLineWidth(AppTheme.get().lineWidth * 2f);
      // glClearDepthf clamps -10 to 0. With GL_GEQUAL, a fragment passes when its depth is at
      // least the stored value, so larger depths win, the reverse of the default GL_LESS.
      GLES20.glDepthFunc(GLES20.GL_GEQUAL);
      GLES20.glClearDepthf(-10);
    }

    private String errorMessage(String baseMessage) {
      // eglGetError also clears the error, so each message takes the error pending at that moment.
      return baseMessage + " " + GLUtils.getEGLErrorString(egl.eglGetError());
    }

    /** Sets up the projection matrix for the given surface size. */
    final void init(int width, int height, Satellite sat, long time) {
      // A zero-sized surface leaves the previous projection unchanged.
      if (width == 0 || height == 0) return;

      float scaleFactor = mode == ViewMode.MAP ? 1f : 0.9f;
      Orbit orbit = sat != null ? sat.getOrbit() : null;
      if (mode != ViewMode.MAP && orbit != null) {
        // Shrinks the globe as the returned distance grows. A distance equal to EARTH_RADIUS gives
        // 0.9 × 6378.14 / 12756.28 = 0.45.
        scaleFactor *= (float)(EARTH_RADIUS / (orbit.distanceAt(time, false) + EARTH_RADIUS));
      }

      float aspectFactor = mode == ViewMode.MAP ? 2f : 1f;
      // Orthographic fit for landscape surfaces. A 1600×1000 globe gives wid = 0.625, so x is
      // scaled by 0.5625 and y by 1.44 at scaleFactor 0.9. A 1200×600 map gives wid = 1.
      float wid = width >= height ? (float) height / width * aspectFactor : 1f;
      Matrix.setIdentityM(projectionMatrix, 0);
      projectionMatrix[0] = wid * scaleFactor;
      projectionMatrix[5] = (1/wid) * scaleFactor;
      // Compresses z by 10, so points up to 10 Earth radii from the centre stay inside the clip
      // depth range.
      projectionMatrix[10] = 0.1f;
    }

    public final void release() {
      OrbitRenderer prog = orbitRenderer;
      GLES20.glDeleteTextures(2, new int[]{ prog.dayTexture, prog.nightTexture }, 0);
      GLES20.glDeleteProgram(globeView.program);

      globeMeshSecondary.release();
      globeMeshPrimary.release();

      egl.eglDestroySurface(display, surface);
      egl.eglDestroyContext(display, context);
    }

    /**
     * Computes the Earth shader inputs, rebuilds the trail at most once per 30 s of virtual time,
     * updates the markers, sets the camera, then makes the context current and draws the Earth,
     * trail and markers before swapping.
     */
    final void drawFrame(Observer observer, Satellite sat, long time) {
      Orbit orbit = sat != null ? sat.getOrbit() : null;
      // Vec3.NONE marks "no satellite position" and is tested by identity below.
      Vec3 orbitPos = orbit != null ? orbit.positionAt(time) : Vec3.NONE;
      double angle = AstroTime.sidereal(time);

      double mapOffset = 0;
      if (mode == ViewMode.MAP) {
        // Centres the map under the satellite's ground longitude (inertial longitude minus
        // sidereal angle) when an orbit exists and the observation is visible, otherwise under the
        // observer. One wrap step maps 200° to -160°.
        double lon = Math.toDegrees(orbit == null || !Observation.current.isVisible() ? LocationSource.current().longitude : orbitPos.longitude() - angle);
        if (lon > 180) lon -= 360;
        if (lon < -180) lon += 360;
        mapOffset = lon;
      }

      {
        OrbitRenderer prg = orbitRenderer;
        prg.lonOffset = mapOffset;

        double siderealAngle = AstroTime.sidereal(time);
        // Rotating by the negative sidereal angle turns the inertial sun position into the
        // Earth-fixed frame the globe is drawn in.
        prg.sunDir = Sun.position(time).rotateZ(-siderealAngle);

        Observer current = LocationSource.current();
        // On the globe with an orbit, shading is centred on the satellite's sub-point direction.
        // Otherwise it is centred on the observer's ECEF position.
        prg.observerDir = (prg.variant == OrbitRenderer.ProgramVariant.GLOBE && orbitPos != Vec3.NONE) ? orbitPos.rotateZ(-siderealAngle) : current.ecef;
        prg.observerDir = prg.observerDir.normalize();

        if (orbitPos != Vec3.NONE) {
          // Satellite height above the Earth in metres, taken from the km position length.
          final double satHeight = (orbitPos.length() - EARTH_RADIUS) * 1e3;
          double earthRadius = current.altitude + 6.37814e6;
          double angle1 = Math.toRadians(Observation.latitude.get());
          double angle2 = Math.asin(Math.cos(angle1)*earthRadius/(satHeight + 6.37814e6));
          // lightFactor = cos(π/2 − lat − asin(cos(lat)·R/(R+h))). At latitude 0 with h = R, this
          // gives asin(0.5) = π/6 and cos(π/3) = 0.5. With h = 0, it gives 1.
          prg.lightFactor = Math.cos(Math.PI/2 - angle1 - angle2);
        } else
          prg.lightFactor = 1.0;
      }

      {
        GlobeViewRenderer prg = globeView;
        // The absolute difference means jumping back in time also triggers a rebuild.
        if (orbit != null && Math.abs(time - prg.lastUpdate) >= 30000) {
          prg.lastUpdate = time;
          double siderealAngle = AstroTime.sidereal(time);
          // Scales the sun direction by one astronomical unit in kilometres.
          Vec3 sunPos = Sun.position(time).rotateZ(-siderealAngle).scale(1.4959787066e8);

          // Floors the start to a 5-minute boundary, so 12:07:30 becomes 12:05:00 and the sampled
          // trail moves only in 5-minute steps.
          long lastAligned = time/(5*60*1000);
          lastAligned *= (5*60*1000);
          double duration = orbit.getRange();

          // The map trail covers 1.5 times the orbit's range.
          if (prg.variant == GlobeViewRenderer.ProgramVariant.MAP) duration *= 1.5;

          OrbitSampler.ReferenceFrame sys = prg.variant == GlobeViewRenderer.ProgramVariant.MAP
              ? OrbitSampler.ReferenceFrame.EARTH
              : OrbitSampler.ReferenceFrame.INERTIAL_ROTATED;

          int numSamples = TRAIL_SAMPLES;
          OrbitSampler sampler = new OrbitSampler(orbit, lastAligned, duration, numSamples, sys);
          Vec3[] samples = sampler.sample();

          // dt is at least 1. After halving, t runs from -duration/2 upward, so alpha goes from 0
          // at the first sample to 1 at the midpoint and back toward 0. With a duration of 6000,
          // dt = 12 and t goes from -3000 to 2988.
          double dt = Math.max(1, duration/numSamples);
          duration /= 2;

          double t = -duration;

          Vec3 p;
          float x, y, z;
          float lastX = 0, lastY = 0;

          final int periodSamples = 300;
          // Rounds the tick count up to a multiple of 300. For example, 100 becomes 300 and 301
          // becomes 600.
          final int ticks = (int)(orbit.getRange()/30);
          final int tickSamples = (ticks + periodSamples - 1)/periodSamples * periodSamples;

          ((Buffer) prg.vertexBuffer).position(0);
          ((Buffer) prg.colorBuffer).position(0);

          for (int i = 0; i < numSamples; i++) {
            p = samples[i].scale(EARTH_RADIUS_SCALE);

            if (prg.variant == GlobeViewRenderer.ProgramVariant.MAP) {
              Point2 point = new Point2();
              GlobeViewRenderer.project(point, p, Math.toRadians(mapOffset));
              x = (float) (point.x);
              y = (float) (point.y);
              z = 0;
            } else {
              // Axes are stored as (y, z, x), matching the order used for the camera vectors.
              x = (float) p.y;
              y = (float) p.z;
              z = (float) p.x;
            }

            // a jump across the map edge repeats the previous point instead of drawing a line across the map
            boolean projectionCut = prg.variant == GlobeViewRenderer.ProgramVariant.MAP && Math.abs(x - lastX) > 0.5f;

            boolean sunlit = sunPos.subtract(p).length() < sunPos.length()
                || VectorMath.cross(sunPos, p).multiply(Vec3.ONE).length() >= 1;
            AppTheme theme = AppTheme.get();
            // Selects hiddenColor when the sunlit test holds and visibleColor otherwise.
            int color = sunlit ? theme.hiddenColor : theme.visibleColor;

            // future part of the trail alternates between full and half brightness per tick interval
            boolean dimmed = t >= 0 && ((int)((lastAligned/1000.0 + t)/tickSamples) & 1) == 0;
            double alpha = 1 - Math.abs(t)/duration;
            if (dimmed) alpha *= 0.5;

            byte red = (byte)((color >> 16) & 0xFF);
            byte green = (byte)((color >> 8) & 0xFF);
            byte blue = (byte)(color & 0xFF);
            // Opacity peaks at 200 of 255. An alpha of 0.5 gives 100.
            byte opacity = (byte)(int)(alpha*200);

            // On a cut, the end of the current segment repeats the previous point, so it has zero
            // length, and the next segment starts at the new position.
            if (projectionCut) {
              prg.vertexBuffer.put(lastX).put(lastY).put(z);
            } else {
              prg.vertexBuffer.put(x).put(y).put(z);
            }

            prg.colorBuffer.put(red).put(green).put(blue).put(opacity);

            // Interior points are written twice so that each consecutive pair forms one GL_LINES
            // segment. 500 samples give 1 + 2·498 + 1 = 998 vertices, or 499 segments.
            if (!(i == 0 || i == numSamples - 1)) {
              prg.vertexBuffer.put(x).put(y).put(z);
              prg.colorBuffer.put(red).put(green).put(blue).put(opacity);
            }

            t += dt;
            lastX = x;
            lastY = y;
          }

          ((Buffer) prg.vertexBuffer).position(0);
          ((Buffer) prg.colorBuffer).position(0);
        }
      }

      // The observer marker is refreshed every frame, with or without a satellite.
      globeMeshSecondary.update(5, observer.ecef, mapOffset, -1);
      if (orbit != null) {
        Vec3 sunPos = Sun.position(time), orbitPos2 = orbitPos;
        sunPos = sunPos.rotateZ(-angle).scale(1.4959787066e8);
        orbitPos2 = orbitPos2.rotateZ(-angle);
        // The marker position uses the same Earth-fixed frame and Earth-radius scaling as the
        // trail.
        Vec3 satPos = orbitPos2.scale(EARTH_RADIUS_SCALE);

        boolean sunlit = sunPos.subtract(satPos).length() < sunPos.length()
            || VectorMath.cross(sunPos, satPos).multiply(Vec3.ONE).length() >= 1;
        AppTheme theme = AppTheme.get();
        int color = sunlit ? theme.hiddenColor : theme.visibleColor;

        // sat is non-null here because orbit came from it.
        globeMeshPrimary.update(sat.getSegments(), orbitPos2, mapOffset, color);
      }

      float eyeX, eyeY, eyeZ;
      float lookX, lookY, lookZ;
      float upX, upY, upZ;

      angle = AstroTime.sidereal(time);
      orbit = sat != null ? sat.getOrbit() : null;

      // camera vectors are passed in (y, z, x) order
      switch (this.mode) {
        case GLOBE_PLANE:
          {
            Vec3 eye = new Vec3(0,0,1);
            Vec3 up = new Vec3(-1,0,0);

            if (orbit != null) {
              // Uses the period in seconds, so a 90-minute orbit gives t = 5400. The two positions
              // are then taken 675 s before and 675 s after the current time. Their cross product
              // is the orbit normal, and the eye sits 2 Earth radii along it.
              double t = orbit.getPeriodDays()*24*60*60;
              Calendar cal = Calendar.getInstance();
              synchronized (cal) {
                cal.setTimeInMillis(time);
                // The cast binds before the division, so the seconds value is truncated and then
                // divided.
                cal.add(Calendar.SECOND, -(int)t/8);
                Vec3 p1 = orbit.positionAt(cal.getTimeInMillis());
                cal.add(Calendar.SECOND, (int)t/4);
                Vec3 p2 = orbit.positionAt(cal.getTimeInMillis());
                eye = p1.normalize().cross(p2.normalize()).rotateZ(-angle).normalize().scale(2);
                up = new Vec3(0,0,1);
              }
            }

            eyeX = (float)eye.y;
            eyeY = (float)eye.z;
            eyeZ = (float)eye.x;
            lookX = lookY = lookZ = 0;
            upX = (float)up.y;
            upY = (float)up.z;
            upZ = (float)up.x;
          }
          break;

        case GLOBE_ABOVE:
          {
            Vec3 eye = new Vec3(1, 0, 0);
            Vec3 up = new Vec3(0, 0, 1);
            if (orbit != null) {
              Vec3 p1 = orbit.positionAt(time).rotateZ(-angle);
              Vec3 p2 = orbit.positionAt(time + 10000).rotateZ(-angle);
              // The eye sits 2 Earth radii out along the satellite's direction. up is
              // perpendicular to both the eye and the 10 s motion, so the direction of travel runs
              // sideways on screen.
              eye = p1.normalize().scale(2);
              up = eye.cross(p2.subtract(p1)).normalize();
            }

            eyeX = (float)eye.y;
            eyeY = (float)eye.z;
            eyeZ = (float)eye.x;
            lookX = lookY = lookZ = 0;
            upX = (float)up.y;
            upY = (float)up.z;
            upZ = (float)up.x;
          }
          break;

        default:
          // The map camera looks down -z at the origin with y up, giving a plain 2D view.
          eyeX = eyeY = 0;
          eyeZ = 1;
          lookX = lookY = lookZ = 0;
          upX = upZ = 0;
          upY = 1;
      }

      Matrix.setLookAtM(viewMatrix, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);

      boolean ready = true;

      // Another EGL context or surface may have been made current on this thread since the last
      // frame. If it cannot be restored, the frame is skipped.
      if (!context.equals(egl.eglGetCurrentContext()) || !surface.equals(egl.eglGetCurrentSurface(EGL10.EGL_DRAW))) {
        EglHelper.checkError(egl);
        if (!egl.eglMakeCurrent(display, surface, surface, context)) {
          ready = false;
        } else {
          EglHelper.checkError(egl);
        }
      }

      if (!ready) return;

      // The map is flat and needs no depth test. The globe also clears depth so that the Earth
      // hides the far side of the trail.
      if (mode == ViewMode.MAP) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      } else {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      }

      Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

      {
        OrbitRenderer prg = orbitRenderer;
        GLES20.glUseProgram(prg.program);
        GLES20.glEnableVertexAttribArray(prg.positionHandle);
        GLES20.glEnableVertexAttribArray(prg.texCoordHandle);
        GLES20.glUniformMatrix4fv(prg.mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniform3f(prg.sunDirHandle, (float) prg.sunDir.x, (float) prg.sunDir.y, (float) prg.sunDir.z);
        GLES20.glUniform3f(prg.observerDirHandle, (float) prg.observerDir.x, (float) prg.observerDir.y, (float) prg.observerDir.z);
        GLES20.glUniform1f(prg.lonOffsetHandle, (float) prg.lonOffset);
        GLES20.glUniform1f(prg.lightFactorHandle, (float) prg.lightFactor);
        if (prg.variant == OrbitRenderer.ProgramVariant.MAP) {
          // The Earth program's colour uniform is red on the map and green on the globe.
          GLES20.glUniform4f(prg.colorHandle, 1f, 0f, 0f, 1f);
        } else {
          GLES20.glUniform4f(prg.colorHandle, 0f, 0.8f, 0f, 1f);
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prg.dayTexture);
        GLES20.glUniform1i(prg.dayTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, prg.nightTexture);
        GLES20.glUniform1i(prg.nightTextureHandle, 1);
        // interleaved vertices: 3 position floats followed by 2 texture coordinates
        ((Buffer) prg.vertexBuffer).position(0);
        // The stride is 20 bytes (5 floats). Position 3 makes the texture coordinates start 12
        // bytes into each vertex.
        GLES20.glVertexAttribPointer(prg.positionHandle, 3, GLES20.GL_FLOAT, false, 20, prg.vertexBuffer);
        ((Buffer) prg.vertexBuffer).position(3);
        GLES20.glVertexAttribPointer(prg.texCoordHandle, 2, GLES20.GL_FLOAT, false, 20, prg.vertexBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, prg.indexCount, GLES20.GL_UNSIGNED_SHORT, prg.indexBuffer);
        GLES20.glDisableVertexAttribArray(prg.texCoordHandle);
        GLES20.glDisableVertexAttribArray(prg.positionHandle);
      }

      {
        GlobeViewRenderer prg = globeView;
        GLES20.glUseProgram(prg.program);
        // Blending is on only for the trail, so its per-vertex alpha fades the ends and dimmed
        // intervals.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnableVertexAttribArray(prg.positionHandle);
        GLES20.glEnableVertexAttribArray(prg.colorHandle);
        GLES20.glUniformMatrix4fv(prg.mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glVertexAttribPointer(prg.positionHandle, 3, GLES20.GL_FLOAT, false, 0, prg.vertexBuffer);
        GLES20.glVertexAttribPointer(prg.colorHandle, 4, GLES20.GL_UNSIGNED_BYTE, true, 0, prg.colorBuffer);
        // The vertex count must match what the trail rebuild wrote: 998 for 500 samples.
        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 2 * TRAIL_SAMPLES - 2);
        GLES20.glDisableVertexAttribArray(prg.colorHandle);
        GLES20.glDisableVertexAttribArray(prg.positionHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
      }

      if (mode == ViewMode.MAP) {
        // The observer marker is drawn only on the map.
        globeMeshSecondary.draw(mvpMatrix);
      }
      // Depth testing is off for the satellite marker, so it always shows on top of the globe and
      // trail.
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      globeMeshPrimary.draw(mvpMatrix);

      // A failed swap is only logged. The frame is then lost, but the renderer stays usable.
      if (!egl.eglSwapBuffers(display, surface)) {
        Log.warn("Failed to swap buffers!");
      }
      EglHelper.checkError(egl);
    }
  }
}
