/*
 * Classifies each heading error against threshold and decides the feedback for that moment. update
 * derives state and hardness, then picks at most one speech cue from a shared voice timer, and
 * adds beeps and a vibration pattern limited by their own timers. Callers pass the time in ms on
 * every update and act on the returned Output. The engine keeps the previous state to detect
 * transitions and counts entries into drift.
 */
package io.github.valvavo.directionassistant;

import java.util.ArrayList;
import java.util.List;

/**
 * Direction-drift engine: turns a signed heading error into state, speech, progressive beeps and
 * vibration. Pure stdlib.
 */
public final class DriftEngine {
    public enum State { OK, RIGHT, LEFT }

    public enum Speech { BACK_ON_TRACK, DRIFT, STRAIGHT }

    static final long[] VIBE_RIGHT = {120};
    static final long[] VIBE_RIGHT_HARD = {220};
    /**
     * Haptics prepends a zero, so these values alternate on and off: two 50 ms pulses here, and
     * three 40 ms pulses for the hard pattern.
     */
    static final long[] VIBE_LEFT = {50, 50, 50, 50};
    static final long[] VIBE_LEFT_HARD = {40, 30, 40, 30, 40, 30};

    private static final long NEVER = Long.MIN_VALUE / 4;

    public static final class Beep {
        public final float pan, freq;
        public final int durMs;
        public final boolean triangle;

        Beep(float pan, float freq, int durMs, boolean triangle) {
            this.pan = pan;
            this.freq = freq;
            this.durMs = durMs;
            this.triangle = triangle;
        }
    }

    public static final class Output {
        /** Null when nothing is to be spoken on this update. */
        public Speech speech;
        public int degrees;
        public State state;
        public final List<Beep> beeps = new ArrayList<>();
        public long[] vibration;
        public boolean changed;
        public boolean hard;
    }

    private float threshold = 15f;
    private boolean speakStraight;
    private State last;
    private boolean lastHard;
    private long lastBeep, lastOkBeep, lastVoice;
    private boolean nearEdgeWarned;
    private int driftEvents;

    public DriftEngine() {
        reset();
    }

    /** Clears all tracking for a new session. */
    public void reset() {
        resetState();
        driftEvents = 0;
    }

    /** Clears voice/beep timers but preserves {@link #getDriftEvents()}. */
    public void resetState() {
        last = null;
        lastHard = false;
        lastBeep = lastOkBeep = lastVoice = NEVER;
        nearEdgeWarned = false;
    }

    public void setThreshold(float degrees) { this.threshold = degrees; }

    public void setSpeakStraight(boolean on) { this.speakStraight = on; }

    public int getDriftEvents() { return driftEvents; }

    public Output update(float signedErr, long now) {
        Output out = new Output();
        float abs = Math.abs(signedErr);
        float t = threshold;
        boolean wasOk = last == null || last == State.OK;
        // With threshold 15, an error of 20 gives RIGHT, and -40 gives LEFT and hard because it is
        // beyond 30. An error of exactly 15 is still OK.
        out.state = abs <= t ? State.OK : (signedErr > 0 ? State.RIGHT : State.LEFT);
        out.hard = out.state != State.OK && abs > 2 * t;
        out.degrees = Math.round(abs);
        out.changed = out.state != last || out.hard != lastHard;
        // Only OK-to-drift transitions count, so switching directly from RIGHT to LEFT is not a
        // new event. After resetState, last is null and counts as OK.
        if (out.state != State.OK && wasOk) driftEvents++;
        last = out.state;
        lastHard = out.hard;

        // Returning to OK speaks at once. Drift repeats at most every 3 s, and the straight cue
        // needs 8 s of silence. All three share lastVoice, so any cue delays the others.
        if (out.state == State.OK && !wasOk) {
            lastVoice = now;
            out.speech = Speech.BACK_ON_TRACK;
        } else if (out.state != State.OK && now - lastVoice > 3000) {
            lastVoice = now;
            out.speech = Speech.DRIFT;
        } else if (out.state == State.OK && speakStraight && now - lastVoice > 8000) {
            lastVoice = now;
            out.speech = Speech.STRAIGHT;
        }

        if (out.state == State.OK) {
            // Hysteresis: warn once at 70% of threshold (10.5 degrees at 15) and re-arm only below
            // 50% (7.5), so hovering near the edge does not repeat the warning.
            if (abs >= 0.7f * t && !nearEdgeWarned) {
                nearEdgeWarned = true;
                float pan = signedErr >= 0 ? 0.5f : -0.5f;
                out.beeps.add(new Beep(pan, 380, 70, false));
            } else if (abs < 0.5f * t) {
                nearEdgeWarned = false;
            }
            if (now - lastOkBeep > 2500) {
                lastOkBeep = now;
                out.beeps.add(new Beep(0f, 220, 60, false));
            }
        } else {
            nearEdgeWarned = false;
            // Urgency reaches 1 at 2.5 times threshold. With threshold 15, an error of 15 gives
            // 0.4, a 508 ms beep interval and 628 Hz on the right. An error of 37.5 or more gives
            // 220 ms and 820 Hz.
            float urgency = Math.min(abs / (2.5f * t), 1f);
            if (now - lastBeep > 700 - 480 * urgency) {
                lastBeep = now;
                boolean right = signedErr > 0;
                out.beeps.add(new Beep(right ? 1f : -1f,
                        (right ? 500 : 280) + 320 * urgency,
                        Math.round(140 + 50 * urgency),
                        !right));
                // Vibration is set only when a beep fires, so it follows the beep pace.
                out.vibration = right
                        ? (out.hard ? VIBE_RIGHT_HARD : VIBE_RIGHT)
                        : (out.hard ? VIBE_LEFT_HARD : VIBE_LEFT);
            }
        }
        return out;
    }
}
