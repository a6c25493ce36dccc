/*
 * Holds the sky chart's star and constellation data in static fields shared by every caller. The
 * stars are decoded through Stars.ADAPTER from a raw resource on the first getStars call. The
 * constellation fields are only declared here and are filled by the chart.
 */
package catalog;

import com.drabemex.base.App;
import com.drabemex.proto.Constellation;
import com.drabemex.proto.Star;
import com.drabemex.proto.Stars;
import com.drabemex.viewer_pro.R;

import app.core.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Bright stars of the sky chart, read from a raw resource on first use, and the constellation
 * data the chart builds from its own raw resources.
 */
public final class StarCatalog {
    /** Star indices of each constellation line, built by the sky chart on first use. */
    public static int[][] constellationLineIndices;

    /** Constellation names and positions, read by the sky chart on first use. */
    public static List<Constellation> constellations;

    /** The star catalogue, or null before the first read. */
    public static List<Star> stars;

    /** Returns the stars of the catalogue; a read failure gives an empty list. */
    public static List<Star> getStars() {
        // The result is kept in stars, including the empty list after a read failure, so a failed
        // read is not retried until stars is set back to null.
        if (stars == null) {
            List<Star> list;
            InputStream stream = null;
            try {
                stream = App.getContext().getResources().openRawResource(R.raw.stars);
                list = Stars.ADAPTER.decode(stream).stars;
            } catch (IOException e) {
                AppLog.warning("Could not read stars message", e);
                list = Collections.emptyList();
            } finally {
                // The stream is null only when openRawResource did not return. A failure while
                // closing is ignored because the list has already been decoded.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            stars = list;
        }
        return stars;
    }
}
