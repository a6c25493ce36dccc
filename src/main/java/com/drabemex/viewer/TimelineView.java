/*
 * Draws a horizontally scrolling timeline centered on the simulation time: tick marks with time or
 * date labels along the top, and satellite passes as colored bars packed into up to four lanes
 * below. All pixel positions come from timeToX, which maps a millisecond time to an offset from
 * the view's center using getMillisPerPixel. The constructor builds a passes key and registers
 * redraws on time, radio mode, scale and display settings. reloadPasses swaps the key and
 * re-registers a listener that redraws when pass data changes. Touch drags move the simulation
 * time, and a short tap jumps it to the tapped position.
 */
package com.drabemex.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import c.u.z;

import com.drabemex.base.App;
import com.drabemex.observable_keys.PassesKey;

import app.core.common.DisplaySettings;
import app.core.common.Observers;
import app.core.common.Satellite;
import app.core.common.Style;
import app.core.data.AppState;
import app.core.data.RadioMode;
import app.core.data.SatelliteDatabase;
import app.core.data.SimulationTime;
import app.core.data.TimelineScale;
import app.core.ui.ViewInvalidator;
import app.orbit.model.Pass;
import app.orbit.model.PassEvent;
import app.orbit.model.PassPoint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class TimelineView extends View {

	/**
	 * Layout of one pass: start time, pixel extent and lane. left is floored and right rounded for
	 * the integer overlap checks, while width keeps the exact float length for drawing; e.g.
	 * x1=10.7, x2=20.2 gives left 10, right 20, width 9.5.
	 */
	public static class PassSpan {
		public final Pass pass;
		public final long time;
		public final int left;
		public final int right;
		public final float width;
		public final int lane;
		public PassSpan(Pass s, long t, float x1, float x2, int y) {
			pass = s;
			time = t;
			left = (int)Math.floor(x1);
			right = Math.round(x2);
			width = x2 - x1;
			lane = y;
		}

	}

	/**
	 * The passes array that spans was last laid out from, compared by reference in drawPasses.
	 */
	public Pass[] lastPasses;
	/**
	 * Kept so reloadPasses can remove it before registering one for a new key.
	 */
	public Observers.Listener listener;
	/**
	 * Touch x and simulation time captured on ACTION_DOWN; moves compute an absolute time from
	 * them.
	 */
	public float touchStartX;
	public long touchStartMillis;
	/**
	 * True until the finger moves 16 density-scaled pixels; on ACTION_UP it chooses between a
	 * tap-jump and ending a drag.
	 */
	public boolean tapPending;
	public final DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public TimelineScale.Mode viewMode = TimelineScale.get();
	public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public PassesKey passesKey = PassesKey.create(SimulationTime.instance.getMillis(), null, Satellite.Filter.VISIBLE.mask, false);
	public final List<PassSpan> spans = new ArrayList<>();

	public TimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		viewMode = TimelineScale.get();
		final long now = SimulationTime.instance.getMillis();
		final boolean radio = RadioMode.isEnabled();
		// Radio mode requests radio satellites and passes the flag on; otherwise visible passes
		// are requested.
		passesKey = PassesKey.create(now, null, radio ? Satellite.Filter.RADIOSAT.mask : Satellite.Filter.VISIBLE.mask, radio);
		// Forcing registers a listener even if update returns the same key.
		reloadPasses(true);
		Observers.add(new ViewInvalidator(this, SimulationTime.instance, RadioMode.key, AppState.key, TimelineScale.key,
				DisplaySettings.colorKey, DisplaySettings.sizeKey, DisplaySettings.formatKey));
	}

	/**
	 * Tick runs from y=2 to 6 density pixels, thick and foreground-colored when major, thin and
	 * dim otherwise; a label is centered on x just below, at the paint's current text size.
	 */
	public final void drawTick(Canvas canvas, final float x, final String label, final boolean majorTick) {
		final Style style = Style.get();
		final float tickHeight = style.density * 6f;
		final float textSize = style.textSize;

		paint.setColor(majorTick ? style.foregroundColor : style.dimColor);
		paint.setStrokeWidth(majorTick ? 3 : 1);
		canvas.drawLine(x, 2, x, tickHeight, paint);

		if (label != null)
			canvas.drawText(label, x - paint.measureText(label) / 2, textSize + tickHeight + 2, paint);
	}

	public final void drawPasses(Canvas canvas, float yStart) {
		// Assign the passes to up to four lanes so that they don't overlap, then draw them.
		final Style style = Style.get();
		final float passHeight = style.smallTextSize + 2;
		float topPixel = yStart + passHeight / 2;
		paint.setStrokeWidth(passHeight);
		paint.setTextSize(style.smallTextSize);
		paint.setShadowLayer(1, 0, 0, Color.BLACK);
		// Copied after text size and shadow are set, so ellipsize measures with the drawing size.
		final TextPaint textPaint = new TextPaint(paint);
		final boolean radio = RadioMode.isEnabled();
		final Pass[] passes = passesKey.getPasses();
		// Lanes are repacked only when a different passes array arrives; between arrivals the
		// cached spans are reused.
		if (passes != lastPasses) {
			final boolean usePhase = RadioMode.isEnabled();
			spans.clear();
			Pass[] passesSorted = passesKey.getPasses();
			// Outside radio mode the array is copied before sorting, so the array held by
			// passesKey is not reordered; lower rank is placed first and gets first choice of
			// lanes.
			if (!usePhase)
				passesSorted = Arrays.copyOf(passesSorted, passesSorted.length);
			if (!usePhase)
				try {
					Arrays.sort(passesSorted, (lhs, rhs) -> Float.compare(lhs.rank, rhs.rank));
				} catch (Exception ignored) { }
			for (final Pass pass : passesSorted) {
				// Radio mode uses the whole pass, other modes only its visible part; a pass
				// missing either event is skipped.
				final PassEvent from = usePhase ? pass.getStart() : pass.getVisibleStart();
				final PassEvent to = usePhase ? pass.getEnd() : pass.getVisibleEnd();
				if (from != null && to != null) {
					final float x1 = timeToX(from.time), x2 = timeToX(to.time);
					int y;
					// For lane y the flag stays true only if no placed span on that lane
					// intersects [x1, x2]; the first such lane is taken. E.g. a lane-0 span with
					// left 100, right 150 blocks x1=140, x2=200, which then tries lane 1.
					for (y = 0; y < 4; y++) {
						boolean overlap = true;
						for (final PassSpan span : spans)
							overlap &= !((x2 >= span.left && x1 <= span.right) && (span.lane == y));
						if (overlap)
							break;
					}
					if (y != 4) // if no lanes are open, we don't draw the pass.
						spans.add(new PassSpan(pass, from.time, x1, x2, y));
				}
			}
			lastPasses = passes;
		}

		for (int i = 0; i < spans.size(); i++) {
			final PassSpan span = spans.get(i);
			// x is recomputed from the stored start time each frame so bars scroll with the
			// simulation time, while width stays as laid out.
			final float x = timeToX(span.time);
			final float y = topPixel + span.lane * passHeight;

			// Mark the mag of this pass.
			final Satellite ss = SatelliteDatabase.get(span.pass.satellite.id);
			// Only satellites with magnitude data use the brightest point; a missing point,
			// Float.MAX_VALUE or no magnitude data gives 6, and radio mode caps the value at 3.
			final PassPoint peak = ss.hasMagnitude ? span.pass.getBrightest() : span.pass.getCulmination();
			float lineMag = ss.hasMagnitude && peak != null && peak.magnitude != Float.MAX_VALUE ? peak.magnitude : Float.NaN;
			if (Float.isNaN(lineMag))
				lineMag = 6;
			if (radio)
				lineMag = Math.min(lineMag, 3);
			paint.setColor(z.j(lineMag));

			canvas.drawLine(x, y, x + span.width, y, paint);
			paint.setColor(style.foregroundColor);
			// The name is cut with an ellipsis to the bar's width and drawn over the bar in the
			// foreground color.
			canvas.drawText(TextUtils.ellipsize(span.pass.satellite.name, textPaint, span.width, TextUtils.TruncateAt.END).toString(), x, y + passHeight / 2 - 2, paint);
		}
		// Clears the shadow so later drawing with this shared paint is unaffected.
		paint.setShadowLayer(0, 0, 0, Color.BLACK);
	}

	/**
	 * Builds a start time with minutes and seconds zeroed, steps back an hour until it is at or
	 * left of x=0, then walks right in 5-minute steps past the width plus one date label. Full
	 * hours are major with HH:mm labels, half hours carry the date, others are unlabeled.
	 */
	public final void drawHours(Canvas canvas) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(SimulationTime.instance.getMillis());
		time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DATE), time.get(Calendar.HOUR), 0, 0);
		while(timeToX(time.getTimeInMillis()) > 0)
			time.add(Calendar.HOUR, -1);

		int end = getWidth() + (int)paint.measureText(dateFormat.format(time.getTimeInMillis()));
		while(timeToX(time.getTimeInMillis()) < end) {
			float x = timeToX(time.getTimeInMillis());
			boolean majorTick = time.get(Calendar.MINUTE) == 0;
			boolean halfHour = time.get(Calendar.MINUTE) == 30;
			if (majorTick || halfHour) {
				DateFormat format = halfHour ? dateFormat : timeFormat;
				drawTick(canvas, x, format.format(time.getTimeInMillis()), majorTick);
			} else {
				drawTick(canvas, x, null, majorTick);
			}

			time.add(Calendar.MINUTE, 5);
		}
	}

	/**
	 * Default is 10000/density, so at density 2 one pixel is 5000 ms and half of a 1080 px view
	 * covers 2,700,000 ms (45 min). Extended mode ordinal 1 uses 15,000,000/density and ordinal 2
	 * 150,000,000/density.
	 */
	public final float getMillisPerPixel() {
		final Style style = Style.get();
		if (App.extendedTimeline) {
			final float millisPerPixel = 10000 / style.density;
			switch (viewMode.ordinal()) {
				default:
					return millisPerPixel;
				case 1:
					return 10 * 1500000f / style.density;
				case 2:
					return 100 * 1500000f / style.density;
			}
		} else {
			return 10000 / style.density;
		}
	}

	/**
	 * Linear map with the simulation time at the center; results may be negative or beyond the
	 * width.
	 */
	public final float timeToX(long time) {
		long delta = time - SimulationTime.instance.getMillis();
		float center = getWidth() / 2;
		return center + delta / getMillisPerPixel();
	}

	/**
	 * When update returns a different key, or on force, the old listener is removed before the new
	 * one is added, so this method leaves one listener registered.
	 */
	public final void reloadPasses(boolean forceLoad) {
		PassesKey previous = passesKey;
		final long now = SimulationTime.instance.getMillis();
		final boolean radio = RadioMode.isEnabled();
		passesKey = PassesKey.update(passesKey, now, 2, 2, radio ? Satellite.Filter.RADIOSAT.mask : Satellite.Filter.VISIBLE.mask, radio);
		if (passesKey != previous || forceLoad) {
			if (listener != null)
				Observers.remove(listener);
			Observers.add((listener = new Observers.Listener(passesKey) {
				@Override
				public void onChanged(final Observers.Key result) {
					TimelineView.this.invalidate();
				}
			}));
		}
	}

	/**
	 * Ticks for the current scale are drawn first; passes appear only in the default mode or
	 * without the extended timeline; the cursor and top grid line come last.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		final Style style = Style.get();
		final float tickHeight = style.density * 6f;
		final float textSize = style.textSize;

		paint.setTextSize(textSize);
		paint.setColor(style.gridColor);

		if (App.extendedTimeline) {
			switch (viewMode.ordinal()) {
				default:
					drawHours(canvas);
					drawPasses(canvas, tickHeight + textSize + 6);
					break;
				case 1: {
					// Draw each day
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(SimulationTime.instance.getMillis());
					date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), 0, 0, 0, 0);
					// Steps back a month until left of x=0, then ticks each day; the first of a
					// month is major and labeled with the date.
					while (timeToX(date.getTimeInMillis()) > 0)
						date.add(Calendar.MONTH, -1);
					int end = getWidth() + (int) paint.measureText(dateFormat.format(date.getTimeInMillis()));
					while (timeToX(date.getTimeInMillis()) < end) {
						float x = timeToX(date.getTimeInMillis());
						boolean majorTick = date.get(Calendar.DAY_OF_MONTH) == 1;
						drawTick(canvas, x, majorTick ? dateFormat.format(date.getTimeInMillis()) : null, majorTick);
						date.add(Calendar.DATE, 1);
					}
					break;
				}
				case 2: {
					// Draw each month
					Calendar date = Calendar.getInstance();
					date.setTimeInMillis(SimulationTime.instance.getMillis());
					date.set(date.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
					// Steps back by years to the left edge, then ticks each month: January is
					// major and labeled, July labeled but minor.
					while (timeToX(date.getTimeInMillis()) > 0)
						date.add(Calendar.YEAR, -1);
					int end = getWidth() + (int) paint.measureText(dateFormat.format(date.getTimeInMillis()));
					while (timeToX(date.getTimeInMillis()) < end) {
						float x = timeToX(date.getTimeInMillis());
						boolean majorTick = date.get(Calendar.MONTH) == Calendar.JANUARY;
						boolean quarter = date.get(Calendar.MONTH) == Calendar.JULY;
						drawTick(canvas, x, majorTick || quarter ? dateFormat.format(date.getTimeInMillis()) : null, majorTick);
						date.add(Calendar.MONTH, 1);
					}
					break;
				}
			}
		} else {
			drawHours(canvas);
			drawPasses(canvas, tickHeight + textSize + 6);
		}

		int width = getWidth(), height = getHeight();
		paint.setColor(style.cursorColor);
		paint.setStrokeWidth(2 * style.density);
		// The center line marks the simulation time that timeToX places there.
		canvas.drawLine(width / 2, 2, width / 2, height - 2, paint);

		paint.setColor(style.gridColor);
		// Set after setColor, which would otherwise replace the alpha.
		paint.setAlpha(128);
		canvas.drawLine(0, 0, width, 0, paint);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every action returns true, so this view keeps the whole gesture.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartX = event.getX();
				touchStartMillis = SimulationTime.instance.getMillis();
				// dragging stays set until ACTION_UP or ACTION_CANCEL.
				SimulationTime.dragging = true;
				tapPending = true;
				break;
			case MotionEvent.ACTION_UP:
				SimulationTime.dragging = false;
				if (!tapPending) {
					// After a drag, observers of SimulationTime are notified once dragging is
					// cleared.
					Observers.changed(SimulationTime.instance);
				} else {
					// A tap shifts time by the offset from center, e.g. 100 px right at 5000 ms
					// per pixel adds 500,000 ms.
					SimulationTime.instance.setMillis(SimulationTime.instance.getMillis() + (long) (getMillisPerPixel() * (event.getX() - getWidth() / 2)));
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Time is set absolutely from the start time minus the dragged distance in ms, so
				// dragging right moves to earlier times.
				long pixelDelta = touchStartMillis - (long)(getMillisPerPixel() * (event.getX() - touchStartX));
				SimulationTime.instance.setMillis(pixelDelta);
				// Once the limit is exceeded, tapPending stays false for the rest of the gesture.
				tapPending &= (Math.abs(event.getX() - touchStartX) < 16 * Style.get().density);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A parent took the gesture: the drag ends where it is.
				SimulationTime.dragging = false;
				Observers.changed(SimulationTime.instance);
				break;
		}
		return true;
	}
}
