/*
 * A cache entry that samples an orbit's positions over a time window centered on a timestamp and
 * returns them as a Vector3 array, either unrotated or rotated about Z by Greenwich sidereal time.
 * equals and hashCode cover every input field, so tasks with the same orbit, window, sample count
 * and mode count as the same entry. measure charges 24 bytes per sample.
 */
package app.gl;

import app.core.EntryCache;

import orbit.Sgp8Orbit;
import orbit.Vector3;

import astronomy.EarthRotation;

public class TrajectoryTask extends EntryCache.CacheEntry {
	
	public final Sgp8Orbit satellite;
	public final long startTime;
	public final double durationSeconds;
	public final int sampleCount;
	public final int mode;

	public TrajectoryTask(Sgp8Orbit satellite, long timestamp, double durationSeconds, int sampleCount, int mode) {
		this.satellite = satellite;
		// Centers the window on timestamp: a 600 s duration starts 300000 ms earlier.
		this.startTime = timestamp - (int)((1000.0 * durationSeconds / 2.0));
		this.durationSeconds = durationSeconds;
		this.sampleCount = sampleCount;
		this.mode = mode;
		
		
	}

	@Override
	public Object getValue() {
		long t;
		long step;		
		
		// 0: positions as given, 1: all turned by the sidereal angle at mid-interval,
		// other: each turned by the sidereal angle at its own time
		switch (mode - 1) {
		case 0:
			Vector3[] result = new Vector3[sampleCount];
			
			t = startTime;
			// The step is duration over sample count, so sampling stops one step short of the
			// window end. For example, 600 s and 60 samples step 10000 ms, with the last sample at
			// start plus 590000 ms. A sampleCount of 0 returns an empty array.
			step = (int)(1000.0 * durationSeconds / (double)result.length);
			
			for (int i = 0; i < sampleCount; i++) {					
				result[i] = satellite.getPosition(t);				
				t += step;
			}								
			
			return result;
		case 1:
			Vector3[] resultGmst = new Vector3[sampleCount];
			
			// One angle, taken at the window midpoint, rotates every sample alike.
			double gmstAngle = EarthRotation.greenwichSiderealTime(
					startTime + (int)(1000.0 * durationSeconds / 2.0));
			
			t = startTime;
			step = (int)(1000.0 * durationSeconds / (double)resultGmst.length);
			
			for (int i = 0; i < sampleCount; i++) {					
				resultGmst[i] = satellite.getPosition(t)
					.rotateZ(-gmstAngle);				
				t += step;
			}								
			return resultGmst;

		default:
			Vector3[] resultECEF = new Vector3[sampleCount];		

			t = startTime;
			step = (int)(1000.0 * durationSeconds / (double)resultECEF.length);
			
			for (int i = 0; i < sampleCount; i++) {		
				double angle = EarthRotation.greenwichSiderealTime(t);
				resultECEF[i] = satellite.getPosition(t)
						.rotateZ(-angle);
				t += step;
			}			
			
			return resultECEF;
		}
	}

	@Override
	public int measure(Object value) {
		
		return ((Vector3[])value).length * 3 * 8;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		
		if (o instanceof TrajectoryTask) {
			TrajectoryTask other = (TrajectoryTask) o;
			return this.satellite.equals(other.satellite) &&
					this.startTime == other.startTime &&
					this.durationSeconds == other.durationSeconds &&
					this.sampleCount == other.sampleCount &&
					this.mode == other.mode;
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares; duration is hashed as a float, which still gives
		// equal hashes for equal doubles.
		int result = satellite.hashCode() - 1842242303;
		result = 31 * result + (int)(startTime ^ (startTime >>> 32));
		result = 31 * result + Float.floatToIntBits((float)durationSeconds);
		result = 31 * result + sampleCount;
		result = 31 * result + (mode - 1);
		return result;
    }
}
