package com.fenraren.cleanfastco.Object.CircleProcess;

/**
 * Angles of the home screen's meter: the hand turns from -126.5 degrees at 0% to 126.5 at 100%,
 * the span ArcProcess draws.
 */
public class DimensionUtils {
    public static final float START_DEGREE = -126.5f;
    public static final float SWEEP_DEGREE = 253f;

    /**
     * 0% gives -126.5, 50% gives 0 (straight up) and 100% gives 126.5. There is no clamp, so 120%
     * goes past the end.
     */
    public static float toDegreePercent(int percent) {
        return START_DEGREE + SWEEP_DEGREE * percent / 100f;
    }
}
