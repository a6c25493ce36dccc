/*
 * Sets up an OpenGL ES 2.0 context that draws into a SurfaceTexture, all inside the constructor:
 * it opens and initializes the default display, takes the first config matched by CONFIG_SPECS,
 * creates the context and a window surface, and makes them current on the calling thread. Failing
 * to get the display, initialize it, find a config or create the surface throws RuntimeException.
 * The public fields expose the resulting handles for later rendering and teardown.
 */
package app.core;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/** EGL functions for creating the rendering context. */
public class EglHelper {

    /**
     * Partial config specs, in descending order of preference.
     */
    public static final int[][] CONFIG_SPECS = new int[][] {
            new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_SAMPLES, 4,
                    EGL14.EGL_NONE
            },
            new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_NONE
            },
            new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 0,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_NONE
            },
            new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_RED_SIZE, 5,
                    EGL14.EGL_GREEN_SIZE, 6,
                    EGL14.EGL_BLUE_SIZE, 5,
                    EGL14.EGL_ALPHA_SIZE, 0,
                    EGL14.EGL_DEPTH_SIZE, 16,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_NONE
            }
    };

    /**
     * egl comes from EGLContext.getEGL() and serves every later call, including eglError.
     */
    public final EGL10 egl;
    public final EGLDisplay display;
    public final EGLSurface surface;
    public final EGLContext eglContext;
    public final SurfaceTexture surfaceTexture;

    public EglHelper(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;

        egl = (EGL10) EGLContext.getEGL();
    
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (display == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException(eglError("eglGetDisplay failed"));
        }
    
        int[] version = new int[2];
        if (!egl.eglInitialize(display, version)) {
            throw new RuntimeException(eglError("eglInitialize failed"));
        }

        // One-element arrays: each eglChooseConfig call asks for at most one config and reports
        // how many matched in configCount[0].
        int[] configCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];

        // CONFIG_SPECS is tried in order: RGBA8888 with 4 samples, plain RGBA8888, RGB888, then
        // RGB565, each with a depth buffer for the globes and no stencil. The first spec yielding
        // any config wins.
        for (int index = 0; index < CONFIG_SPECS.length; ++index) {
            // A spec whose call returns false or matches nothing moves the loop on; after the last
            // spec configCount[0] still holds that call's count, so zero there means no spec
            // matched.
            if (egl.eglChooseConfig(display, CONFIG_SPECS[index], configs, 1, configCount)) {
                if (configCount[0] > 0) {
                    break;
                }
            }
        }

        EGLConfig eglConfig = configCount[0] > 0 ? configs[0] : null;

        if (eglConfig == null) {
            throw new RuntimeException("No supported eglConfig found");
        }

        // Client version 2 matches the ES2 renderable type that every spec requires.
        eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        });

        // checkEglError only logs a non-success code, so construction continues past it.
        GlUtil.checkEglError(egl);

        // The SurfaceTexture is passed as the native window, and the null attribute list takes the
        // default surface attributes.
        surface = egl.eglCreateWindowSurface(display, eglConfig, surfaceTexture, null);

        // The error is read only on success; on failure the branch below reads it.
        if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
            GlUtil.checkEglError(egl);
            egl.eglMakeCurrent(display, surface, surface, eglContext);
            GlUtil.checkEglError(egl);
        } else {
            // eglGetError also clears the error, so it is read once here and reused for both the
            // log line and the exception message.
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                AppLog.error("eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
            }
            throw new RuntimeException("eglCreateWindowSurface failed " + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * Reading the error resets it, so this must be called right after the failing EGL call to
     * report that call's code.
     */
    public final String eglError(String message) {
        return message + " " + GLUtils.getEGLErrorString(egl.eglGetError());
    }
}
