package com.fenraren.cleanfastco.helper;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through a pivot, from one angle to another, moving it
 * away by depth on the way (or back towards the viewer when reverse is set).
 */
public class OrbitAnimation extends Animation {
    private final float fromDegrees, toDegrees, pivotX, pivotY, depth;
    private final boolean reverse;
    private Camera camera;

    public OrbitAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A camera per animation, made when the framework sizes it and before any frame is drawn.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between the angles: 0 to 90 degrees at 0.5 gives 45.
        float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        Matrix matrix = t.getMatrix();
        // Saved and restored, so one frame's translate and rotate don't build up into the next.
        camera.save();
        // Depth goes from 0 to depth, or from depth back to 0 when reversed.
        camera.translate(0.0f, 0.0f, depth * (reverse ? 1.0f - interpolatedTime : interpolatedTime));
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // These move the pivot to the origin for the rotation and back afterwards. Without them
        // the view turns about its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
