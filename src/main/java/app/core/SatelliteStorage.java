/*
 * Persists satellite lists as SatInfosMessage protobuf data in two files in the app's cache
 * directory: one for the main list and one for user-added satellites. fromMessage and toMessage
 * map between message fields and Satellite; the load methods decode a file and do not throw, and
 * the save method encodes a collection over the file's contents. The custom flag and the cached
 * orbit are not stored, so loadCustomSatellites sets custom again on every read.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import com.drabemex.base.App;
import com.drabemex.proto.SatInfoMessage;
import com.drabemex.proto.SatInfosMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class SatelliteStorage {
    public static File getCustomSatellitesFile() {
        Context context = App.getContext();

        // Null when no application context is available; the load methods then return an empty
        // list and the save method writes nothing.
        return context != null ? new File(context.getCacheDir(), "custom_satellites.dat") : null;
    }

    public static File getSatellitesFile() {
        Context context = App.getContext();

        return context != null ? new File(context.getCacheDir(), "satellites.dat") : null;
    }

    public static List<Satellite> fromMessage(final SatInfosMessage protoSatellites) {
        List<Satellite> satellites = new ArrayList<>(protoSatellites.info.size());

        for (SatInfoMessage sat : protoSatellites.info) {
            // Uplink and downlink get "" for null and the optional max_magnitude NaN, as
            // Satellite.parse gives for a missing maxmag. A null alternative_names still gives a
            // plain displayName.
            satellites.add(new Satellite(
                    sat.id,
                    sat.category,
                    sat.name,
                    sat.alternative_names,
                    sat.tle,
                    sat.uplink != null ? sat.uplink : "",
                    sat.downlink != null ? sat.downlink : "",
                    sat.magnitude,
                    sat.max_magnitude != null ? sat.max_magnitude : Float.NaN,
                    sat.is_visible,
                    sat.is_ham,
                    sat.is_iridium));
        }

        return satellites;
    }

    public static SatInfosMessage toMessage(final Collection<Satellite> satellites) {
        SatInfosMessage.Builder builder = new SatInfosMessage.Builder();
        // The list is created here before any entries are added, so an empty collection still
        // yields a message with an empty list.
        builder.info = new ArrayList<>();

        for (Satellite sat : satellites) {
            // Maps one Satellite to one message field by field; a NaN maxMagnitude is written as
            // is and fromMessage reads it back as NaN.
            builder.info.add(new SatInfoMessage.Builder()
                    .id(sat.satId)
                    .category(sat.category)
                    .name(sat.name)
                    .alternative_names(sat.alternativeNames)
                    .tle(sat.tle)
                    .uplink(sat.uplink)
                    .downlink(sat.downlink)
                    .magnitude(sat.magnitude)
                    .max_magnitude(sat.maxMagnitude)
                    .is_visible(sat.visible)
                    .is_ham(sat.ham)
                    .is_iridium(sat.iridium)
                    .build());
        }

        return builder.build();
    }

    public static List<Satellite> loadCustomSatellites() {
        List<Satellite> satellites = loadSatellites(getCustomSatellitesFile());

        for (Satellite sat : satellites) {
            // The flag is not part of the stored data, so it must be restored after every load.
            sat.custom = true;
        }

        return satellites;
    }

    public static List<Satellite> loadSatellites(File file) {
        // An empty list is returned for a null file, a missing file or any decode failure; it is
        // mutable, since callers append custom satellites to it.
        List<Satellite> satellites = new ArrayList<>();

        if (file == null)
            return satellites;

        FileInputStream stream = null;

        try {
            stream = new FileInputStream(file);
            SatInfosMessage protoSatellites = SatInfosMessage.ADAPTER.decode(stream);
            satellites = fromMessage(protoSatellites);

            AppLog.verbose(String.format(Locale.US, "Loaded local satellite data from %s: %d entries", file.getName(), satellites.size()));
        } catch (FileNotFoundException ex) {
            // A missing file is expected and is logged only at info level. Any other failure, a
            // decode error included, is logged to both Logcat and AppLog and also yields the empty
            // list.
            AppLog.info("No satellite data stored at: " + file.getName());
            // Fine with defaults
        } catch (Exception ex) {
            Log.i("HABOVE", "Failed to load satellites", ex);
            AppLog.log(3, "Failed to load satellites", ex);
        } finally {
            // Closing is attempted for any stream that was opened, even after a failure; a close
            // error is ignored.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) { }
            }
        }

        return satellites;
    }

    public static List<Satellite> loadLocalSatellites() {
        File file = getSatellitesFile();

        List<Satellite> satellites = loadSatellites(file);

        if (file != null) {
            long time = file.lastModified();
            // 24*60*60*1000 is 86,400,000 ms, one day. Staleness is only logged, in the default
            // time zone, and the list is returned either way; a missing file has lastModified 0,
            // so it is reported as outdated.
            boolean validData = System.currentTimeMillis() - time < 24*60*60*1000;

            AppLog.verbose(String.format(validData
                    ? "Local satellite data is up to date (%s)"
                    : "Local satellite data is outdated (%s)",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(time)));
        }

        return satellites;
    }

    public static void saveCustomSatellites(Collection<Satellite> satellites) {
        saveSatellitesToFile(getCustomSatellitesFile(), satellites);
    }

    public static long saveSatellitesToFile(final File file, Collection<Satellite> satellites) {
        // A null file writes nothing and returns 0.
        if (file == null)
            return 0;

        FileOutputStream stream = null;

        try {

            // Opening the stream truncates any existing file, so its old contents are gone from
            // this point on.
            stream = new FileOutputStream(file);

            SatInfosMessage.ADAPTER.encode(stream, toMessage(satellites));

            AppLog.verbose(String.format(Locale.US, "Saved satellite data locally (%d entries)", satellites.size()));
        } catch (Exception ex) {
            AppLog.error("Failed to save satellite data", ex);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) { }
            }
        }

        // Returns the file's modification time even after a failed write, so the value does not
        // signal success: it may be the new time, an older one, or 0 if the file does not exist.
        return file.lastModified();
    }
}
