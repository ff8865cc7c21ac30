/*
 * Smooths compass input by low-pass filtering the east, north and up components of both forward
 * axes at once, so callers can switch axis without restarting. add folds each rotation matrix in,
 * and heading, usable and bestAxis read the smoothed vectors. samples tells whether any data has
 * arrived yet. Before any add, heading returns 0 from the zero vector.
 */
package io.github.valvavo.directionassistant;

/**
 * Exponential low-pass over the rotation matrix axis components (not angles, so the 0/360 wrap
 * cannot snap). Heading is computed per axis (see {@link Heading#bestAxis}).
 */
public final class HeadingFilter {
    /** An axis with |up| at or above this is too close to vertical to give a heading. */
    public static final float MAX_TILT = 0.9f;

    /**
     * Blend weight per sample: with 0.2, each new reading moves the state 20% of the way toward
     * it.
     */
    private final float alpha;
    private final float[] east = new float[2];
    private final float[] north = new float[2];
    private final float[] up = new float[2];
    private int samples;

    public HeadingFilter(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Old component values stay in place, but the next add reseeds them because samples is zero.
     */
    public void reset() { samples = 0; }

    /** Blends one sensed rotation matrix into the smoothed state. */
    public void add(float[] r) {
        for (int axis = 0; axis < 2; axis++) {
            float e = Heading.east(r, axis);
            float n = Heading.north(r, axis);
            float u = Heading.up(r, axis);
            // Seeding with the first reading avoids a slow glide up from zero.
            if (samples == 0) {
                east[axis] = e;
                north[axis] = n;
                up[axis] = u;
            } else {
                east[axis] += alpha * (e - east[axis]);
                north[axis] += alpha * (n - north[axis]);
                up[axis] += alpha * (u - up[axis]);
            }
        }
        samples++;
    }

    public int samples() { return samples; }

    public float heading(int axis) { return Heading.fromVector(east[axis], north[axis]); }

    /** True when the axis vector is still close enough to horizontal to give a heading. */
    public boolean usable(int axis) { return Math.abs(up[axis]) < MAX_TILT; }

    /** The more nearly horizontal axis of the smoothed state (ties pick the top axis). */
    public int bestAxis() {
        return Math.abs(up[Heading.AXIS_TOP]) <= Math.abs(up[Heading.AXIS_BACK])
                ? Heading.AXIS_TOP : Heading.AXIS_BACK;
    }
}
