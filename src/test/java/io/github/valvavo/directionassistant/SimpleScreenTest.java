/*
 * Drives MainActivity as a user would and checks what reaches the service, the speaker, the
 * vibrator and the screen. Each test starts with a rotation-vector sensor present and a freshly
 * built, resumed screen. Service start intents are taken from the shadow application and turned
 * into a running DirectionService by deliver(). Settings are changed through the settings list
 * dialog, whose rows are picked by index, so the tests depend on the list's order. Tones are
 * counted through the CountingAudioTrack shadow.
 */
package io.github.valvavo.directionassistant;

import static io.github.valvavo.directionassistant.WebGuidanceTest.command;
import static io.github.valvavo.directionassistant.WebGuidanceTest.speechEngineReady;
import static io.github.valvavo.directionassistant.WebGuidanceTest.spoken;
import static io.github.valvavo.directionassistant.WebGuidanceTest.turnTo;
import static io.github.valvavo.directionassistant.WebScreenTest.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Guidance, settings and language from the simple screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingAudioTrack.class)
public class SimpleScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> screen;

    @Before
    public void openScreen() {
        WebGuidanceTest.noServiceYet();
        shadowOf(app.getSystemService(SensorManager.class))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        // A fresh screen for each test, built after the sensor exists.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private TextView view(int id) {
        return screen.get().findViewById(id);
    }

    private ServiceController<DirectionService> deliver() {
        // Idles first so any start the screen posted has been sent; Robolectric only records
        // started services, so the service is built from that intent by hand.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(DirectionService.ACTION_START, sent.getAction());
        return Robolectric.buildService(DirectionService.class, sent).create().startCommand(0, 1);
    }

    @Test
    public void startAsksForPermissionThenGuidesWithColourVoiceVibrationAndTones() throws Exception {
        view(R.id.button_start).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(asked.requestedPermissions));
        // -1 is PERMISSION_DENIED; guidance still starts without notifications, as the service
        // intent that follows shows.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        ServiceController<DirectionService> service = deliver();
        speechEngineReady();
        // Tones are counted from here on.
        int tones = CountingAudioTrack.played.get();
        turnTo(0, 8);
        assertEquals("Straight", view(R.id.status_main).getText().toString());
        assertEquals(app.getColor(R.color.status_ok), view(R.id.status_main).getCurrentTextColor());
        assertEquals("Stop", view(R.id.button_start).getText().toString());
        assertTrue(view(R.id.button_set_direction).isEnabled());
        // Tones start on Beeper's worker thread, so this waits up to ten seconds instead of
        // checking once.
        assertTrue(CountingAudioTrack.playedMoreThan(tones));
        turnTo(40, 12);
        assertEquals("Far right", view(R.id.status_main).getText().toString());
        assertEquals(app.getColor(R.color.status_drift), view(R.id.status_main).getCurrentTextColor());
        // Either wording and any whole number of degrees pass.
        assertTrue(view(R.id.last_message).getText().toString().matches("(Drifting|Far) right, \\d+ degrees\\."));
        assertEquals(view(R.id.last_message).getText().toString(), spoken());
        // One 220 ms buzz with no delay before it.
        assertArrayEquals(new long[]{0, 220}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());
        view(R.id.button_start).performClick();
        command(service);
        // The summary counts one drift, from the turn to 40°.
        assertEquals("Stopped. You drifted 1 time.", spoken());
        assertEquals("Start", view(R.id.button_start).getText().toString());
        assertEquals(app.getColor(R.color.status_idle), view(R.id.status_main).getCurrentTextColor());
    }

    /** Opens settings (unless a list is already up), picks row `row`, then option `option`. */
    private CharSequence[] choose(int row, int option) {
        // Opens settings only when no dialog is up. Picking a row opens its option list, and
        // picking an option reopens the list with the new value, whose labels are returned.
        if (dialog() == null || !dialog().isShowing()) view(R.id.button_settings).performClick();
        shadowOf(dialog()).clickOnItem(row);
        shadowOf(dialog()).clickOnItem(option);
        return shadowOf(dialog()).getItems();
    }

    @Test
    public void eachSettingIsStoredAndTheListReopensWithIt() {
        Prefs prefs = new Prefs(app);
        prefs.applyFromWeb("{\"thresholdMet\":0.5}");
        // The 0.5 written through applyFromWeb before the list was built shows in row 2.
        assertEquals("Threshold in metres: 0.5 metres", shadowOf(settingsList()).getItems()[2].toString());
        // Row indices as used here: 0 unit, 1 threshold, 2 metres threshold, 3 sound, 4 vibration,
        // 5 voice, 6 doing good, 7 language, 8 auto update, with the update check last.
        CharSequence[] items = choose(1, 3);
        assertEquals(20, prefs.threshold());
        assertEquals("Threshold: 20°", items[1].toString());
        items = choose(0, 1);
        assertTrue(prefs.meters());
        assertEquals("Unit: Metres", items[0].toString());
        items = choose(2, 1);
        assertEquals(2f, prefs.thresholdMeters(), 0);
        assertEquals("Threshold in metres: 2 metres", items[2].toString());
        items = choose(3, 1);
        assertFalse(prefs.sound());
        assertEquals("Sound: Off", items[3].toString());
        items = choose(5, 2);
        assertEquals(Prefs.VOICE_ALWAYS, prefs.voice());
        assertEquals("Voice: Always", items[5].toString());
        items = choose(6, 2);
        assertEquals(20, prefs.goodEvery());
        assertEquals("Doing good: Every 20 metres", items[6].toString());
        // After the doing-good choice, the screen has asked for a permission with request code 2.
        assertEquals(2, shadowOf(screen.get()).getLastRequestedPermission().requestCode);
        items = choose(8, 1);
        assertFalse(prefs.autoUpdate());
        shadowOf(dialog()).clickOnItem(4);
        // Negative on the vibration options cancels: the value stays On and the list is back.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("Vibration: On", shadowOf(dialog()).getItems()[4].toString());
    }

    private AlertDialog settingsList() {
        view(R.id.button_settings).performClick();
        return dialog();
    }

    @Test
    public void slovakRecreatesTheScreenAndGuidanceSpeaksSlovak() {
        MainActivity english = screen.get();
        // Choosing Slovak stores "sk" and recreates the activity; the controller then returns the
        // new instance.
        choose(7, 1);
        assertEquals("sk", new Prefs(app).lang());
        MainActivity slovak = screen.get();
        assertTrue(english != slovak);
        assertEquals("Verzia 1.3", ((TextView) slovak.findViewById(R.id.version)).getText().toString());
        // Granted beforehand so the start click sends the service intent without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        slovak.findViewById(R.id.button_start).performClick();
        deliver();
        speechEngineReady();
        turnTo(0, 8);
        // The text-to-speech language follows the stored lang.
        assertEquals("sk_SK", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().toString());
        assertEquals("Smer nastavený.", spoken());
    }
}
