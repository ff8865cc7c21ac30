/*
 * Main screen that starts and stops the guidance service, shows its status and last message, and
 * edits settings through a chain of dialogs. Commands reach DirectionService only as intents:
 * START goes through startForegroundService, while STOP and SET_DIRECTION go through startService.
 * Results come back through the Listener callbacks, which are registered in onStart and cleared in
 * onStop. The running flag is set only by render, so the start button acts on the last status
 * seen. Most dialog choices are written through Prefs and then reopen the settings list with fresh
 * values, but the language choice recreates the activity instead.
 */
package io.github.valvavo.directionassistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

public class MainActivity extends Activity implements DirectionService.Listener {

    /**
     * Only REQ_START is acted on in onRequestPermissionsResult; location prompts made from the
     * settings dialogs use REQ_LOCATION and get no follow-up there.
     */
    private static final int REQ_START = 1;
    private static final int REQ_LOCATION = 2;

    private Prefs prefs;
    private UpdateFlow updates;
    private TextView statusMain;
    private TextView statusSub;
    private TextView lastMessage;
    private Button startButton;
    private Button setDirectionButton;
    /**
     * Copy of the service's running flag from the last rendered status; UpdateFlow reads it
     * through the supplier given in onCreate.
     */
    private boolean running;

    @Override
    protected void attachBaseContext(Context base) {
        // Every resource lookup in the activity goes through this wrapped context, which is why
        // recreate() alone is enough to switch the language.
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);

        prefs = new Prefs(this);
        // A supplier rather than a value, so UpdateFlow sees the current running state each time
        // it asks, not the state at creation.
        updates = new UpdateFlow(this, prefs, () -> running);

        statusMain = findViewById(R.id.status_main);
        statusSub = findViewById(R.id.status_sub);
        lastMessage = findViewById(R.id.last_message);
        startButton = findViewById(R.id.button_start);
        setDirectionButton = findViewById(R.id.button_set_direction);
        Button settingsButton = findViewById(R.id.button_settings);

        ((TextView) findViewById(R.id.version)).setText(
                getString(R.string.version, BuildConfig.VERSION_NAME));

        // Keep content inside system bars and the display cutout.
        View root = findViewById(R.id.root);
        // WindowInsets.Type exists only from API 30, so on older versions no padding is applied
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                // Returning CONSUMED keeps the same insets from reaching child views, so the
                // padding is not applied a second time.
                return WindowInsets.CONSUMED;
            });
        }

        startButton.setOnClickListener(v -> {
            // Decides by the last rendered running state; starting goes through the permission
            // check first, stopping does not.
            if (running) send(DirectionService.ACTION_STOP);
            else startWithPermissions();
        });
        setDirectionButton.setOnClickListener(v -> send(DirectionService.ACTION_SET_DIRECTION));
        settingsButton.setOnClickListener(v -> showSettings());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A status cached by the service is shown at once, so a screen reopened during guidance is
        // correct before the next callback; without one, a not-running Ready status with a null
        // state is built, which render colours as idle.
        DirectionService.Status cached = DirectionService.currentStatus();
        render(cached != null ? cached : new DirectionService.Status(false,
                getString(R.string.ready), getString(R.string.ready_sub), null));
        // Registered after the cached status is drawn and paired with clearListener in onStop, so
        // callbacks only arrive while the screen is started.
        DirectionService.setListener(this);
        // Reapplied on every start so the live region follows the stored voice setting.
        applyAnnouncerMode();
        updates.maybeCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onStop() {
        DirectionService.clearListener(this);
        super.onStop();
    }

    @Override
    public void onStatus(DirectionService.Status status) {
        render(status);
    }

    @Override
    public void onMessage(String text, boolean voiceOff) {
        // The voiceOff flag is not used here; with voice off, the live region set by
        // applyAnnouncerMode makes the screen reader read this new text.
        lastMessage.setText(text);
    }

    /**
     * Updates running, both texts, both buttons and the colour from a single status; any state
     * other than OK, RIGHT or LEFT, including null, gets the idle colour.
     */
    private void render(DirectionService.Status st) {
        running = st.running;
        statusMain.setText(st.main);
        statusSub.setText(st.sub);
        startButton.setText(running ? R.string.stop : R.string.start);
        // Setting a direction is only possible while the service runs.
        setDirectionButton.setEnabled(running);
        int color;
        if (st.state == DriftEngine.State.OK) color = R.color.status_ok;
        else if (st.state == DriftEngine.State.RIGHT || st.state == DriftEngine.State.LEFT)
            color = R.color.status_drift;
        else color = R.color.status_idle;
        statusMain.setTextColor(getColor(color));
    }

    private void applyAnnouncerMode() {
        // Only with voice off does the screen reader announce new messages itself.
        lastMessage.setAccessibilityLiveRegion(
                prefs.voice() == Prefs.VOICE_OFF
                        ? View.ACCESSIBILITY_LIVE_REGION_POLITE
                        : View.ACCESSIBILITY_LIVE_REGION_NONE);
    }

    private void send(String action) {
        // A plain startService suffices for commands; only START goes through
        // startForegroundService.
        startService(new Intent(this, DirectionService.class).setAction(action));
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void startWithPermissions() {
        List<String> missing = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never ask
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Ask for location if either feature needs it: drift in metres OR doing-good.
        if ((prefs.meters() || prefs.goodEvery() > 0)
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Coarse location is asked for together with fine.
            missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
            missing.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (missing.isEmpty()) {
            startGuidance();
        } else {
            // The answer arrives in onRequestPermissionsResult under REQ_START.
            requestPermissions(missing.toArray(new String[0]), REQ_START);
        }
    }

    private void startGuidance() {
        // From API 26, a service that is meant to run in the foreground is started with
        // startForegroundService.
        startForegroundService(new Intent(this, DirectionService.class)
                .setAction(DirectionService.ACTION_START));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // REQ_START continues into guidance even if permissions are denied.
        if (code == REQ_START) {
            // REQ_LOCATION results fall through with no action.
            startGuidance();
        }
    }

    // ---- Settings dialog ----

    private String onOff(boolean v) {
        return getString(v ? R.string.on : R.string.off);
    }

    private String voiceName(int mode) {
        // Any mode other than OFF or ALWAYS, including an unknown stored value, is named as the
        // drift mode.
        return getString(mode == Prefs.VOICE_OFF ? R.string.voice_off
                : mode == Prefs.VOICE_ALWAYS ? R.string.voice_always : R.string.voice_drift);
    }

    private String goodName(int every) {
        // 0 shows the Off label; any other value goes into the good_every format, for example 20
        // is formatted with the number 20.
        return every == 0 ? getString(R.string.off)
                : getString(R.string.good_every, every);
    }

    private String langName(String code) {
        if ("sk".equals(code)) return getString(R.string.lang_sk);
        if ("en".equals(code)) return getString(R.string.lang_en);
        // Any code other than sk or en, including system, gets the system-language label.
        return getString(R.string.lang_system);
    }

    private String unitName(String unit) {
        return getString(Prefs.UNIT_METERS.equals(unit) ? R.string.unit_meters : R.string.unit_degrees);
    }

    /** Free text in metres: whole metres use the plural formatter; fractional
     *  values are shown with one decimal in the UI locale. */
    private String metersName(float meters) {
        int whole = Math.round(meters);
        // Values within 0.01 of a whole number use the plural form: 2.0 rounds to 2 and gives the
        // plural for 2, while 0.5 rounds to 1, differs by 0.5 and is shown with one decimal
        // through meters_decimal, in the UI locale's decimal style.
        if (Math.abs(meters - whole) > 0.01f) {
            String num = String.format(
                    getResources().getConfiguration().getLocales().get(0), "%.1f", meters);
            return getString(R.string.meters_decimal, num);
        }
        return getResources().getQuantityString(R.plurals.meters_n, whole, whole);
    }

    private void showSettings() {
        // The item order must match the switch cases below: indexes 0 to 8 map to unit through
        // auto-update, and the last item, the update check, falls to default.
        String[] items = {
                getString(R.string.set_unit, unitName(prefs.unit())),
                getString(R.string.set_threshold, prefs.threshold()),
                getString(R.string.set_threshold_m, metersName(prefs.thresholdMeters())),
                getString(R.string.set_sound, onOff(prefs.sound())),
                getString(R.string.set_vibration, onOff(prefs.vibrate())),
                getString(R.string.set_voice, voiceName(prefs.voice())),
                getString(R.string.set_good, goodName(prefs.goodEvery())),
                getString(R.string.set_language, langName(prefs.lang())),
                getString(R.string.set_auto_update, onOff(prefs.autoUpdate())),
                getString(R.string.check_update)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings)
                .setItems(items, (d, which) -> {
                    switch (which) {
                        case 0: chooseUnit(); break;
                        case 1: chooseThreshold(); break;
                        case 2: chooseThresholdMeters(); break;
                        case 3: chooseOnOff(R.string.sound, prefs.sound(), prefs::setSound); break;
                        case 4: chooseOnOff(R.string.vibration, prefs.vibrate(), prefs::setVibrate); break;
                        case 5: chooseVoice(); break;
                        case 6: chooseGood(); break;
                        case 7: chooseLanguage(); break;
                        case 8: chooseAutoUpdate(); break;
                        // Any other index, which here can only be the last item, runs an update
                        // check.
                        default: updates.check(true); break;
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Shows a single-choice list with the current value checked; picking dismisses it and passes
     * the index to apply, which must reopen settings itself, while Back or cancel reopens settings
     * without changes.
     */
    private void choose(int title, String[] labels, int checked, IntConsumer apply) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    apply.accept(which);
                })
                .setNegativeButton(R.string.back, (d, w) -> showSettings())
                .setOnCancelListener(d -> showSettings())
                .show();
    }

    private void chooseThreshold() {
        String[] labels = new String[Prefs.THRESHOLDS.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(R.string.degrees, Prefs.THRESHOLDS[i]);
            // checked stays 0 when the stored threshold is not offered, for example 12 written by
            // applyFromWeb, so the first option is marked.
            if (Prefs.THRESHOLDS[i] == prefs.threshold()) checked = i;
        }
        choose(R.string.threshold, labels, checked, which -> {
            prefs.setThreshold(Prefs.THRESHOLDS[which]);
            showSettings();
        });
    }

    private void chooseUnit() {
        String[] labels = {unitName(Prefs.UNIT_DEGREES), unitName(Prefs.UNIT_METERS)};
        // Index 1 is metres, matching the label order.
        choose(R.string.unit, labels, prefs.meters() ? 1 : 0, which -> {
            prefs.setUnit(which == 1 ? Prefs.UNIT_METERS : Prefs.UNIT_DEGREES);
            // Switching to metres asks for location; the dialog reopens at once without waiting
            // for the answer.
            if (which == 1 && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            }
            showSettings();
        });
    }

    private void chooseThresholdMeters() {
        String[] labels = new String[Prefs.THRESHOLDS_M.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = metersName(Prefs.THRESHOLDS_M[i]);
            // Compared with a 0.01 tolerance because the stored threshold is a float; a fractional
            // value such as 0.5 matches no option and leaves index 0 checked.
            if (Math.abs(Prefs.THRESHOLDS_M[i] - prefs.thresholdMeters()) < 0.01f) checked = i;
        }
        choose(R.string.threshold_m, labels, checked, which -> {
            // The whole-metre option is widened to float and stored under the float key.
            prefs.setThresholdMeters(Prefs.THRESHOLDS_M[which]);
            showSettings();
        });
    }

    private void chooseAutoUpdate() {
        String[] labels = {getString(R.string.auto_update_on), getString(R.string.off)};
        // On is index 0 here, so true maps to index 0 and false to 1.
        choose(R.string.auto_update, labels, prefs.autoUpdate() ? 0 : 1, which -> {
            prefs.setAutoUpdate(which == 0);
            showSettings();
        });
    }

    /**
     * Shared by sound and vibration: index 0 is On, so which == 0 becomes the new value passed to
     * the setter.
     */
    private void chooseOnOff(int title, boolean current, BoolSetter setter) {
        choose(title, new String[]{getString(R.string.on), getString(R.string.off)},
                current ? 0 : 1, which -> {
                    setter.set(which == 0);
                    showSettings();
                });
    }

    private void chooseVoice() {
        String[] labels = {voiceName(Prefs.VOICE_OFF), voiceName(Prefs.VOICE_DRIFT),
                voiceName(Prefs.VOICE_ALWAYS)};
        // The stored mode is used directly as the checked index, which relies on the labels being
        // ordered OFF, DRIFT, ALWAYS to match the values 0, 1, 2.
        choose(R.string.voice, labels, prefs.voice(), which -> {
            prefs.setVoice(which);
            // Reapplied at once so the live region follows the new mode without restarting the
            // screen.
            applyAnnouncerMode();
            showSettings();
        });
    }

    private void chooseGood() {
        String[] labels = new String[Prefs.GOOD_EVERY.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = goodName(Prefs.GOOD_EVERY[i]);
            if (Prefs.GOOD_EVERY[i] == prefs.goodEvery()) checked = i;
        }
        choose(R.string.doing_good_title, labels, checked, which -> {
            prefs.setGoodEvery(Prefs.GOOD_EVERY[which]);
            // Any interval above 0 needs location, matching the check in startWithPermissions.
            if (Prefs.GOOD_EVERY[which] > 0
                    && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOCATION);
            }
            showSettings();
        });
    }

    private void chooseLanguage() {
        String[] labels = new String[Prefs.LANGS.length];
        int checked = 0;
        for (int i = 0; i < labels.length; i++) {
            labels[i] = langName(Prefs.LANGS[i]);
            if (Prefs.LANGS[i].equals(prefs.lang())) checked = i;
        }
        // Back and cancel still reopen settings, but a pick leaves through recreate() instead of
        // showSettings.
        choose(R.string.language, labels, checked, which -> {
            prefs.setLang(Prefs.LANGS[which]);
            recreate(); // re-applies the locale via attachBaseContext
        });
    }

    /**
     * Lets chooseOnOff take a Prefs setter as a method reference.
     */
    private interface BoolSetter {
        void set(boolean value);
    }
}
