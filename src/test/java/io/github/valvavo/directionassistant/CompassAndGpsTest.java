/*
 * Checks two guidance behaviours of DirectionService through its static listener, which appends
 * every message to a list. start() builds the service with ACTION_START and then makes the speech
 * engine ready. turnTo feeds headings and walk feeds GPS locations, and each lets the main looper
 * run. One test covers a phone without a rotation-vector sensor and then an unsteady compass. The
 * other sets metres mode in Prefs and walks north to get GPS readiness, progress and
 * sideways-drift messages.
 */
package io.github.valvavo.directionassistant;

import static io.github.valvavo.directionassistant.WebGuidanceTest.speechEngineReady;
import static io.github.valvavo.directionassistant.WebGuidanceTest.turnTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;

/** Guidance's compass check and its metres mode, as a screen listening to the service sees them. */
@RunWith(RobolectricTestRunner.class)
public class CompassAndGpsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> messages = new ArrayList<>();

    @Before
    public void listen() {
        WebGuidanceTest.noServiceYet();
        // Set before each test's service starts: the listener is static, and the first messages
        // already arrive during start().
        DirectionService.setListener(new DirectionService.Listener() {
            @Override public void onStatus(DirectionService.Status s) {}
            @Override public void onMessage(String text, boolean voiceOff) { messages.add(text); }
        });
    }

    private ServiceController<DirectionService> start() {
        ServiceController<DirectionService> service = Robolectric.buildService(DirectionService.class,
                new Intent(DirectionService.ACTION_START)).create().startCommand(0, 1);
        speechEngineReady();
        return service;
    }

    @Test
    public void anUnsteadyCompassIsReportedAndAMissingOneStopsGuidance() {
        ServiceController<DirectionService> none = start();
        assertEquals(List.of("This phone has no compass.", "Stopped."), messages);
        // The self-stop is checked only after twelve seconds of looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(shadowOf(none.get()).isStoppedBySelf());
        // Registering the sensor on the same SensorManager lets the second start find a compass.
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        start();
        turnTo(0, 8);
        // Cleared after the heading has settled at 0, so only the swinging messages are counted.
        messages.clear();
        // Alternating 90 and 0 after settling at 0 makes four 90° jumps, more than the three jumps
        // CompassCheck needs in RulesTest.
        for (int i = 0; i < 4; i++) turnTo(i % 2 == 0 ? 90 : 0, 1);
        String warning = app.getString(R.string.compass_warning);
        assertEquals(1, messages.stream().filter(warning::equals).count());
        // A second burst right after still leaves a single warning, since CompassCheck reports at
        // most once per minute.
        for (int i = 0; i < 4; i++) turnTo(i % 2 == 0 ? 90 : 0, 1);
        assertEquals(1, messages.stream().filter(warning::equals).count());
    }

    private static void walk(double northMetres) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // 111195 metres per degree of latitude, so walk(20) moves about 0.00018° north with the
        // longitude unchanged.
        fix.setLatitude(48 + northMetres / 111195);
        fix.setLongitude(17);
        fix.setAccuracy(4);
        // Carries the device's current elapsed time, as a live location would.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void metresModeMeasuresTheSidewaysOffsetFromGpsAndReportsProgress() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Prefs prefs = new Prefs(app);
        prefs.setUnit(Prefs.UNIT_METERS);
        // With goodEvery at 10, the 20 metres walked produce the progress message.
        prefs.setGoodEvery(10);
        start();
        turnTo(0, 8);
        walk(0);
        walk(20);
        assertTrue(messages.toString(), messages.contains("GPS ready, guiding by metres."));
        assertTrue(messages.toString(), messages.contains("Doing good, 20 metres walked."));
        turnTo(20, 12);
        // 3 metres is above the 2-metre default threshold checked in RulesTest, so the 20° heading
        // counts as drift.
        assertTrue(messages.toString(), messages.contains("Drifting right, 3 metres."));
    }
}
