package io.github.valvavo.directionassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** Guidance and the route feed driven from the web screen's bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class WebGuidanceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WebActivity> screen;
    private WebActivity web;
    private WebActivity.Bridge page;

    @Before
    public void openTrustedPage() {
        noServiceYet();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        screen = Robolectric.buildActivity(WebActivity.class).setup();
        bindPage();
    }

    private void bindPage() {
        web = screen.get();
        page = openHome(web);
    }

    /** The app's own page starts in the screen's WebView; returns the bridge that page calls. */
    static WebActivity.Bridge openHome(WebActivity web) {
        shadowOf(web.webView()).getWebViewClient().onPageStarted(web.webView(), WebActivity.HOME, null);
        return (WebActivity.Bridge) shadowOf(web.webView()).getJavascriptInterface(WebActivity.BRIDGE_NAME);
    }

    /** Another test's service state lives on in static fields of the shared sandbox; clear it. */
    static void noServiceYet() {
        for (String field : new String[]{"status", "listener", "feedListener"}) {
            ReflectionHelpers.setStaticField(DirectionService.class, field, null);
        }
        ReflectionHelpers.setStaticField(DirectionService.class, "feedingNow", false);
    }

    /** The service as the system would create it for the next intent the activity sent. */
    private ServiceController<DirectionService> deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(DirectionService.class, sent).create().startCommand(0, 1);
    }

    /** Hands the service the next intent a screen sent it, as the system does. */
    static void command(ServiceController<DirectionService> service) {
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
    }

    static void turnTo(float degrees, int events) {
        // A rotation vector about the vertical axis: the device top points at `degrees` from north.
        double half = Math.toRadians(-degrees) / 2;
        for (int i = 0; i < events; i++) {
            SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    new float[]{0, 0, (float) Math.sin(half), (float) Math.cos(half)}).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The text-to-speech engine finishes starting, as it does some time after it is created. */
    static void speechEngineReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
    }

    static String spoken() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web.webView()).getLastEvaluatedJavascript();
    }

    @Test
    public void guidanceStartsLocksAndStopsFromThePage() {
        assertTrue(page.startStraight("{\"voice\":\"drift\",\"thresholdDeg\":15}"));
        ServiceController<DirectionService> service = deliver();
        assertTrue(lastJs().contains("\"running\":true"));
        speechEngineReady();
        turnTo(0, 8);
        assertTrue(page.straightState().contains("\"state\":\"OK\""));
        assertEquals("Direction set.", spoken());
        turnTo(40, 12);
        assertTrue(page.straightState().contains("RIGHT"));
        page.setDirection();
        command(service);
        assertEquals("Direction set.", spoken());
        page.stopStraight();
        command(service);
        assertTrue(page.straightState().contains("\"running\":false"));
        assertTrue(lastJs().contains("Stopped. You drifted 1 time."));
    }

    @Test
    public void routeFeedStreamsToThePageAndStops() {
        assertTrue(page.startRouteFeed("Lake loop"));
        ServiceController<DirectionService> service = deliver();
        assertTrue(DirectionService.feeding());
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("turning the screen keeps the feed", shadowOf(app).getNextStartedService());
        bindPage();
        turnTo(90, 4);
        assertEquals("window.__androidHeading && window.__androidHeading({\"h\":90})", lastJs());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1);
        fix.setLongitude(17.1);
        fix.setAccuracy(5);
        fix.setTime(1000);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        assertTrue(lastJs().startsWith("window.__androidFix && window.__androidFix({\"lat\":48.1,\"lon\":17.1"));
        page.routeStatus("2.5 km to go");
        command(service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("2.5 km to go", shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(1).extras.getString("android.title"));
        page.stopRouteFeed();
        command(service);
        assertFalse(DirectionService.feeding());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void anUntrustedPageCannotStartAnything() {
        shadowOf(web.webView()).getWebViewClient().onPageStarted(web.webView(), "https://evil.example/", null);
        assertFalse(page.startStraight("{}"));
        assertFalse(page.startRouteFeed("x"));
        page.setDirection();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
