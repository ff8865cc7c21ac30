/*
 * Accumulates walking distance from GPS fixes in two counters, total for the segment and since for
 * the caller's own interval, and reports when total crosses the next multiple of every. reset must
 * be called to start a segment. onFix then feeds fixes, while fresh and shouldWarnPoorGps read the
 * time of the last accepted fix.
 */
package io.github.valvavo.directionassistant;

/**
 * Accepts GPS fixes into a tracked distance, ignoring poor accuracy (>20 m) and sub-2 m jitter
 * steps; announces every {@code every} meters. {@code every == 0} tracks without announcing.
 */
public final class DistanceTracker {
    private static final long NEVER = Long.MIN_VALUE / 4;

    /**
     * A NaN lastLat means there is no anchor point yet, so the first accepted fix only sets the
     * anchor and adds no distance.
     */
    private double lastLat = Double.NaN, lastLon;
    private double total, since, next;
    private int every;
    private long lastAccepted;
    private boolean hasFix;
    private long lastWarn = NEVER;

    /** Starts a new segment: zeroes totals and sets the next announce threshold. */
    public void reset(int every, long now) {
        this.every = every;
        this.next = every;
        this.total = 0;
        this.since = 0;
        this.hasFix = false;
        this.lastLat = Double.NaN;
        // Counting from reset gives a 15 s grace period before the first poor-GPS warning of a
        // segment.
        this.lastAccepted = now;
        this.lastWarn = NEVER;
    }

    public double total() { return total; }

    public double since() { return since; }

    public void resetSince() { since = 0; }

    public boolean fresh(long now, long maxAgeMs) {
        return hasFix && now - lastAccepted <= maxAgeMs;
    }

    /**
     * Processes a fix: ignores it when accuracy is worse than 20 m, otherwise refreshes the fix
     * age and advances the distance when the hop exceeds 2 m. Returns the whole meters to
     * announce, or -1.
     */
    public int onFix(double lat, double lon, float accuracy, long now) {
        if (accuracy > 20) return -1;
        lastAccepted = now;
        hasFix = true;
        if (Double.isNaN(lastLat)) {
            lastLat = lat;
            lastLon = lon;
            return -1;
        }
        double segment = meters(lastLat, lastLon, lat, lon);
        // Short hops leave the anchor in place, so slow movement is still counted once the
        // distance from the anchor exceeds 2 m.
        if (segment > 2) {
            total += segment;
            since += segment;
            lastLat = lat;
            lastLon = lon;
        }
        if (every > 0 && total >= next) {
            while (next <= total) next += every;
            return (int) Math.round(total);
        }
        return -1;
    }

    /**
     * Poor-GPS warning: reports at most once per 30 s, only while an announcing segment is active
     * and no fix has been accepted for 15 s.
     */
    public boolean shouldWarnPoorGps(long now) {
        if (every <= 0) return false;
        // NEVER keeps now - lastWarn from overflowing, so the first warning after reset is allowed
        // once the 15 s fix gap is reached.
        if (now - lastAccepted <= 15000 || now - lastWarn <= 30000) return false;
        lastWarn = now;
        return true;
    }

    /** Haversine distance in meters between two WGS84 lat/lon points. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        final double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
