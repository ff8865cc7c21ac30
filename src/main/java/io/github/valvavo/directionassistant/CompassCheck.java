/*
 * Detects an unsteady compass from a short window of heading samples. add keeps only the last 4 s,
 * counts consecutive pairs differing by more than 45 degrees through Heading.angleDiff, and only
 * then asks warnAllowed. For example, 0, 90, 0, 90 within 4 s gives three jumps and a warning.
 * reset clears the window but not the throttle.
 */
package io.github.valvavo.directionassistant;

import java.util.ArrayDeque;

/**
 * Jumpy-compass watchdog: flags three or more heading jumps over 45 degrees among at least four
 * samples within 4 s, so a single big jump is never flagged. Warnings are throttled to once a
 * minute.
 */
public final class CompassCheck {
    private final ArrayDeque<double[]> history = new ArrayDeque<>(); // {motionAngleDeg, timeMs}
    /**
     * A quarter of the minimum keeps t - lastWarn from overflowing and lets the first warning
     * pass.
     */
    private long lastWarn = Long.MIN_VALUE / 4;

    public void reset() {
        history.clear();
    }

    /** Records one heading sample; returns true when a warning should be shown. */
    public boolean add(float motionAngle, long t) {
        history.addLast(new double[]{motionAngle, t});
        while (!history.isEmpty() && t - history.peekFirst()[1] > 4000) history.removeFirst();
        if (history.size() < 4) return false;
        int big = 0;
        double[] prev = null;
        for (double[] h : history) {
            if (prev != null && Math.abs(Heading.angleDiff((float) h[0], (float) prev[0])) > 45) big++;
            prev = h;
        }
        return big >= 3 && warnAllowed(t);
    }

    /** Once-a-minute throttle; consumes the allowance when it returns true. */
    public boolean warnAllowed(long t) {
        if (t - lastWarn > 60_000) {
            lastWarn = t;
            return true;
        }
        return false;
    }
}
