package app.cyralix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Implements Zoom and Pan operations on a View.
 */
public class ZoomView extends View {

    public final Matrix matrix = new Matrix(), inverseMatrix = new Matrix();
    /**
     * Cached copy of matrix. getZoom reads this cache, which is refreshed only in the constructor
     * and onTouchEvent.
     */
    public final float[] matrixValues;
    public boolean dirty = true;
    public float lastCentroidX, lastCentroidY, lastSpread;
    public int pointerCount;

    public ZoomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matrixValues = new float[9];
        matrix.getValues(matrixValues);
    }

    public float getZoom() {
        return matrixValues[0];
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.concat(matrix);
    }

    /**
     * @noinspection ClickableViewAccessibility
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        final int pCount = event.getPointerCount();
        float centroidX = 0.0f, centroidY = 0.0f;
        for (int i = 0; i < pCount; i++) {
            centroidX += event.getX(i);
            centroidY += event.getY(i);
        }
        // Every MotionEvent has at least one pointer, so pCount is never zero.
        centroidX /= pCount;
        centroidY /= pCount;

        // Resets the centroid when a finger lands or lifts, so the pan does not jump.
        if (this.pointerCount != pCount) {
            this.pointerCount = pCount;
            lastCentroidX = centroidX;
            lastCentroidY = centroidY;
        }

        // -1 marks "not a pinch". The pointer-down event stores the first real spread before any
        // two-pointer move.
        float currSpread = -1.0f;
        if (pCount == 2) {
            currSpread = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
        }

        // Maps the event into content coordinates for the pivot below and for super.onTouchEvent.
        // The centroids above stay in screen coordinates.
        event.transform(inverseMatrix);
        matrix.getValues(matrixValues);
        final float prevZoom = matrixValues[Matrix.MSCALE_X], prevTx = matrixValues[Matrix.MTRANS_X], prevTy = matrixValues[Matrix.MTRANS_Y];

        if ((event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN) || ((event.getAction() == MotionEvent.ACTION_DOWN) && (prevZoom > 1.25))) {
            // Keep the parent from intercepting a second pointer or a touch on a zoomed-in view
            this.getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (pCount == 1) {
                matrixValues[Matrix.MTRANS_X] = matrixValues[Matrix.MTRANS_X] + (centroidX - lastCentroidX);
                matrixValues[Matrix.MTRANS_Y] = matrixValues[Matrix.MTRANS_Y] + (centroidY - lastCentroidY);
                matrix.setValues(matrixValues);
            } else if (pCount == 2) {
                float midX = 0.5f * (event.getX(0) + event.getX(1)), midY = 0.5f * (event.getY(0) + event.getY(1)), factor = currSpread / lastSpread;
                //if zooming is out of valid bounds then adjust zoom factor so as it stay in bounds
                if (!(prevZoom * factor <= 8.0f)) factor = 8.0f / prevZoom;
                if (!(prevZoom * factor >= 1.0f)) factor = 1.0f / prevZoom;
                // Pre-operations act in content space and build a scale about the pinch midpoint.
                // postTranslate pans by the screen-space centroid delta.
                matrix.preTranslate(midX, midY);
                matrix.preScale(factor, factor);
                matrix.postTranslate(centroidX - lastCentroidX, centroidY - lastCentroidY);
                matrix.preTranslate(-midX, -midY);
                matrix.getValues(matrixValues);
            }

            final float zoom = matrixValues[Matrix.MSCALE_X];
            matrixValues[Matrix.MTRANS_X] = Math.min(matrixValues[Matrix.MTRANS_X], 0.0f); // Translation may not exceed 0
            matrixValues[Matrix.MTRANS_Y] = Math.min(matrixValues[Matrix.MTRANS_Y], 0.0f); // Translation may not exceed 0
            // Keeps the content covering the view. At zoom 2 with width 1000, tx stays in [-1000,
            // 0]. At zoom 1 it is forced to 0.
            matrixValues[Matrix.MTRANS_X] = Math.max(matrixValues[Matrix.MTRANS_X], this.getWidth() * (1.0f - zoom)); // Translation may not go below width * (1 - zoom)
            matrixValues[Matrix.MTRANS_Y] = Math.max(matrixValues[Matrix.MTRANS_Y], this.getHeight() * (1.0f - zoom)); // Translation may not go below height * (1 - zoom)
            matrix.setValues(matrixValues);

            // If the transformation has changed as a result of this event, consider the event as handled
            result = (zoom != prevZoom) || (matrixValues[Matrix.MTRANS_X] != prevTx) || (matrixValues[Matrix.MTRANS_Y] != prevTy);

            if (result) {
                // The inverse must match matrix before the next event is transformed.
                matrix.invert(inverseMatrix);
                dirty = true;
                this.invalidate(); // This instructs the View to redraw its contents
            }
        }

        lastCentroidX = centroidX;
        lastCentroidY = centroidY;
        lastSpread = currSpread;
        return super.onTouchEvent(event) || result;
    }
}
