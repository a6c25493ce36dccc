/*
 * Positions text labels beside points on a round chart and draws them. Each label measures its
 * text with the given Paint and places itself right of its point, or left when it would run past
 * the chart edge. It keeps that spot as an anchor. resolveOverlaps then nudges the mutable bounds
 * apart over four passes while pulling each label back toward its anchor. drawLabels draws every
 * label at its final bounds, clipped to the chart circle.
 */
package app.cyralix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.core.FloatRect;

import java.util.List;

public class ChartLabel {
    /**
     * Resting left edge chosen in the constructor, after any flip to the left side, not the x of
     * the point itself.
     */
    public final float anchorX;
    public final float anchorY;
    public final int color;
    public final float textSize;
    /**
     * Per-pass displacement, rebuilt from scratch for each label on every pass of resolveOverlaps.
     */
    public float dx, dy;
    /**
     * Replaced with a new rectangle after each move, so the label's current position lives only
     * here.
     */
    public FloatRect bounds;

    public final String text;

    public ChartLabel(float x, float y, float d, float maxDist, String s, float textSize, int color, Paint paint) {
        this.text = s;
        this.textSize = textSize;
        this.color = color;

        float effX = x + d;
        float effY = y;

        // fac is the cosine of the angle of the offset point from the chart centre, so maxX is how
        // far right the label may reach at this angle.
        float radius = (float) Math.hypot(effX, effY);
        float fac = effX / radius;
        float maxX = Math.abs(fac * maxDist);

        paint.setTextSize(textSize);

        float width = paint.measureText(s);
        float left = effX;

        // Flips only for points right of centre. Example: x=100, y=0, d=5, maxDist=150 gives
        // maxX=150; width 60 keeps left=105 since 30+105<150, but width 100 gives 50+105≥150, so
        // left=100-5-100=-5.
        if (!(x <= 0) && !(width / 2 + effX < maxX)) left = x - d - width;

        anchorX = left;
        anchorY = y;

        // The box is centred vertically on y and is textSize tall.
        bounds = new FloatRect(left, y - textSize / 2f, width, textSize);
    }

    public static void drawLabels(List<ChartLabel> labels, Canvas canvas, Paint paint, int chartSize) {
        Path rect = new Path();
        rect.addCircle(0, 0, chartSize / 2, Path.Direction.CCW);
        // Text that moves outside the circle of radius chartSize/2 around the canvas origin is cut
        // off.
        canvas.clipPath(rect);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0f);


        // The black shadow applies to every label and is cleared after the loop, so the shared
        // paint comes back without it.
        paint.setShadowLayer(1, 0, 0, Color.BLACK);
        for (int i = 0; i < labels.size(); i++) {
            ChartLabel l = labels.get(i);
            paint.setColor(l.color);
            paint.setTextSize(l.textSize);
            // ascent is negative, so the baseline sits that far below bounds.top and the glyph
            // tops line up with the box.
            canvas.drawText(l.text, l.bounds.left, l.bounds.top - paint.ascent(), paint);
        }
        paint.clearShadowLayer();
    }

    public static void resolveOverlaps(List<ChartLabel> labels) {
        for (int i = 0; i < 4; i++) {
            for (ChartLabel a : labels) {
                // A spring term: 20% of the label's offset from its anchor, pointing back toward
                // it, before any push is added.
                a.dx = (a.bounds.left - a.anchorX) * -0.2f;
                // The home top is anchorY - textSize/2, matching the top the constructor gave the
                // bounds.
                a.dy = (a.bounds.top - (a.anchorY - a.textSize / 2f)) * -0.2f;

                for (ChartLabel b : labels) {
                    if (b != a
                            && b.bounds.left < a.bounds.right() && b.bounds.right() > a.bounds.left
                            && b.bounds.top < a.bounds.bottom() && b.bounds.bottom() > a.bounds.top) {
                        // Strict comparisons above mean boxes that only touch edges are not
                        // treated as overlapping.
                        float min = Float.MAX_VALUE;

                        // Each diff is how far a would have to move in one direction to clear b.
                        float rightDiff = a.bounds.right() - b.bounds.left;
                        float bottomDiff = a.bounds.bottom() - b.bounds.top;
                        float leftDiff = b.bounds.right() - a.bounds.left;
                        float topDiff = b.bounds.bottom() - a.bounds.top;

                        if (rightDiff > 0) min = Math.min(rightDiff, min);
                        if (leftDiff > 0) min = Math.min(leftDiff, min);
                        if (bottomDiff > 0) min = Math.min(bottomDiff, min);
                        if (topDiff > 0) min = Math.min(topDiff, min);

                        // a moves by the smallest positive diff, with ties taken in the order
                        // right, bottom, left, top. Example: a spans 0..50 and b spans 40..100 on
                        // the same rows, so rightDiff=10 and leftDiff=100; with 12 px text the
                        // vertical diffs are 12, so a.dx drops by 10.
                        if (Float.compare(min, rightDiff) == 0) a.dx -= min;
                        else if (Float.compare(min, bottomDiff) == 0) a.dy -= min;
                        else if (Float.compare(min, leftDiff) == 0) a.dx += min;
                        else if (Float.compare(min, topDiff) == 0) a.dy += min;
                    }
                }

                // Bounds move at once, so labels handled later in the same pass already see a's
                // new position.
                a.bounds = new FloatRect(a.bounds.left + a.dx, a.bounds.top + a.dy, a.bounds.width, a.bounds.height);
            }
        }
    }
}
