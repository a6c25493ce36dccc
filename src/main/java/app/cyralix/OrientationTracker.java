/*
 * Fuses accelerometer and magnetometer readings into orientation angles for sky chart views. Each
 * sensor event is smoothed into gravity and magneticField. Azimuth and roll are then built from
 * cross products of those vectors against an axis chosen by screen rotation, while heading and
 * pitch come from the platform rotation matrix of the raw readings. Declination and display
 * rotation are fixed at construction. When azimuth and roll together move past a small threshold,
 * each listener's chart view receives this tracker and is redrawn.
 */
package app.cyralix;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.drabemex.observable_keys.LocationTracker;
import com.drabemex.sky_chart.ChartView;

import orbit.GroundStation;
import orbit.Vector3;

import preferences.NumericPreferenceListener;

/**
 * Calculates and tracks the vertical angle and azimuth of the device.
 */
public class OrientationTracker implements SensorEventListener {

    public final Listener[] listeners;
    /**
     * Magnetic declination in radians for the current observer and time, added to azimuth and
     * heading so both are measured from true north.
     */
    public final double declination;
    public final SensorManager sensorManager;
    public final int displayRotation;
    /**
     * Device axis picked per display rotation and crossed with gravity to build the horizon
     * reference for azimuth.
     */
    public final Vector3 referenceAxis;
    public double magneticMagnitude;
    public double azimuth;
    public double roll;
    public double heading;
    public double pitch;
    public double lastAzimuth;
    public double lastRoll;
    public final float[] orientation = {0, 0, -1};
    public final float[] smoothedOrientation = {0, 0, -1};
    /**
     * The starting gravity and field vectors are not parallel, so the east vector is (1, 0, 0)
     * rather than zero before any event arrives.
     */
    public final float[]
            rawAccel = {0, 0, -1}, gravity = {0, 0, -1},
            rawMagnetic = {0, -1, 0}, magneticField = {0, -1, 0};
    public final float[]
            rotationMatrix = new float[16],
            remappedRotation = new float[16];

    public OrientationTracker(Context context, final int type, Listener... listeners) {
        this.listeners = listeners;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayRotation = (window != null) ? window.getDefaultDisplay().getRotation() : 0;

        GroundStation current = LocationTracker.currentObserver();
        declination = Math.toRadians(new GeomagneticField(
                (float) current.getLatitudeDegrees(), (float) current.getLongitudeDegrees(),
                (float) current.altitudeMeters,
                System.currentTimeMillis()).getDeclination());

        switch (displayRotation) {
            case Surface.ROTATION_90:
                referenceAxis = new Vector3(0, -1, 0);
                break;
            case Surface.ROTATION_180:
                referenceAxis = new Vector3(-1, 0, 0);
                break;
            case Surface.ROTATION_270:
                referenceAxis = new Vector3(0, 1, 0);
                break;
            default:
                referenceAxis = new Vector3(1, 0, 0);
                break;
        }
    }

    /**
     * Moves each of the first three components of v toward newV by k·d·|d|^(n−1), where d is the
     * gap, or by the whole gap if that step would overshoot. With k=0.7 and n=3, d=0.5 gives a
     * step of 0.0875, while d=2 gives 5.6, which is capped to 2, so small jitter is damped and
     * large moves land at once.
     */
    public final void smooth(float[] v, float[] newV, float k, int n) {
        for (int i = 0; i < 3; i++) {
            float d = newV[i] - v[i], ad = Math.abs(d), s = k * d;
            for (int j = 1; j < n; j++) s *= ad;
            if (s > ad || s < -ad) s = d;
            v[i] += s;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, rawAccel, 0, 3);
            smooth(gravity, event.values, 0.7f, 3);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, rawMagnetic, 0, 3);
            smooth(magneticField, event.values, 0.05f, 3);
            magneticMagnitude = Math.sqrt(magneticField[0] * magneticField[0] + magneticField[1] * magneticField[1] + magneticField[2] * magneticField[2]);
        }

        // Calculate azimuth angle
        double gravityX = gravity[0], gravityY = gravity[1], gravityZ = gravity[2];
        // horizontalNorth below equals gravity × (field × gravity), which is the field's component
        // perpendicular to gravity scaled by |g|², i.e. magnetic north in the horizontal plane.
        double magneticX = magneticField[0], magneticY = magneticField[1], magneticZ = magneticField[2];
        // East direction: magnetic field x gravity
        double eastX = magneticY * gravityZ - magneticZ * gravityY,
                eastY = magneticZ * gravityX - gravityZ * magneticX,
                eastZ = magneticX * gravityY - magneticY * gravityX;
        Vector3 horizontalNorth = new Vector3(
                gravityY * eastZ - gravityZ * eastY,
                gravityZ * eastX - eastZ * gravityX,
                eastY * gravityX - eastX * gravityY),
                northHorizon = new Vector3(referenceAxis.y * gravity[2] - referenceAxis.z * gravity[1],
                        referenceAxis.z * gravity[0] - referenceAxis.x * gravity[2],
                        referenceAxis.x * gravity[1] - referenceAxis.y * gravity[0]),
                northEast = new Vector3(northHorizon.y * gravity[2] - northHorizon.z * gravity[1],
                        northHorizon.z * gravity[0] - northHorizon.x * gravity[2],
                        northHorizon.x * gravity[1] - northHorizon.y * gravity[0]);
        // northHorizon is reference axis × gravity, and northEast crosses that with gravity again.
        // Whether horizontalNorth lies within 90° of northEast picks which side of northHorizon it
        // is on, and so the sign of the azimuth.
        azimuth = horizontalNorth.angleTo(northEast) < Math.PI / 2.0 ?
                Math.PI - horizontalNorth.angleTo(northHorizon) + declination :
                horizontalNorth.angleTo(northHorizon) - Math.PI + declination;

        // Roll is atan2 of negated z gravity against the in-plane gravity component chosen for
        // each display rotation.
        roll = switch (displayRotation) {
            case Surface.ROTATION_90  -> Math.atan2(-gravity[2], gravity[0]);
            case Surface.ROTATION_180 -> Math.atan2(-gravity[2], -gravity[1]);
            case Surface.ROTATION_270 -> Math.atan2(-gravity[2], -gravity[0]);
            default                   -> Math.atan2(-gravity[2], gravity[1]); //Surface.ROTATION_0
        };

        // Heading and pitch use the unsmoothed readings. Remapping X and Z makes getOrientation
        // report where the back of the device points, and only the resulting angles are smoothed.
        SensorManager.getRotationMatrix(rotationMatrix, null, rawAccel, rawMagnetic);
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedRotation);
        SensorManager.getOrientation(remappedRotation, orientation);
        smooth(smoothedOrientation, orientation, 0.34f, 3);
        heading = smoothedOrientation[0] + declination;
        pitch = -smoothedOrientation[1];

        // Sums the radians of azimuth and roll change since the last notification. Because the
        // last values only update when listeners are notified, slow drift builds up until it
        // passes 0.005.
        final double change = Math.abs(azimuth - lastAzimuth) + Math.abs(roll - lastRoll);
        if (change > 0.005) {
            lastAzimuth = azimuth;
            lastRoll = roll;
            for (Listener listener : listeners) {
                // Each listener must be a NumericPreferenceListener whose preference is a
                // ChartView, or these casts throw ClassCastException.
                ChartView chartView = (ChartView) ((NumericPreferenceListener) listener).preference;
                chartView.orientationTracker = this;
                chartView.updateChartMode();
                chartView.invalidate();
            }
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onAccuracyChanged(Sensor sensor, int type) {
    }

    public interface Listener {
    }
}
