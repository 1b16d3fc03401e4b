/*
 * Lets the user pinch-zoom the shown image around the point between the fingers. Every touch goes
 * to a ScaleGestureDetector. On the first pinch, the view's current draw matrix is copied into
 * mMatrix and the scale type becomes MATRIX. Each later scale step multiplies mMatrix and applies
 * it to the view.
 */
package jp.gr.java.conf.tender.multitiffmaker.FullScreenUI;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view that the user zooms with two fingers, around the fingers' focus.
 */
public class ZoomageView extends AppCompatImageView {
    /**
     * Holds the zoom built up over all pinches; while the scale type stays MATRIX, it is not
     * copied again from the view.
     */
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;

    public ZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // The first pinch starts from the fitted image as it is drawn now.
                if (getScaleType() != ScaleType.MATRIX) {
                    mMatrix.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each factor is relative to the previous event, so two steps of 1.1 give 1.21
                // overall, and the focus point stays fixed on screen.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Returning true for every event keeps the whole gesture, after ACTION_DOWN, coming to
        // this view.
        return true;
    }
}
