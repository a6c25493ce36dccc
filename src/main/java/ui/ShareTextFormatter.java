/*
 * Builds the text shared for a satellite pass, and a short location label for a ground station.
 */
package ui;

import android.content.Context;

import com.drabemex.viewer_pro.R;

import java.util.Locale;

import orbit.GroundStation;
import orbit.SatellitePass;

public class ShareTextFormatter {
    public static String formatShareText(Context context, SatellitePass pass) {
        int el;
        double az;
        {
            el = (int) Math.round(Math.toDegrees(pass.elevation));
            // Adding 360 before the modulo turns a negative angle into its positive equivalent,
            // for example -90 into 270.
            az = (Math.toDegrees(pass.azimuth) + 360.0) % 360.0;
        }
        String dir;
        {
            // The circle is split into 16 sectors of 22.5 degrees, each centred on one direction:
            // 350 gives 361.25 / 22.5 = 16.05, which wraps to index 0, while 100 gives 4.94, index
            // 4.
            int index = ((int) ((11.25 + az) / 22.5) % 16);
            String[] dirs = context.getResources().getStringArray(R.array.directions_array);
            dir = dirs[index];
        }
        StringBuilder builder = new StringBuilder();
        // Elevation
        builder.append(String.format(context.getString(R.string.share_elevation), el));
        builder.append('\n');

        // Azimuth
        builder.append(String.format(context.getString(R.string.share_azimuth),
                Math.round(az),
                dir));
        builder.append('\n');

        // The magnitude line is left out when brightness is NaN or Float.MAX_VALUE.
        if (!Float.isNaN(pass.brightness) && pass.brightness != Float.MAX_VALUE) {
            // Magnitude
            builder.append(String.format(context.getString(R.string.share_magnitude), pass.brightness));
        }
        return builder.toString();
    }

    /**
     * Returns the station name when it is set, else a geo: string with three decimals; Locale.US
     * keeps a dot as the decimal separator.
     */
    public static String formatGeoUri(GroundStation station) {
        if (!station.name.isEmpty()) {
            return station.name;
        } else {
            return String.format(Locale.US, "geo:%.03f,%.03f",
                    station.getLatitudeDegrees(),
                    station.getLongitudeDegrees());
        }
    }
}
