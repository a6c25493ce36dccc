/*
 * Wraps GLES20 and EGL calls for shader programs, error logging, direct buffers, textures and
 * uniform colors. Every GL call here needs a context that is current on the calling thread.
 * createProgram builds on compileShader, and both report failure by returning 0 after deleting
 * what they created; the texture loaders build on loadTexture, which throws instead. The two check
 * methods only log an error code through AppLog and do not throw.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;

/** Utility functions for OpenGL rendering. */
public class GlUtil {
    /**
     * Returns a linked program ID, or 0 on any failure. Shaders are detached and deleted right
     * after linking; a linked program keeps working without them, and this frees the shader
     * objects whether or not linking succeeded.
     */
    public static int createProgram(String vertexCode, String fragmentCode) {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexCode);
        if (vertexShader == 0) {
            return 0;
        }

        int fragShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
        if (fragShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program == 0) {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragShader);
            return 0;
        }

        GLES20.glAttachShader(program, vertexShader);
        checkGlError();
        GLES20.glAttachShader(program, fragShader);
        checkGlError();
        GLES20.glLinkProgram(program);
        checkGlError();
        GLES20.glDetachShader(program, vertexShader);
        GLES20.glDetachShader(program, fragShader);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragShader);
        checkGlError();

        // Link status is checked only after the shaders are gone; on failure the info log goes to
        // AppLog and the program is deleted.
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            AppLog.error(GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * Returns the shader ID, or 0 if creation or compilation fails; on a compile failure the info
     * log is written to AppLog before the shader is deleted.
     */
    public static int compileShader(int shaderType, String shaderSource) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader == 0) {
            return 0;
        }

        GLES20.glShaderSource(shader, shaderSource);
        checkGlError();
        GLES20.glCompileShader(shader);
        checkGlError();

        int[] shaderStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, shaderStatus, 0);
        if (shaderStatus[0] == 0) {
            AppLog.error(GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

        return shader;
    }

    /**
     * Reads and clears one pending error code and logs it in hex; later queued errors stay for the
     * next check.
     */
    public static void checkEglError(final EGL10 egl) {
        int error = egl.eglGetError();
        if (error != EGL10.EGL_SUCCESS) {
            AppLog.error("EGL error = 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Logs one code in hex, so GL_INVALID_ENUM appears as 0x500.
     */
    public static void checkGlError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            AppLog.error("GL error = 0x" + Integer.toHexString(error));
        }
    }

    /**
     * size counts elements, not bytes: size 12 allocates 48 bytes. Direct storage in native byte
     * order lets the buffer go straight to GLES20 calls.
     */
    public static FloatBuffer createFloatBuffer(int size) {
        ByteBuffer data = ByteBuffer.allocateDirect(size * Float.BYTES);
        data.order(ByteOrder.nativeOrder());
        return data.asFloatBuffer();
    }

    /**
     * Same as createFloatBuffer with two bytes per element, so size 6 gives 12 bytes.
     */
    public static ShortBuffer createShortBuffer(int size) {
        ByteBuffer data = ByteBuffer.allocateDirect(size * Short.BYTES);
        data.order(ByteOrder.nativeOrder());
        return data.asShortBuffer();
    }

    /**
     * Loads texture from the given bitmap and returns its ID.
     * @param bitmap Bitmap to read.
     * @param createMipmap Whether to create mipmap textures as well.
     * @return Texture ID.
     * @throws RuntimeException if no texture could be generated.
     */
    public static int loadTexture(final Bitmap bitmap, boolean createMipmap) {
        // The array starts at 0, so a slot that glGenTextures did not fill stays 0 and the check
        // below turns it into an exception.
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] != 0) {
            // Bind and initialize the texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Mipmapped textures minify with GL_LINEAR_MIPMAP_NEAREST; magnification is linear
            // either way. The texture is left bound to GL_TEXTURE_2D on return.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
                    createMipmap ? GLES20.GL_LINEAR_MIPMAP_NEAREST : GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Load the bitmap into the texture
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

            // Mipmaps are generated from level 0, so this has to follow the texImage2D upload.
            if (createMipmap) {
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }
        }
        if (textures[0] == 0) {
            throw new RuntimeException("Error creating texture.");
        }
        return textures[0];
    }

    /**
     * Loads a bitmap resource as a mipmapped texture. Bitmaps wider than the maximum texture
     * size are downsampled, up to three times.
     * @return Texture ID or zero for failure.
     */
    public static int loadTextureDownsampled(Context context, int resId) {
        // The first decode reads only the bounds, so outWidth is known without allocating pixels;
        // inScaled false keeps density scaling from changing the size.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        BitmapFactory.decodeResource(context.getResources(), resId, options);

        // Only the width is compared with the maximum texture size.
        int size = options.outWidth;
        int[] glMaxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, glMaxTextureSize, 0);

        int maxSize = glMaxTextureSize[0];

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;

        // Try inSampleSize 1, 2, 4 and 8 until the texture fits and loads
        for (int attempts = 0; attempts < 4; ++attempts) {
            // Example: width 9000 with a 4096 limit skips sample sizes 1 and 2 (9000, then 4500)
            // and loads at inSampleSize 4 with size 2250. size is halved along with inSampleSize
            // as the expected decoded width.
            if (size <= maxSize) {
                try {
                    // Load and add a new texture
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                    // loadTexture throws instead of returning 0, so a failed upload lands in the
                    // catch, is logged, and the loop retries at the next sample size.
                    int textureId = loadTexture(bitmap, true);
                    bitmap.recycle();
                    if (textureId != 0) {
                        // Texture loading succeeded
                        return textureId;
                    }
                } catch (Exception ex) {
                    AppLog.debugFormat(String.format(Locale.US,
                            "Failed to load texture %d, inSampleSize = %d",
                            resId, options.inSampleSize), ex);
                }
            }
            options.inSampleSize *= 2;
            size /= 2;
        }

        // 0 means all four sample sizes, 1 through 8, were too wide or failed to load.
        return 0;
    }

    /**
     * Loads a bitmap resource as a texture without scaling or mipmaps.
     */
    public static int loadTextureUnscaled(Context context, int resId) {
        // Decodes at the resource's own pixel size, as inScaled is false, and uploads without
        // mipmaps; an exception from loadTexture reaches the caller.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        int textureId = loadTexture(bitmap, false);
        bitmap.recycle();
        return textureId;
    }

    public static void setUniformColor(final int handle, int color) {
        // Unpacks an ARGB int: 0x80FF0000 gives r 1, g 0, b 0 and a 128/255, about 0.502. The &
        // 0xff after >> 24 removes the sign bits the arithmetic shift copies in when alpha is
        // above 127.
        float b = (float)(color & 0xff) / 255,
                g = (float)(color >> 8 & 0xff) / 255,
                r = (float)(color >> 16 & 0xff) / 255,
                a = (float)(color >> 24 & 0xff) / 255;
        GLES20.glUniform4f(handle, r, g, b, a);
    }
}
