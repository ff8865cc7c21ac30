/*
 * Extracts compass headings from a row-major rotation matrix whose rows give east, north and up
 * components. The forward axis is either the device's top edge or its back. headingOf combines
 * east and north through fromVector, and angleDiff and normalize keep angles in fixed ranges for
 * callers that compare headings.
 */
package io.github.valvavo.directionassistant;

/**
 * Pure geometry for reading a heading off the row-major 3x3 sensor rotation matrix. Pure stdlib,
 * no Android dependencies.
 */
public final class Heading {
    /** Forward direction along the device's top edge (+y). */
    public static final int AXIS_TOP = 0;
    /** Forward direction out of the device's back (-z). */
    public static final int AXIS_BACK = 1;

    private Heading() {}

    /** East component of the forward axis: top -> y, back -> -z (entries 1 and 2). */
    public static float east(float[] r, int axis) {
        return axis == AXIS_TOP ? r[1] : -r[2];
    }

    public static float north(float[] r, int axis) {
        return axis == AXIS_TOP ? r[4] : -r[5];
    }

    /** Vertical component of the forward axis (entries 7 and 8). */
    public static float up(float[] r, int axis) {
        return axis == AXIS_TOP ? r[7] : -r[8];
    }

    public static float headingOf(float[] r, int axis) {
        return fromVector(east(r, axis), north(r, axis));
    }

    /** Heading in degrees, 0..360. */
    public static float fromVector(float east, float north) {
        // atan2(east, north) measures clockwise from north: east 1, north 0 gives 90, and east 0,
        // north -1 gives 180.
        return normalize((float) Math.toDegrees(Math.atan2(east, north)));
    }

    /** The axis more nearly horizontal (smaller |up|). Ties pick the top axis. */
    public static int bestAxis(float[] r) {
        return Math.abs(up(r, AXIS_TOP)) <= Math.abs(up(r, AXIS_BACK)) ? AXIS_TOP : AXIS_BACK;
    }

    /** Signed shortest angular difference a - b in degrees, in [-180, 180). */
    public static float angleDiff(float current, float target) {
        // Adding 540 moves the value into positive range before the modulo. Current 10, target 350
        // gives 200 % 360, then 20. Swapped, it gives -20, and opposite headings give -180.
        float d = (current - target + 540f) % 360f;
        if (d < 0) d += 360f;
        return d - 180f;
    }

    /** 0..360, handling negatives. */
    public static float normalize(float deg) {
        // Java % keeps the sign of the dividend, so -90 stays -90 and needs the added 360 to
        // become 270.
        float d = deg % 360f;
        if (d < 0) d += 360f;
        return d;
    }
}
