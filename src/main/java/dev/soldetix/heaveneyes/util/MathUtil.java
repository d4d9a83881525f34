package dev.soldetix.heaveneyes.util;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Smallest angle between two yaws, in degrees from 0 to 180. Example: 350 and 10 give 20, and
     * -170 and 170 give 20.
     */
    public static float getAngleDistance(float a, float b) {
        float diff = Math.abs(a - b) % 360.0f;
        return diff > 180.0f ? 360.0f - diff : diff;
    }
}
