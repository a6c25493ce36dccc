/*
 * Pass filter that looks for up to three flares per pass, one for each part index 0 to 2. A coarse
 * scan records each part's smallest angle and its time. Parts whose best angle is small enough get
 * a bracketed refinement. Refined flares within the angle and magnitude limits become candidates.
 * Candidates above the horizon are appended to the shared flares list, and the optional callback's
 * answer decides whether the pass search stops.
 */
package orbit;

import java.util.ArrayList;
import java.util.List;

public class FlareDetector implements GroundStation.PassFilter {

	public final float               maxMagnitude;
	public final ArrayList<Flare>    flares;
	public final Flare.Marker        callback;

	/**
	 *
	 * @param maxMagnitude Report flares this bright or brighter
	 * @param flares       Receives the flares found above the horizon
	 */
	public FlareDetector(float maxMagnitude, ArrayList<Flare> flares, Flare.Marker callback) {
		this.maxMagnitude = maxMagnitude;
		this.flares       = flares;
		this.callback     = callback;
	}

	@Override
	public boolean accept(Pass pass) {
		final TimedEvent earlyEvent   = pass.findEarlyEvent();
		final TimedEvent visibleEvent = pass.findVisibleEvent();

		// A pass missing either bound has no window to scan, so it is rejected without touching
		// flares.
		if(earlyEvent == null || visibleEvent == null) {
			return false;
		}

		final long earlyWallClockTimeMillis   = earlyEvent.timestampMillis;
		final long visibleWallClockTimeMillis = visibleEvent.timestampMillis;

		// Fixed size array (3)
		final double[] currentCursor = new double[3];
		// Starting at MAX_VALUE makes the first sample of each part its initial best.
		final double[] currentBest   = new double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };

		final long[] beginBest = new long[3];
		final int[]  part      = new int[] { 0, 1, 2 };

		final Sgp8Orbit sat = pass.satellite.orbit;
		final GroundStation observer = pass.observer;

		// Note passes and times to recompute (re-refine) the best angle
		final List<Flare> candidates = new ArrayList<>();

		// Samples every 20 s over [early, visible), so the visible time itself is never sampled;
		// for a 95 s window, samples fall at 0, 20, 40, 60 and 80 s.
		for(long wallClockMillis = earlyWallClockTimeMillis; wallClockMillis < visibleWallClockTimeMillis; wallClockMillis += 20_000) {

			final double[] angles = Flare.solveFlareAngles(wallClockMillis, pass.observer, sat, 3, part);

			// Note flare candidacy
			for(int i = 0; i <= 2; i++) {
				currentCursor[i] = angles[i];

				// Strict less-than keeps the earliest time when equal minimums occur.
				if(currentCursor[i] < currentBest[i]) {

					beginBest[i] = wallClockMillis;
					currentBest[i] = currentCursor[i];
				}
			}
		}

		// Second pass: refine the best time & add the flare to the result set (candidates), if fitting parameter is good enough
		for(int fitPartition = 0; fitPartition <= 2; fitPartition++) {
			// 0.17453292519943295 rad is 10°; parts whose coarse minimum never got that low are
			// not refined.
			if(currentBest[fitPartition] <= 0.17453292519943295) {
				// The bracket spans one 20 s sample step on each side of the coarse best time, 40
				// s in all.
				long searchStart = beginBest[fitPartition] - 20_000;
				long searchEnd   = searchStart + 40_000;

				// Narrow the range around the time of the smallest flare angle
				long bestWallClockMillis = (long)((double)(searchEnd - searchStart) * Flare.goldenFraction + searchStart);
				// The first probe sits at the goldenFraction point of the bracket, and its index-0
				// angle is the value to beat.
				double flareAngle = Flare.flareAngles(bestWallClockMillis, observer, sat, fitPartition)[0];
				// Each step probes once and shrinks the bracket while keeping the best time inside
				// it; the search stops when the bracket is 10 ms or narrower.
				while(searchEnd - searchStart > 10) {
					final long range = searchEnd - searchStart;
					final long probeMillis;
					if(bestWallClockMillis - searchStart > searchEnd - bestWallClockMillis) {
						probeMillis = (long)((double)range * Flare.goldenFraction + searchStart);
					} else {
						probeMillis = (long)(searchEnd - (double)range * Flare.goldenFraction);
					}

					final double probeAngle = Flare.flareAngles(probeMillis, observer, sat, fitPartition)[0];
					// A lower angle moves the bracket edge beyond the old best up to it, so the
					// old best becomes a bound and the probe becomes the new best.
					if(probeAngle < flareAngle) {
						if(probeMillis < bestWallClockMillis) {
							searchEnd = bestWallClockMillis;
						} else {
							searchStart = bestWallClockMillis;
						}
						bestWallClockMillis = probeMillis;
						flareAngle = probeAngle;
					} else if(probeMillis < bestWallClockMillis) {
						searchStart = probeMillis;
					} else {
						searchEnd = probeMillis;
					}
				}

				// Check fitness angle
				if(Math.toDegrees(flareAngle) <= 3.449) {
					// Built only after the refined angle is at most 3.449°; its magnitude must
					// then be no larger (no dimmer) than maxMagnitude.
					Flare possibleFlare = new Flare(bestWallClockMillis, pass.satellite, pass.observer, fitPartition, pass.minElevation);

					if(possibleFlare.magnitude <= maxMagnitude) {
						candidates.add(possibleFlare);
					}
				}
			}
		}

		// Only candidates with a positive horizon angle at the flare time reach flares; this
		// method only appends to that list.
		for(int i = 0; i < candidates.size(); i++) {
			Flare candidate = candidates.get(i);

			double horizonAngle = candidate.satellite.orbit.getHorizonAngle(candidate.timestampMillis);
			if(horizonAngle > 0) {

				flares.add(candidate);
			}
		}

		// The callback receives every candidate, including those below the horizon, and its result
		// becomes accept's return, which findPasses uses to stop searching.
		if(callback != null && !candidates.isEmpty()) {
			return callback.mark(candidates.toArray(new Flare[0]));
		}

		// With no callback or no candidates, this pass never stops the search.
		return false;
	}
}
