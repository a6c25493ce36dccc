/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text, closing the stream even
 * when reading fails.
 */
package resources;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads raw resources.
 */
public final class RawResources {
    /** Returns the text of a raw resource, read as UTF-8. */
    public static String loadText(Context context, int resId) throws IOException {
        InputStream stream = context.getResources().openRawResource(resId);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All chunks are gathered before decoding, so a multi-byte character split across two
            // 4096-byte reads still decodes whole. An empty resource gives an empty string.
            for (int count; (count = stream.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            stream.close();
        }
    }
}
