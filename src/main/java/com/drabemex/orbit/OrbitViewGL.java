/*
 * Renders satellites over a textured globe or flat map with OpenGL ES 2.0 on a dedicated render
 * thread. UI-side setters and event-bus callbacks write volatile fields under lock, set
 * needsMatrixUpdate or needsRedraw, and call notify. The render thread wakes and copies those
 * fields. It recomputes the projection when needsMatrixUpdate is set, then draws the globe, the
 * map marker, the satellite icons and the trajectory lines, swaps buffers and waits again. A
 * surface becoming available starts the thread; its destruction requests a stop and joins, after
 * which the thread deletes its GL objects and tears down EGL.
 */
package com.drabemex.orbit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.observable_keys.NavigationKey;
import com.drabemex.observable_keys.SatelliteCache;
import com.drabemex.observable_keys.SatelliteStateCache;
import com.drabemex.observable_keys.TimeKey;

import orbit.GroundStation;
import orbit.Sgp8Orbit;
import orbit.Vector3;

import app.core.AppLog;
import app.core.EglHelper;
import app.core.EventBus;
import app.core.GlUtil;
import app.core.Satellite;
import app.core.Settings;
import app.core.Theme;

import app.gl.ColorLineProgram;
import app.gl.GlobeRenderer;
import app.gl.IconQuad;
import app.gl.StarRenderer;

import java.nio.Buffer;
import java.util.Date;
import java.util.HashSet;

import javax.microedition.khronos.egl.EGL10;

/**
 * A TextureView that is its own SurfaceTextureListener, so the render thread's lifetime follows
 * the surface rather than the view.
 */
public class OrbitViewGL extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * A new RenderThread is created for each available surface and set to null once that surface
     * is destroyed.
     */
    public RenderThread renderThread;
    /**
     * OrbitRenderer captures this value when a render thread starts, and onMeasure reads it, so a
     * later setMode affects only the next thread and the next measure pass.
     */
    public ViewMode viewMode = ViewMode.GLOBE_ABOVE;
    public volatile Satellite selectedSatellite;
    /**
     * Monitor for the handoff between writer threads and the render thread; each writer sets a
     * flag and calls notify while holding it.
     */
    public final Object lock = new Object();
    /**
     * Set when the projection must be rebuilt (size, selection or satellite list changed), which
     * takes the fuller update path.
     */
    public volatile boolean needsMatrixUpdate;
    /**
     * Set for changes that keep the projection (time, observer); the renderer is updated with its
     * flag false.
     */
    public volatile boolean needsRedraw;
    /**
     * Replaced as a whole array in refreshSatellites and never changed in place, so the render
     * thread can read it without locking.
     */
    public volatile Satellite[] satellites = new Satellite[0];
    public volatile int viewWidth;
    public volatile int viewHeight;
    /**
     * Rebuilds the satellite list whenever any of the listed settings or navigation topics
     * changes; it is registered only while the view is attached.
     */
    public final EventBus.BaseTopicListener observer = new EventBus.BaseTopicListener(
            Settings.displayCategories, Settings.displayTextFilter,
            Settings.visibleCategories, Settings.textFilter, 
            Settings.issAsRadiosat, NavigationKey.INSTANCE) {
                
        @Override
        public void onTopicChanged(EventBus.Topic topic) {
            refreshSatellites();
        }
    };
    /**
     * Initial observer and timestamp are read once, when the view is constructed.
     */
    public volatile GroundStation groundStation = LocationTracker.currentObserver();
    public volatile long time = TimeKey.SECONDARY.getTimestamp();
    
    /**
     * Combines the satellites of the visible categories with either the state cache's current
     * satellite or, when that is null, the ids from the navigation key. The HashSet drops
     * duplicates, so if the categories give {A, B} and the state satellite is B, the array holds 2
     * entries. The array is published under lock.
     */
    public final void refreshSatellites() {
        HashSet<Satellite> filteredSatellites = new HashSet<Satellite>();
        filteredSatellites.addAll(SatelliteCache.filterSatellites(NavigationKey.getVisibleCategories()));
        if (SatelliteStateCache.getState().satellite != null) {
            filteredSatellites.add(SatelliteStateCache.getState().satellite);
        } else {
            int[] satId = NavigationKey.getSatelliteIds(NavigationKey.getKey());
            if (satId.length > 0) {
                for (int i = 0; i < satId.length; i++) {
                    filteredSatellites.add(SatelliteCache.getSatellite(satId[i]));
                }
            }
        }
        synchronized (lock) {
            satellites = filteredSatellites.toArray(new Satellite[0]);
            // A new list needs a full matrix pass, not just a redraw.
            needsMatrixUpdate = true;
            lock.notify();
        }
    }

    public class RenderThread extends Thread {
        public final SurfaceTexture surfaceTexture;
        public volatile boolean stopRequested = false;

        /**
         * Forces the first loop pass to build the projection before anything is drawn.
         */
        public RenderThread(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            needsMatrixUpdate = true;
        }

        @Override
        public void run() {
            super.run();
            // EGL objects are created on this thread, and every GL call below runs here as well.
            EglHelper egl = new EglHelper(surfaceTexture);
            OrbitRenderer renderer = new OrbitRenderer(viewMode, viewWidth, viewHeight);
            // The loop also ends once an EGL error is pending; eglGetError reports the error of
            // this thread's most recent EGL call.
            while (!stopRequested && egl.egl.eglGetError() == EGL10.EGL_SUCCESS) {
                if (needsMatrixUpdate) {
                    // Cleared before the fields are read, so a setter that runs meanwhile sets it
                    // again and the loop repeats.
                    needsMatrixUpdate = false;
                    int width = viewWidth;
                    int height = viewHeight;
                    // Local copies make one pass use a consistent set of values, even if setters
                    // change the fields during the pass.
                    GroundStation observer = groundStation;
                    Satellite satellite = selectedSatellite;
                    long currentTime = time;
                    // With a zero size the projection is left as it was, but the renderer is still
                    // updated.
                    if (width != 0 && height != 0) {
                        Sgp8Orbit orbit = satellite != null ? satellite.getOrbit() : null;
                        // Default radius: 0.9 on the globe, 1 on the map.
                        float radius = renderer.mode != ViewMode.MAP ? 0.9f : 1;
                        if (renderer.mode != ViewMode.MAP && orbit != null) {
                            // The orbit's altitude range is rescanned only when the frame time is
                            // more than one hour (3,600,000 ms) from the orbit's start time.
                            // Closer times reuse the stored maxAltitudeKm.
                            if (Math.abs(currentTime - orbit.startTime) > 3600000L) {
                                orbit.scanAltitudeRange(currentTime);
                            }
                            // Shrink the globe so the orbit fits in view
                            radius = (float) (6378.14 / (orbit.maxAltitudeKm + 6378.14)) * 0.825f;
                        }
                        // The map uses an aspect factor of 2, which matches the width/2 height set
                        // in onMeasure.
                        float aspectRatio = renderer.mode == ViewMode.MAP ? 2f : 1f;
                        float scale;
                        // Landscape example: a map view of 1000×500 gives 500/1000×2 = 1; a globe
                        // view of 1000×800 gives 0.8. Portrait or square views always use 1.
                        if (width >= height) {
                            scale = (float) height / width * aspectRatio;
                        } else {
                            scale = 1f;
                        }

                        Matrix.setIdentityM(renderer.projectionMatrix, 0);
                        // X is scaled by scale×radius and Y by radius/scale; with scale 0.8 and
                        // radius 0.9 that is 0.72 and 1.125.
                        renderer.projectionMatrix[0] = scale * radius;
                        renderer.projectionMatrix[5] = 1f / scale * radius;
                        // Depth is compressed to 0.1, which keeps the globe's z range well inside
                        // the clip volume.
                        renderer.projectionMatrix[10] = 0.1f;
                    }
                    // The full update runs with its flag true, after any projection change.
                    renderer.update(currentTime, observer, satellites, satellite, true);
                } 
                if (needsRedraw) {
                    needsRedraw = false;
                    // The redraw path reads the shared fields directly instead of the snapshot
                    // above.
                    renderer.update(time, groundStation, satellites, selectedSatellite, false);
                }
                // When eglMakeCurrent fails, drawing is skipped for this pass and the thread goes
                // on to wait.
                if (egl.egl.eglMakeCurrent(egl.display, egl.surface, egl.surface, egl.eglContext)) {
                    // The flat map needs no depth; the globe modes clear depth and test against it
                    // so far-side items are hidden.
                    if (renderer.mode == ViewMode.MAP) {
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                    } else {
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
                    }

                    // mvpMatrix receives projection × view and is then used as the combined MVP
                    // for every pass below.
                    Matrix.multiplyMM(renderer.mvpMatrix,   0, renderer.projectionMatrix, 0, renderer.viewMatrix, 0);
                    float[] mvpMatrix = renderer.mvpMatrix;

                    // Globe
                    GlobeRenderer globe = renderer.globeRenderer;
                    GLES20.glUseProgram(globe.program);
                    GLES20.glEnableVertexAttribArray(globe.positionAttr);
                    GLES20.glEnableVertexAttribArray(globe.texCoordAttr);
                    GLES20.glUniformMatrix4fv(globe.mvpUniform, 1, false, mvpMatrix, 0);
                    Vector3 sunDirection = globe.sunDirection;
                    GLES20.glUniform3f(globe.sunDirUniform,
                            (float) sunDirection.x, (float) sunDirection.y, (float) sunDirection.z);
                    Vector3 observerDirection = globe.observerDirection;
                    GLES20.glUniform3f(globe.observerDirUniform,
                            (float) observerDirection.x, (float) observerDirection.y, (float) observerDirection.z);
                    GLES20.glUniform1f(globe.minCosUniform, (float) globe.minCos);
                    GLES20.glUniform1f(globe.longitudeOffsetUniform, (float) globe.longitudeOffset);
                    GLES20.glUniform1f(globe.latitudeOffsetUniform, (float) globe.latitudeOffset);
                    GLES20.glUniform1f(globe.zoomUniform, (float) globe.zoom);
                    GlUtil.setUniformColor(globe.stationColorUniform, globe.stationColor);
                    GlUtil.setUniformColor(globe.ringColorUniform, globe.ringColor);
                    // The tint uniform is set only in theme mode 2; otherwise it keeps whatever
                    // value the program last held.
                    if (Theme.getThemeMode() == 2) {
                        GlUtil.setUniformColor(globe.tintColorUniform, globe.tintColor);
                    }
                    // Day imagery goes on texture unit 0 and the night-lights texture on unit 1,
                    // matching the sampler indices passed to the shader.
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, globe.dayTexture);
                    GLES20.glUniform1i(globe.textureUniform, 0);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, globe.lightsTexture);
                    GLES20.glUniform1i(globe.nightTextureUniform, 1);
                    ((Buffer) globe.vertexBuffer).position(0);
                    GLES20.glVertexAttribPointer(globe.positionAttr, 3, GLES20.GL_FLOAT, false, 20, globe.vertexBuffer);
                    ((Buffer) globe.vertexBuffer).position(3);
                    GLES20.glVertexAttribPointer(globe.texCoordAttr, 2, GLES20.GL_FLOAT, false, 20, globe.vertexBuffer);
                    ((Buffer) globe.indexBuffer).position(0);
                    // Indices are 16-bit, so the mesh can address at most 65,536 vertices.
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, globe.indexCount, GLES20.GL_UNSIGNED_SHORT, globe.indexBuffer);
                    GLES20.glDisableVertexAttribArray(globe.texCoordAttr);
                    GLES20.glDisableVertexAttribArray(globe.positionAttr);
                    
                    // The location marker is drawn only in map mode.
                    if (renderer.mode == ViewMode.MAP) {
                        IconQuad marker = renderer.markerRenderer;
                        GLES20.glUseProgram(marker.program);
                        GLES20.glEnable(GLES20.GL_BLEND);
                        // Undo the view rotation so the quad faces the viewer
                        Matrix.transposeM(marker.transposedMatrix, 0, mvpMatrix, 0);
                        float[] billboard = marker.modelMatrix;
                        float[] transposed = marker.transposedMatrix;
                        // Only the upper-left 3×3 is copied, so elements 3, 7, 11 and 12–15 of
                        // modelMatrix keep their earlier values, including the marker's
                        // translation.
                        billboard[0] = transposed[0];
                        billboard[1] = transposed[1];
                        billboard[2] = transposed[2];
                        billboard[4] = transposed[4];
                        billboard[5] = transposed[5];
                        billboard[6] = transposed[6];
                        billboard[8] = transposed[8];
                        billboard[9] = transposed[9];
                        billboard[10] = transposed[10];
                        // The nine copied elements are rewritten every frame before scaling, so
                        // their width and height scale does not build up across frames.
                        Matrix.scaleM(billboard, 0, marker.width, marker.height, 1f);
                        Matrix.multiplyMM(marker.mvpMatrix, 0, mvpMatrix, 0, marker.modelMatrix, 0);
                        GLES20.glEnableVertexAttribArray(marker.positionAttr);
                        GLES20.glEnableVertexAttribArray(marker.texCoordAttr);
                        GLES20.glUniformMatrix4fv(marker.mvpUniform, 1, false, marker.mvpMatrix, 0);
                        GlUtil.setUniformColor(marker.colorUniform, marker.color);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, marker.iconTexture);
                        GLES20.glUniform1i(marker.textureUniform, 0);
                        ((Buffer) marker.vertexBuffer).position(0);
                        GLES20.glVertexAttribPointer(marker.positionAttr, 3, GLES20.GL_FLOAT, false, 20, marker.vertexBuffer);
                        ((Buffer) marker.vertexBuffer).position(3);
                        GLES20.glVertexAttribPointer(marker.texCoordAttr, 2, GLES20.GL_FLOAT, false, 20, marker.vertexBuffer);
                        ((Buffer) marker.indexBuffer).position(0);
                        // Six indices draw the quad as two triangles.
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, marker.indexBuffer);
                        GLES20.glDisableVertexAttribArray(marker.texCoordAttr);
                        GLES20.glDisableVertexAttribArray(marker.positionAttr);
                        GLES20.glDisable(GLES20.GL_BLEND);
                    }

                    StarRenderer batch = renderer.satelliteBatch;
                    // The count comes from the batch's own array, not from this view's satellites
                    // field; the pass is skipped when that array is empty.
                    if (batch.satellites.length != 0) {
                        GLES20.glUseProgram(batch.program);
                        GLES20.glEnable(GLES20.GL_BLEND);
                        // Icons are blended without writing depth, so overlapping icons do not cut
                        // into each other, while the depth test, when enabled, still lets the
                        // globe hide them.
                        GLES20.glDepthMask(false);
                        GLES20.glEnableVertexAttribArray(batch.positionAttr);
                        GLES20.glEnableVertexAttribArray(batch.texCoordAttr);
                        GLES20.glEnableVertexAttribArray(batch.offsetAttr);
                        GLES20.glEnableVertexAttribArray(batch.magnitudeAttr);
                        GLES20.glUniformMatrix4fv(batch.mvpUniform, 1, false, mvpMatrix, 0);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, batch.iconTexture);
                        GLES20.glUniform1i(batch.textureUniform, 0);
                        GLES20.glUniform4fv(batch.lightColorUniform, 1, batch.lightColor, 0);
                        GLES20.glUniform4fv(batch.shadowColorUniform, 1, batch.shadowColor, 0);
                        GLES20.glUniform4fv(batch.radioColorUniform, 1, batch.radioColor, 0);
                        ((Buffer) batch.vertexBuffer).position(0);
                        // vertexBuffer holds 4 floats (16 bytes) per vertex: xyz, then the icon
                        // size at float 3.
                        GLES20.glVertexAttribPointer(batch.positionAttr, 3, GLES20.GL_FLOAT, false, 16, batch.vertexBuffer);
                        ((Buffer) batch.vertexBuffer).position(3);
                        GLES20.glVertexAttribPointer(batch.magnitudeAttr, 1, GLES20.GL_FLOAT, false, 16, batch.vertexBuffer);
                        ((Buffer) batch.texCoordBuffer).position(0);
                        // texCoordBuffer also uses 4 floats per vertex: uv, then a 2-float offset
                        // starting at float 2.
                        GLES20.glVertexAttribPointer(batch.texCoordAttr, 2, GLES20.GL_FLOAT, false, 16, batch.texCoordBuffer);
                        ((Buffer) batch.texCoordBuffer).position(2);
                        GLES20.glVertexAttribPointer(batch.offsetAttr, 2, GLES20.GL_FLOAT, false, 16, batch.texCoordBuffer);
                        ((Buffer) batch.indexBuffer).position(0);
                        // Six indices per satellite; for example, 100 satellites draw 600 indices.
                        GLES20.glDrawElements(GLES20.GL_TRIANGLES, batch.satellites.length * 6, GLES20.GL_UNSIGNED_SHORT, batch.indexBuffer);
                        GLES20.glDisableVertexAttribArray(batch.magnitudeAttr);
                        GLES20.glDisableVertexAttribArray(batch.offsetAttr);
                        GLES20.glDisableVertexAttribArray(batch.texCoordAttr);
                        GLES20.glDisableVertexAttribArray(batch.positionAttr);
                        GLES20.glDisable(GLES20.GL_BLEND);
                        GLES20.glDepthMask(true);
                    }

                    // The trail is drawn as 998 vertices, which is 499 separate line segments.
                    // Each vertex has 3 floats of position and 4 normalized unsigned-byte color
                    // components.
                    if (renderer.trajectory != null) {
                        ColorLineProgram trail = renderer.trailCache;
                        GLES20.glUseProgram(trail.program);
                        GLES20.glEnable(GLES20.GL_BLEND);
                        GLES20.glEnableVertexAttribArray(trail.positionAttr);
                        GLES20.glEnableVertexAttribArray(trail.colorAttr);
                        GLES20.glUniformMatrix4fv(trail.mvpUniform, 1, false, mvpMatrix, 0);
                        GLES20.glVertexAttribPointer(trail.positionAttr, 3, GLES20.GL_FLOAT, false, 0, trail.vertexBuffer);
                        GLES20.glVertexAttribPointer(trail.colorAttr, 4, GLES20.GL_UNSIGNED_BYTE, true, 0, trail.byteBuffer);
                        GLES20.glDrawArrays(GLES20.GL_LINES, 0, 998);
                        GLES20.glDisableVertexAttribArray(trail.colorAttr);
                        GLES20.glDisableVertexAttribArray(trail.positionAttr);
                        GLES20.glDisable(GLES20.GL_BLEND);
                    }

                    // A failed swap is only logged, and the loop keeps running.
                    if (!egl.egl.eglSwapBuffers(egl.display, egl.surface)) {
                        AppLog.error("Failed to swap buffers!");
                    }

                    GlUtil.checkEglError(egl.egl);
                }

                // The thread sleeps until a setter or onSurfaceTextureDestroyed calls notify.
                // stopRequested and the flags are rechecked under the lock so a stop or change
                // issued before the wait does not block it.
                synchronized (lock) {
                    if (!stopRequested && !needsMatrixUpdate && !needsRedraw) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // Interruption only ends the wait early
                        }
                    }
                }
            }
            
            // Runs after the loop exits: textures and programs are deleted first, then the
            // SurfaceTexture is released and the EGL surface, context and display are torn down.
            int[] texturePointers = new int[2];
            texturePointers[0] = renderer.globeRenderer.dayTexture;
            texturePointers[1] = renderer.globeRenderer.lightsTexture;
            GLES20.glDeleteTextures(texturePointers.length, texturePointers, 0);
            
            GLES20.glDeleteProgram(renderer.trailCache.program);

            texturePointers = new int[1];
            texturePointers[0] = renderer.markerRenderer.iconTexture;
            GLES20.glDeleteTextures(texturePointers.length, texturePointers, 0);
            
            GLES20.glDeleteProgram(renderer.markerRenderer.program);
            
            texturePointers = new int[1];
            texturePointers[0] = renderer.satelliteBatch.iconTexture;
            GLES20.glDeleteTextures(texturePointers.length, texturePointers, 0);
            
            GLES20.glDeleteProgram(renderer.satelliteBatch.program);

            // The thread releases the SurfaceTexture itself, because onSurfaceTextureDestroyed
            // returns false and so leaves the release to the app.
            egl.surfaceTexture.release();

            // The context is unbound before the surface and context are destroyed.
            egl.egl.eglMakeCurrent(egl.display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.egl.eglDestroySurface(egl.display, egl.surface);
            egl.egl.eglDestroyContext(egl.display, egl.eglContext);
            egl.egl.eglTerminate(egl.display);
        }
        
    }
    
    public OrbitViewGL(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This runs before any render thread exists; its notify calls have no waiter, but the
        // fields and flags they set are picked up later.
        setSelectedSatellite(SatelliteStateCache.getState().satellite);
        setSurfaceTextureListener(this);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Event-bus updates are received only while the view is attached to a window.
        EventBus.register(observer);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.unregister(observer);
    }
    
    /**
     * The height spec is ignored. The map is half as tall as it is wide (1080 → 540, and odd
     * widths round down); the globe is square.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, viewMode == ViewMode.MAP ? width / 2 : width);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Size is stored before start(), so the renderer built at the start of run sees it.
        viewWidth = width;
        viewHeight = height;
        renderThread = new RenderThread(surface);
        renderThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Size and flag are written under lock, so a waiting render thread wakes to rebuild the
        // projection.
        synchronized (lock) {
            viewWidth = width;
            viewHeight = height;
            needsMatrixUpdate = true;
            lock.notify();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The stop flag is set under lock, so the thread either sees it before waiting or is woken
        // by this notify.
        synchronized (lock) {
            renderThread.stopRequested = true;
            lock.notify();
        }
        try {
            // Waits up to 5,000 ms. After a timeout the reference is still cleared, and the thread
            // completes its cleanup on its own.
            renderThread.join(5_000);
        } catch (InterruptedException e) {
            AppLog.error("Failed to join render thread", e);
        }
        renderThread = null;
        // Returning false hands the SurfaceTexture release to the render thread's cleanup.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
    
    /**
     * An observer change keeps the current projection, so only a redraw is requested.
     */
    public void setGroundStation(GroundStation station) {
        synchronized (lock) {
            groundStation = station;
            needsRedraw = true;
            lock.notify();
        }
    }
    
    /**
     * Sets the mode without notifying; a render thread already running keeps the mode its renderer
     * was built with.
     */
    public void setMode(ViewMode mode) {
        viewMode = mode;
    }
    
    /**
     * refreshSatellites runs first, outside the lock, and reads the state cache rather than this
     * argument. The selection is then stored and a full matrix pass is requested.
     */
    public void setSelectedSatellite(Satellite satellite) {
        refreshSatellites();
        synchronized (lock) {
            selectedSatellite = satellite;
            needsMatrixUpdate = true;
            lock.notify();
        }
    }

    /**
     * A time change only requests a redraw; the altitude rescan and projection run on the next
     * matrix update.
     */
    public void setTime(Date time) {
        synchronized (lock) {
            this.time = time.getTime();
            needsRedraw = true;
            lock.notify();
        }
    }

    /**
     * MAP selects the flat, half-height layout; both globe values take the globe path in the
     * render loop.
     */
    public enum ViewMode {
        MAP, GLOBE_ABOVE, GLOBE_PLANE;
    }

}
