/*
 * Unit checks of the plain helpers behind guidance and updates: heading arithmetic and smoothing,
 * Prefs defaults and the limits applied to settings from the web page, stereo tone rendering,
 * drift states and speech pacing, the unsteady-compass rule, GPS distance tracking, and parsing of
 * update metadata. Times are passed in as plain millisecond numbers, so no clock, sensor or
 * network is involved. Prefs uses the Robolectric application for storage.
 */
package io.github.valvavo.directionassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void headingMathsWrapsAround() {
        // Differences go the short way round: 10 and 350 are 20 apart, not 340.
        assertEquals(20f, Heading.angleDiff(10, 350), 1e-4);
        // Exactly opposite headings give -180, so that end of the range is the one returned.
        assertEquals(-180f, Heading.angleDiff(0, 180), 1e-4);
        assertEquals(270f, Heading.normalize(-90), 1e-4);
        // A vector along x, east, gives 90, so bearings run clockwise from north, which lies along
        // y.
        assertEquals(90f, Heading.fromVector(1, 0), 1e-4);
    }

    /** A phone held flat, its top edge pointing at `degrees`. */
    private static float[] flat(double degrees) {
        double a = Math.toRadians(degrees);
        // A row-major matrix whose second column, the top edge, is (sin, cos, 0) in east-north-up,
        // with the third row pointing straight up.
        return new float[]{0, (float) Math.sin(a), 0, 0, (float) Math.cos(a), 0, 0, 0, 1};
    }

    @Test
    public void headingFilterSmoothsAcrossNorthAndReseedsAfterReset() {
        HeadingFilter f = new HeadingFilter(0.5f);
        f.add(flat(350));
        // Smoothing 350 and 10 has to land on 0, not on their naive average of 180.
        f.add(flat(10));
        assertEquals(0f, Heading.angleDiff(f.heading(Heading.AXIS_TOP), 0), 1e-3);
        f.add(flat(90));
        // With weight 0.5 the next sample moves the heading half way: from 0 toward 90 gives about
        // 45.
        assertEquals(45f, f.heading(Heading.AXIS_TOP), 5);
        assertEquals(Heading.AXIS_TOP, f.bestAxis());
        assertTrue(f.usable(Heading.AXIS_TOP));
        assertFalse(f.usable(Heading.AXIS_BACK));
        f.reset();
        f.add(flat(200));
        // After reset the first sample is taken as is, 200 exactly, and not blended with older
        // ones.
        assertEquals(200f, f.heading(Heading.AXIS_TOP), 1e-3);
        assertEquals(1, f.samples());
    }

    @Test
    public void prefsDefaultsAndWebSettingsWithinTheirRanges() {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        assertEquals(15, p.threshold());
        assertEquals(2f, p.thresholdMeters(), 0);
        assertEquals(Prefs.VOICE_DRIFT, p.voice());
        assertTrue(p.sound() && p.vibrate() && p.autoUpdate());
        assertEquals("system", p.lang());
        p.applyFromWeb("{not json");
        p.applyFromWeb("{\"unit\":\"meters\",\"thresholdDeg\":12.6,\"thresholdMet\":0.5,\"voice\":\"off\","
                + "\"sound\":false,\"vibrate\":\"x\",\"goodEvery\":1001,\"lang\":\"sk\"}");
        assertTrue(p.meters());
        assertEquals(13, p.threshold());
        assertEquals(0.5f, p.thresholdMeters(), 0);
        assertEquals(Prefs.VOICE_OFF, p.voice());
        assertFalse(p.sound());
        assertTrue(p.vibrate());
        assertEquals(0, p.goodEvery());
        assertEquals("sk", p.lang());
        // Unknown or out-of-range values keep the earlier ones: feet, 91°, 0.4 m and "system" are
        // all ignored, while 1000 is still accepted for goodEvery.
        p.applyFromWeb("{\"unit\":\"feet\",\"thresholdDeg\":91,\"thresholdMet\":0.4,\"goodEvery\":1000,\"lang\":\"system\"}");
        assertTrue(p.meters());
        assertEquals(13, p.threshold());
        assertEquals(0.5f, p.thresholdMeters(), 0);
        assertEquals(1000, p.goodEvery());
        assertEquals("sk", p.lang());
    }

    @Test
    public void beeperPansToOneSide() {
        short[] right = Beeper.render(1f, 440, 100, false);
        short[] left = Beeper.render(-1f, 440, 100, true);
        int rightOnLeft = 0, leftOnRight = 0, loud = 0;
        // Samples are interleaved left then right, so even indices are the left channel.
        for (int i = 0; i < right.length; i += 2) {
            rightOnLeft += Math.abs(right[i]);
            leftOnRight += Math.abs(left[i + 1]);
            loud = Math.max(loud, Math.abs(right[i + 1]));
        }
        assertEquals(0, rightOnLeft + leftOnRight);
        assertTrue(loud > 10_000);
        // 100 ms of tone plus 20 ms at 44100 Hz is 5292 frames, doubled for two channels: 10584
        // shorts.
        assertEquals((int) ((0.1 + 0.02) * 44100) * 2, right.length);
    }

    @Test
    public void driftEngineThresholdsAndVoicePace() {
        DriftEngine e = new DriftEngine();
        // A 15° offset equals the default threshold and still reads OK; 20° drifts.
        assertEquals(DriftEngine.State.OK, e.update(15, 0).state);
        DriftEngine.Output right = e.update(20, 100);
        assertEquals(DriftEngine.State.RIGHT, right.state);
        assertFalse(right.hard);
        assertEquals(DriftEngine.Speech.DRIFT, right.speech);
        // The swing hard left comes 900 ms after the last speech and says nothing, so speech is
        // paced by time.
        DriftEngine.Output hard = e.update(-40, 1000);
        assertTrue(hard.hard);
        assertNull(hard.speech);
        assertEquals(DriftEngine.Speech.BACK_ON_TRACK, e.update(0, 1200).speech);
        // Going from right to hard left is not counted as a second drift event.
        assertEquals(1, e.getDriftEvents());
    }

    @Test
    public void compassCheckNeedsThreeJumpsInFourSecondsOncePerMinute() {
        CompassCheck c = new CompassCheck();
        assertFalse(c.add(0, 0));
        assertFalse(c.add(90, 500));
        assertFalse(c.add(0, 1000));
        // The jumps at 500, 1000 and 1500 ms are three within four seconds, so the fourth sample
        // reports; the next jump is not reported again.
        assertTrue(c.add(90, 1500));
        assertFalse(c.add(0, 2000));
        c.reset();
        // After reset, jumps 5 s apart never fit three into four seconds.
        assertFalse(c.add(0, 10_000) || c.add(90, 15_000) || c.add(0, 20_000) || c.add(90, 25_000));
        // The same jumps on a wall clock's milliseconds, 2026-01-01.
        long w = 1_767_225_600_000L;
        CompassCheck wall = new CompassCheck();
        // Large absolute times give the same result, so the window works on time differences only.
        assertFalse(wall.add(0, w) || wall.add(90, w + 500) || wall.add(0, w + 1000));
        assertTrue(wall.add(90, w + 1500));
    }

    @Test
    public void distanceTrackerSkipsPoorFixesAndAnnounces() {
        DistanceTracker d = new DistanceTracker();
        d.reset(10, 0);
        assertEquals(-1, d.onFix(48, 17, 5, 1000));
        assertEquals(-1, d.onFix(48.001, 17, 50, 2000));
        assertEquals(111, d.onFix(48.001, 17, 5, 3000));
        assertTrue(d.fresh(3000, 10_000));
        assertFalse(d.shouldWarnPoorGps(18_000));
        // The poor-GPS warning boundary falls between 18,000 and 18,001 ms.
        assertTrue(d.shouldWarnPoorGps(18_001));
    }

    @Test
    public void updaterParsesVersionJsonAndRefusesForeignApks() throws JSONException {
        String sha = Updater.sha256(new byte[]{1});
        Updater.Info info = Updater.parse("{\"versionCode\":5,\"versionName\":\"1.4\",\"apk\":\"a.apk\",\"sha256\":\""
                + sha.toUpperCase() + "\"}");
        assertEquals(Updater.BASE + "a.apk", info.apkUrl);
        assertEquals(sha, info.sha256);
        assertTrue(Updater.isNewer(info));
        assertThrows("{\"versionCode\":5,\"versionName\":\"x\",\"apk\":\"https://evil.example/a.apk\",\"sha256\":\"" + sha + "\"}");
        assertThrows("{\"versionCode\":5,\"versionName\":\"x\",\"apk\":\"a.apk\",\"sha256\":\"abc\"}");
    }

    private static void assertThrows(String json) {
        try {
            Updater.parse(json);
        } catch (JSONException expected) {
            return;
        }
        throw new AssertionError("accepted " + json);
    }
}
