/*
 * Prepares the per-frame GPU data for a satellite view of the Earth, either as a flat map or as a
 * globe. The constructor builds the globe, trail, station-marker and satellite-batch renderers and
 * sets global GL state, so it needs a current GL context. update is called with the current time
 * in milliseconds. It rebuilds the satellite icon quads when the satellite array changes, then
 * updates the globe's sun, observer and visibility ring and places the station marker. It also
 * refreshes the selected satellite's trail at most every 30 seconds unless forced, writes every
 * satellite's position and magnitude, and finally sets viewMatrix for the view mode.
 */
package com.drabemex.orbit;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.drabemex.base.App;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;

import orbit.GroundStation;
import orbit.Sgp8Orbit;
import orbit.Sun;
import orbit.Vector3;

import app.core.ColorUtil;
import app.core.GlUtil;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import app.gl.ColorLineProgram;
import app.gl.GlobeRenderer;
import app.gl.IconQuad;
import app.gl.StarRenderer;
import app.gl.TrajectoryTask;

import astronomy.EarthRotation;

import java.nio.FloatBuffer;
import java.util.Calendar;

/**
 * The public matrices and renderers are filled by update for a drawing pass to read; in this class
 * mvpMatrix is only reset to identity.
 */
public class OrbitRenderer {
  public final OrbitViewGL.ViewMode mode;
  public GlobeRenderer globeRenderer;
  public ColorLineProgram trailCache;
  public IconQuad markerRenderer;
  public StarRenderer satelliteBatch = null;
  /**
   * Starts empty so that the first update with any other array rebuilds the batch; the check in
   * update compares references, so changing the array's contents in place triggers no rebuild.
   */
  public Satellite[] satellites = {};
  public Sgp8Orbit trajectory;
  public final float[] viewMatrix = new float[16];
  public final float[] projectionMatrix = new float[16];
  public final float[] mvpMatrix = new float[16];

  public OrbitRenderer(OrbitViewGL.ViewMode mode, int width, int height) {
    this.mode = mode;

    Matrix.setIdentityM(this.viewMatrix, 0);
    Matrix.setIdentityM(this.projectionMatrix, 0);
    Matrix.setIdentityM(this.mvpMatrix, 0);

    Context ctx = App.getContext();
    // MAP gives 1 and every other mode gives 2, and the same value goes to each renderer. Later
    // branches treat a mode or style of 1 as the flat map projection.
    int mapMode = (mode == OrbitViewGL.ViewMode.MAP) ? 1 : 2;
    globeRenderer = new GlobeRenderer(ctx, mapMode);
    trailCache = new ColorLineProgram(mapMode);

    // Converts density-independent sizes into fractions of the surface: with density 2 and width
    // 1080, scaleX is about 0.00185, so a 20-unit map marker spans about 0.037.
    float scaleX = Theme.getInstance().scaledDensity / width;
    float scaleY = Theme.getInstance().scaledDensity / height;
    float markerSize = (mode == OrbitViewGL.ViewMode.MAP) ? 20.0f : 32.0f;
    markerRenderer = new IconQuad(
        ctx, mapMode, 5, 2, scaleX * markerSize, scaleY * markerSize);

    satelliteBatch = new StarRenderer(ctx, mapMode, scaleX, scaleY);

    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
    GLES20.glEnable(GLES20.GL_CULL_FACE);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    GLES20.glLineWidth(1.5f * Theme.getInstance().scaledDensity);
    // OpenGL ES clamps the clear depth to the 0..1 range, so the buffer clears to 0, and with
    // GEQUAL a fragment passes when its depth is greater than or equal to the stored value.
    GLES20.glDepthFunc(GLES20.GL_GEQUAL);
    GLES20.glClearDepthf(-10.0f);
  }

  /**
   * new_sats must not be null, while selectedSat may be null; trajectoryDirty forces the trail to
   * be rebuilt even if less than 30 seconds have passed.
   */
  public void update(long currentTime, GroundStation station,
      Satellite[] new_sats, Satellite selectedSat, boolean trajectoryDirty) {
    Sgp8Orbit trajectory = null;
    Vector3 currentPosition;
    if (new_sats != this.satellites) {
      // The list of satellites has changed: rebuild the icon quads
      StarRenderer batch = satelliteBatch;
      int n = new_sats.length;
      batch.satellites = new orbit.Satellite[n];
      for (int i = 0; i < new_sats.length; i++) {
        batch.satellites[i] = new_sats[i].createOrbitSatellite();
      }

      // Expand the index buffer if necessary
      if (batch.indexBuffer.capacity() < 6 * n) {
        batch.indexBuffer = StarRenderer.createIndexBuffer(n);
      }
      // Expand vertex buffer if necessary
      if (batch.vertexBuffer.capacity() < 4 * 4 * n) {
        batch.vertexBuffer = GlUtil.createFloatBuffer(4 * 4 * n);
      }
      if (batch.texCoordBuffer.capacity() < 4 * 4 * n) {
        batch.texCoordBuffer = GlUtil.createFloatBuffer(4 * 4 * n);
      }

      // Icons shrink as a larger share of the cache is shown, and the +1 avoids dividing by zero.
      // For example, 100 of 9999 cached satellites gives 0.01^0.1 ≈ 0.631 and a scale of (1 −
      // 0.631)·16 + 4 ≈ 9.9, while showing nearly all gives about 4.
      float sat_scale = (1.0f - (float) Math.pow((float) new_sats.length /
              (SatelliteCache.getSatelliteMap().size() + 1), 0.1)) * 16.0f + 4.0f;
      float sx = batch.scaleX * sat_scale;
      float sy = batch.scaleY * sat_scale;

      float[] buffer = new float[4 * 4 * new_sats.length];
      int ptr2 = 0;
      for (int i = 0; i < new_sats.length; i++) {
        Satellite sat = new_sats[i];
        // Maps category 2 to icon 3, 5 to 2 and 12 to 0; any other category uses 2 for ham
        // satellites, 7 for Starlink names and 1 otherwise.
        int iconIndex = sat.category;
        switch (iconIndex) {
          case 2:
            iconIndex = 3;
            break;
          case 5:
            iconIndex = 2;
            break;
          case 12:
            iconIndex = 0;
            break;
          default:
            if (sat.ham) {
              iconIndex = 2;
            } else {
              if (Satellite.isStarlink(sat.name)) {
                iconIndex = 7;
              } else {
                iconIndex = 1;
              }
            }
        }
        // Position of the icon in a 4x4 texture atlas
        int tX, tY;
        // Cells are counted row by row from the top of the atlas: icon 7 gives tX 3 and tY 1, so u
        // runs from 0.75 to 1.0 and v runs from 0.75 down to 0.5.
        tX = iconIndex % 4;
        tY = iconIndex / 4;
        float u = 0.25f * tX;
        float v = 1.0f - 0.25f * tY;
        float u2 = u + 0.25f;
        float v2 = v - 0.25f;
        float x = sx;
        float y = sy;
        // The selected satellite always gets the fixed size 20, whatever the number shown.
        if (sat == selectedSat) {
          x = batch.scaleX * 20.0f;
          y = batch.scaleY * 20.0f;
        }
        // Each vertex holds u, v and a corner offset, with corners in the order (−x,−y), (x,−y),
        // (x,y), (−x,y); positions are written separately into vertexBuffer later in update.
        buffer[ptr2++] = u;
        buffer[ptr2++] = v;
        buffer[ptr2++] = -x;
        buffer[ptr2++] = -y;
        buffer[ptr2++] = u2;
        buffer[ptr2++] = v;
        buffer[ptr2++] = x;
        buffer[ptr2++] = -y;
        buffer[ptr2++] = u2;
        buffer[ptr2++] = v2;
        buffer[ptr2++] = x;
        buffer[ptr2++] = y;
        buffer[ptr2++] = u;
        buffer[ptr2++] = v2;
        buffer[ptr2++] = -x;
        buffer[ptr2++] = y;
      }
      batch.texCoordBuffer.position(0);
      batch.texCoordBuffer.put(buffer);
      // Keeping this reference makes later calls with the same array skip the rebuild.
      satellites = new_sats;
    }

    if (selectedSat != null) {
      trajectory = selectedSat.getOrbit();
    }
    if (trajectory != null) {
      // Element 0 of the propagation result is used as the position; Vector3.NAN is later tested
      // by reference as the "no satellite" marker.
      currentPosition = trajectory.propagate(currentTime, false)[0];
    } else {
      currentPosition = Vector3.NAN;
    }
    this.trajectory = trajectory;

    GlobeRenderer globe = globeRenderer;
    // The offsets and zoom are reset on every call, so the map is always centred on longitude 0.
    double targetLon = globe.longitudeOffset = 0.0;
    globe.latitudeOffset = 0.0;
    globe.zoom = 1.0;
    double era = EarthRotation.greenwichSiderealTime(currentTime);
    // Rotate into the Earth-fixed frame
    double era_rad = -(era);
    globe.sunDirection = Sun
        .getSunPosition(currentTime)
        .rotateZ(era_rad)
        .normalized();


    // In mesh type 2 with a known satellite position, the observer direction follows the
    // satellite; otherwise it follows the ground station.
    boolean followSatellite = globe.meshType == 2 && currentPosition != Vector3.NAN;
    if (followSatellite) {
      globe.observerDirection = currentPosition.rotateZ(era_rad).normalized();
    } else {
      globe.observerDirection = station.ecefPosition.normalized();
    }

    if (currentPosition != Vector3.NAN) {
      // The magnitude is in kilometres, so height is in metres above a 6378.14 km radius, and
      // distance equals the satellite's radius in metres.
      double height = (currentPosition.magnitude() - 6378.14) * 1000.0;
      final double EARTH_RADIUS = 6378140;
      double observerRadius = station.altitudeMeters + EARTH_RADIUS;
      double distance = height + EARTH_RADIUS;
      Context context = App.getContext();
      if (Settings.Setting.preferences == null && context != null) {
        Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
      }
      SharedPreferences prefs = Settings.Setting.preferences;
      double e = Math.toRadians(prefs != null ? prefs.getFloat("min_elevation", 10.0f) : 10.0f);
      // Angle at the Earth's center between the satellite and the edge of its
      // visibility area for the minimum elevation
      double angle = 0.5 * Math.PI - e - Math.asin(Math.cos(e) * observerRadius / distance);
      globe.minCos = Math.cos(angle);
      Theme theme = Theme.getInstance();
      // Theme mode 2 picks the theme's night colours; otherwise the station is white and the ring
      // is red on mesh type 1 and green elsewhere.
      boolean nightMode = Theme.getThemeMode() == 2;
      int markerColor = nightMode ? theme.dayColor : 0xffffffff;
      globe.stationColor = markerColor;
      markerColor = nightMode ? theme.dayColorBright : (
          globe.meshType == 1 ? 0xffff0000 : 0xff00cc00);
      globe.ringColor = markerColor;
    } else {
      // Without a satellite, the minimum cosine is 1000 and both colours are 0.
      globe.minCos = 1000.0;
      globe.stationColor = 0;
      globe.ringColor = 0;
    }

    Theme theme = Theme.getInstance();
    boolean nightMode = Theme.getThemeMode() == 2;
    int color = nightMode ? theme.dayColorBright : 0xffffffff;
    Vector3 observerPosition = station.ecefPosition;
    IconQuad r = markerRenderer;
    r.color = color;
    // The marker always uses icon 5, and its vertices are refilled only when the icon index has
    // changed.
    if (r.iconIndex != 5) {
      IconQuad.fillVertices(r.vertexBuffer, 2, 5);
      r.iconIndex = 5;
    }

    float x, y, z;
    if (r.mode == 1) {
      // Map style projection
      double longitudeRad = Math.toRadians(targetLon);
      // Longitude becomes −1..1 by dividing by π and wrapping, and latitude becomes −1..1 through
      // 2/π; for example 200° gives 1.111, which wraps to −0.889.
      double lon = (observerPosition.longitude() - longitudeRad) / Math.PI;
      if (lon > 1.0) lon -= 2.0;
      if (lon < -1.0) lon += 2.0;
      double lat = observerPosition.latitude();
      x = (float) (lon);
      y = (float) (2.0 * lat / Math.PI);
      z = 0;
    } else {
      // Swap axes into OpenGL coordinates, in units of Earth radii
      observerPosition = observerPosition.scale(1 / 6378.140);
      x = (float) observerPosition.y;
      y = (float) observerPosition.z;
      z = (float) observerPosition.x;
    }

    // Place the marker at the observer's position
    Matrix.setIdentityM(r.modelMatrix, 0);
    Matrix.translateM(r.modelMatrix, 0, x, y, z);

    // The trail is rebuilt only when a satellite with an orbit is selected and either at least 30
    // seconds have passed since the last build, in either direction, or the caller forces it.
    if (selectedSat != null && trajectory != null &&
        (Math.abs(currentTime - trailCache.timestamp) >= 30 * 1000 || trajectoryDirty)) {
      ColorLineProgram trail = trailCache;
      trail.timestamp = currentTime;

      Sgp8Orbit orbit = selectedSat.getOrbit();
      era = EarthRotation.greenwichSiderealTime(currentTime);
      era_rad = -(era);
      Vector3 sun = Sun
          .getSunPosition(currentTime)
          .rotateZ(era_rad)
          .scale(149597870.660);
      // Round the start time down to 5 minutes
      int granularity = 5 * 60 * 1000;
      // Rounds down to a whole 5 minutes in milliseconds, so 12:07:30 becomes 12:05:00 and the
      // trail stays put between rebuilds.
      long startTime = currentTime / granularity * granularity;
      // d, in seconds, covers 1.5 periods on the map and one period on the globe, sampled as 500
      // positions.
      double d = orbit.getPeriodSeconds() * (trail.mode == 1 ? 1.5 : 1.0);
      Vector3[] positions = (Vector3[]) new TrajectoryTask(
          orbit, startTime, d, 500, (trail.mode == 1) ? 3 : 2).get();
      orbit.Satellite tle = selectedSat.createOrbitSatellite();
      Context context = App.getContext();
      if (Settings.Setting.preferences == null && context != null) {
        Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
      }
      SharedPreferences prefs = Settings.Setting.preferences;
      float limit = prefs != null ? prefs.getFloat("mag_limit", 3.5f) : 3.5f;
      boolean filtered = Satellite.shouldShow(tle, NavigationKey.getVisibleCategories());

      // The colouring offset runs from −d/2 in steps of delta; for periods under 500 seconds the
      // one-second minimum makes the offsets span more than d.
      double delta = Math.max(1.0, d / 500.0);
      double orbit_offset = -0.5 * d;
      // The future part of the trail alternates in brightness in blocks of about
      // 1/30 of the period, rounded up to a multiple of 300 seconds
      double blockSeconds = ((int) (orbit.getPeriodSeconds() / 30.0) + 299) / 300 * 300;

      float lastX = 0;
      float lastY = 0;
      FloatBuffer pos = trail.vertexBuffer;
      pos.position(0);
      trail.byteBuffer.position(0);
      for (int i = 0; i < 500; i++, orbit_offset += delta) {
        Vector3 scaled = positions[i].scale(1 / 6378.140);
        if (trail.mode == 1) {
          double longitudeRad = Math.toRadians(0.0);
          double lon = (scaled.longitude() - longitudeRad) / Math.PI;
          if (lon > 1.0) lon -= 2.0;
          if (lon < -1.0) lon += 2.0;
          double lat = scaled.latitude();
          x = (float) (lon);
          y = (float) (2.0 * lat / Math.PI);
          z = 0;
        } else {
          x = (float) scaled.y;
          y = (float) scaled.z;
          z = (float) scaled.x;
        }

        // On the map, don't connect points that wrap around the edge
        boolean cutTrail = trail.mode == 1 && Math.abs(x - lastX) > 0.5f;
        Vector3 pSat = positions[i];
        double psi = sun.angleTo(pSat);
        double horizon = 0.0;
        // asin(R/r) is the Earth's angular radius as seen from the satellite, and the satellite is
        // lit when the sun lies outside that disc: at r = 6778 km, any sun angle below about
        // 109.8° counts as lit.
        boolean sunlit = (Math.PI - Math.asin(6378.140 / pSat.magnitude()) - psi) > horizon;
        // An unknown magnitude stays NaN; otherwise the point gets MAX_VALUE in shadow or its
        // apparent magnitude in sunlight, and becomes NaN if it passes the category filter but is
        // fainter than the limit.
        float mag = Float.isNaN(tle.magnitude) ? Float.NaN : Float.MAX_VALUE;
        if (!Float.isNaN(mag)) {
          if (sunlit) {
            mag = StarRenderer.apparentMagnitude(tle, positions[i].magnitude() - 6378.140);
          }
          if (filtered && mag > limit) {
            mag = Float.NaN;
          }
        }

        int magColor = ColorUtil.colorForMagnitude(mag);

        double secondsOffset = startTime / 1000.0 + orbit_offset;
        int progressType;
        // Past points always use full brightness, while future points alternate between full and
        // half alpha from one time block to the next.
        if (orbit_offset < 0.0) {
          progressType = 1;
        } else {
          progressType = ((int) (secondsOffset / blockSeconds)) & 1;
        }
        // Alpha fades from 200 at offset 0 to 0 at ±d/2; for example, a future point at d/4 in a
        // half-bright block gets 0.5 · 0.5 · 200 = 50.
        double progress = 1.0 - Math.abs(orbit_offset) / (0.5 * d);
        progress *= progressType == 1 ? 1.0 : 0.5;
        int cR = magColor >> 16 & 0xff;
        int cG = magColor >> 8 & 0xff;
        int cB = magColor & 0xff;
        int cA = (int) (progress * 200);
        // Inner points are written twice: as end of one segment and start of the next
        if (cutTrail) {
          pos.put(lastX).put(lastY).put(z);
        } else {
          pos.put(x).put(y).put(z);
        }
        trail.byteBuffer.put((byte) cR).put((byte) cG).put((byte) cB).put((byte) cA);
        if (i != 0 && i != 499) {
          pos.put(x).put(y).put(z);
          trail.byteBuffer.put((byte) cR).put((byte) cG).put((byte) cB).put((byte) cA);
        }
        lastX = x;
        lastY = y;
      }
      // The buffers are rewound so the drawing pass reads them from the start.
      pos.position(0);
      trail.byteBuffer.position(0);
    }

    StarRenderer batch = satelliteBatch;
    // The size comes from batch.satellites, which is only replaced when the satellite list changes.
    float[] buffer = new float[batch.satellites.length * 4 * 4];
    // Insert vertices
    int ptr = 0;
    Context context = App.getContext();
    if (Settings.Setting.preferences == null && context != null) {
      Settings.Setting.preferences = context.getSharedPreferences("main_settings", Context.MODE_PRIVATE);
    }
    SharedPreferences prefs = Settings.Setting.preferences;
    float limit = prefs != null ? prefs.getFloat("mag_limit", 3.5f) : 3.5f;
    int categories = NavigationKey.getVisibleCategories();
    for (int i = 0; i < batch.satellites.length; i++) {
      orbit.Satellite sat = batch.satellites[i];
      // Every satellite is propagated on every call, so the cost grows linearly with the number of
      // satellites.
      Vector3 pSat = sat.orbit.propagate(currentTime, false)[0];
      Vector3 pos = pSat.rotateZ(-EarthRotation.greenwichSiderealTime(currentTime));
      if (batch.style == 1) {
        // Map style projection
        double lon = (pos.longitude() - Math.toRadians(0)) / Math.PI;
        if (lon > 1.0) lon -= 2.0;
        if (lon < -1.0) lon += 2.0;
        double lat = pos.latitude();
        x = (float) (lon);
        y = (float) (2.0 * lat / Math.PI);
        z = 0;
      } else {
        // Swap axes into OpenGL coordinates, in units of Earth radii
        Vector3 p = pos.scale(1 / 6378.140);
        x = (float) p.y;
        y = (float) p.z;
        z = (float) p.x;
      }
      // This is the same shadow and limit rule as the trail, but the filter is applied to each
      // satellite's own categories, and the sun and satellite are compared in the inertial frame.
      float magnitude = Float.isNaN(sat.magnitude) ? Float.NaN : Float.MAX_VALUE;
      if (!Float.isNaN(magnitude)) {
        // Compute the magnitude only while the satellite is in sunlight
        Vector3 s = Sun.getSunPosition(currentTime);
        double psi = s.angleTo(pSat);
        double beta = 0.0;
        boolean sunlit = (Math.PI - Math.asin(6378.140 / pSat.magnitude()) - psi) > beta;
        if (sunlit) {
          magnitude = StarRenderer.apparentMagnitude(sat, pSat.magnitude() - 6378.140);
        }

        // Hide satellites fainter than the magnitude limit
        if (Satellite.shouldShow(sat, categories) && magnitude > limit) {
          magnitude = Float.NaN;
        }
      }
      // All four corners share one position and magnitude; the quad is spread out by the corner
      // offsets stored in texCoordBuffer.
      for (int c = 0; c < 4; c++) {
        buffer[ptr++] = x;
        buffer[ptr++] = y;
        buffer[ptr++] = z;
        buffer[ptr++] = magnitude;
      }
      batch.vertexBuffer.position(0);
      batch.vertexBuffer.put(buffer);
    }

    Vector3 eye, up;

    era = EarthRotation.greenwichSiderealTime(currentTime);

    Sgp8Orbit orbit = null;
    if (selectedSat != null) {
      orbit = selectedSat.getOrbit();
    }
    // Camera placement depends on the view mode
    switch (mode.ordinal()) {
      // Places the eye at twice the unit length along the satellite's direction, with up
      // perpendicular both to it and to the motion over the next 10 seconds.
      case 1:
        if (orbit != null) {
          // Look at the satellite from above, oriented along its direction of motion
          Vector3 ps = orbit.propagate(currentTime, false)[0];
          ps = ps.rotateZ(-era);
          Vector3 axis = orbit.getPosition(currentTime + 10_000L).rotateZ(-era);
          eye = ps.normalized().scale(2.0);
          up = eye.cross(axis.subtract(ps)).normalized();
        } else {
          eye = new Vector3(1.0, 0.0, 0.0);
          up = new Vector3(0.0, 0.0, 1.0);
        }
        break;
      case 2:
        if (orbit != null) {
          // Look along the orbit normal, sampled 1/8 period before and after now
          double periodSeconds = orbit.getPeriodDays() * 24 * 60 * 60;
          Calendar time = Calendar.getInstance();
          synchronized (time) {
            time.setTimeInMillis(currentTime);
            time.add(Calendar.SECOND, (int) (-periodSeconds) / 8);
            Vector3 earlier = orbit.getPosition(time.getTimeInMillis());
            time.add(Calendar.SECOND, (int) (periodSeconds) / 4);
            Vector3 later = orbit.getPosition(time.getTimeInMillis());
            eye = earlier.normalized().cross(later.normalized());
          }
          eye = eye.rotateZ(-era).normalized().scale(2.0);
          up = new Vector3(0.0, 0.0, 1.0);
        } else {
          eye = new Vector3(0.0, 0.0, 1.0);
          up = new Vector3(-1.0, 0.0, 0.0);
        }
        break;
      default:
        eye = new Vector3(1.0, 0.0, 0.0);
        up = new Vector3(0.0, 0.0, 1.0);
        break;
    }

    // Convert eye and up vector to OpenGL coordinates, looking at the origin
    Matrix.setLookAtM(viewMatrix, 0, (float) eye.y, (float) eye.z, (float) eye.x,
        0.0f, 0.0f, 0.0f,
        (float) up.y, (float) up.z, (float) up.x);
  }
}
