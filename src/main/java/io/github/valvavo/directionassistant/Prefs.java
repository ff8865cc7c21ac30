/*
 * Stores the app's settings in a private SharedPreferences file named settings, with typed getters
 * that return built-in defaults when a key is absent and setters that each write one key. The
 * arrays hold the choices the settings dialogs offer, while applyFromWeb accepts wider ranges and
 * can store values outside those lists. Most setters use apply(), which returns before the write
 * reaches disk; setLang and applyFromWeb use commit() to write synchronously.
 */
package io.github.valvavo.directionassistant;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** User settings backed by SharedPreferences. */
final class Prefs {

    static final String FILE = "settings";

    private static final String KEY_THRESHOLD = "threshold";
    private static final String KEY_SOUND = "sound";
    private static final String KEY_VIBRATE = "vibrate";
    private static final String KEY_VOICE = "voice";
    private static final String KEY_GOOD_EVERY = "goodEvery";
    private static final String KEY_LANG = "lang";
    private static final String KEY_AUTO_UPDATE = "autoUpdate";
    private static final String KEY_LAST_UPDATE = "lastUpdateCheck";
    private static final String KEY_UNIT = "unit"; // "degrees" | "meters"
    /**
     * The integer key is only read as a fallback in thresholdMeters; setThresholdMeters and
     * applyFromWeb both write the float key.
     */
    private static final String KEY_THRESHOLD_METERS = "thresholdMeters";
    private static final String KEY_THRESHOLD_METERS_F = "thresholdMetersF";

    /** Announcement modes. */
    static final int VOICE_OFF = 0;
    /** Default mode. */
    static final int VOICE_DRIFT = 1;
    /**
     * These values double as list indexes in MainActivity.chooseVoice, so their numbering has to
     * follow the label order there.
     */
    static final int VOICE_ALWAYS = 2;

    /** Offered drift thresholds in degrees. */
    static final int[] THRESHOLDS = {5, 10, 15, 20, 25, 30, 40};

    /** Offered thresholds in metres. */
    static final int[] THRESHOLDS_M = {1, 2, 3, 4, 5, 7, 10, 15};

    /** Units for talking about direction. */
    static final String UNIT_DEGREES = "degrees";
    static final String UNIT_METERS = "meters";

    /** "Doing some good" reminder intervals. */
    static final int[] GOOD_EVERY = {0, 10, 20, 50, 100}; // 0 = off
    /** Supported app languages; "system" follows the phone's language. */
    static final String[] LANGS = {"system", "sk", "en"};

    private final SharedPreferences sp;

    Prefs(Context context) {
        sp = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    int threshold() {
        // Defaults to 15 degrees, one of the offered THRESHOLDS.
        return sp.getInt(KEY_THRESHOLD, 15);
    }

    boolean sound() {
        return sp.getBoolean(KEY_SOUND, true);
    }

    boolean vibrate() {
        return sp.getBoolean(KEY_VIBRATE, true);
    }

    /** Selected announcement mode (VOICE_OFF / VOICE_DRIFT / VOICE_ALWAYS). */
    int voice() {
        return sp.getInt(KEY_VOICE, VOICE_DRIFT);
    }

    /** The doing-good interval, 0 = off. */
    int goodEvery() {
        return sp.getInt(KEY_GOOD_EVERY, 0);
    }

    /** A specific language code ("sk"/"en") or "system" to follow the phone. */
    String lang() {
        return sp.getString(KEY_LANG, "system");
    }

    /** "degrees" (default) or "meters". */
    String unit() {
        return sp.getString(KEY_UNIT, UNIT_DEGREES);
    }

    boolean meters() {
        // Any stored unit other than meters, including an unknown string, counts as degrees.
        return UNIT_METERS.equals(unit());
    }

    /** The metre threshold for the "meters" unit (supports fractions like 0.5). */
    float thresholdMeters() {
        // Examples: with nothing stored the result is 2.0; with only the int key set to 5 it is
        // 5.0; once the float key holds 0.5, the result is 0.5 whatever the int key holds.
        if (sp.contains(KEY_THRESHOLD_METERS_F)) {
            return sp.getFloat(KEY_THRESHOLD_METERS_F, 2f);
        }
        return sp.getInt(KEY_THRESHOLD_METERS, 2); // fallback to the integer key
    }

    boolean autoUpdate() {
        return sp.getBoolean(KEY_AUTO_UPDATE, true);
    }

    long lastUpdateCheck() {
        // 0 means no check has been recorded yet.
        return sp.getLong(KEY_LAST_UPDATE, 0L);
    }

    void setThreshold(int deg) {
        sp.edit().putInt(KEY_THRESHOLD, deg).apply();
    }

    void setSound(boolean on) {
        sp.edit().putBoolean(KEY_SOUND, on).apply();
    }

    void setVibrate(boolean on) {
        sp.edit().putBoolean(KEY_VIBRATE, on).apply();
    }

    void setVoice(int mode) {
        sp.edit().putInt(KEY_VOICE, mode).apply();
    }

    void setGoodEvery(int every) {
        sp.edit().putInt(KEY_GOOD_EVERY, every).apply();
    }

    void setUnit(String unit) {
        sp.edit().putString(KEY_UNIT, unit).apply();
    }

    void setThresholdMeters(float meters) {
        sp.edit().putFloat(KEY_THRESHOLD_METERS_F, meters).apply();
    }

    /**
     * Applies settings given as JSON. Invalid JSON is ignored and out-of-range
     * or unknown values are skipped; the changes are written with commit().
     */
    void applyFromWeb(String json) {
        JSONObject obj;
        try {
            obj = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            // Malformed JSON and a null string both end here, before any editor is opened, so
            // nothing is written.
            return;
        }
        // All accepted fields go into this one editor and are committed together; fields that fail
        // their checks are simply left out.
        SharedPreferences.Editor editor = sp.edit();
        String unit = obj.optString("unit", "");
        if (UNIT_METERS.equals(unit) || UNIT_DEGREES.equals(unit)) {
            editor.putString(KEY_UNIT, unit);
        }
        double deg = obj.optDouble("thresholdDeg", Double.NaN);
        // Degrees from 1 to 90 inclusive are rounded, so 12.6 is stored as 13; NaN from a missing
        // or non-numeric field fails both comparisons and is skipped.
        if (deg >= 1 && deg <= 90) editor.putInt(KEY_THRESHOLD, (int) Math.round(deg));
        double met = obj.optDouble("thresholdMet", Double.NaN);
        // Metres from 0.5 to 50 are stored as a float, which allows fractions the dialog never
        // offers.
        if (met >= 0.5 && met <= 50) editor.putFloat(KEY_THRESHOLD_METERS_F, (float) met);
        String voice = obj.optString("voice", "");
        if ("off".equals(voice)) editor.putInt(KEY_VOICE, VOICE_OFF);
        else if ("drift".equals(voice)) editor.putInt(KEY_VOICE, VOICE_DRIFT);
        else if ("always".equals(voice)) editor.putInt(KEY_VOICE, VOICE_ALWAYS);
        // The has() check keeps an absent key from resetting the flag; a present value that
        // optBoolean cannot read as a boolean stores true.
        if (obj.has("sound")) editor.putBoolean(KEY_SOUND, obj.optBoolean("sound", true));
        if (obj.has("vibrate")) editor.putBoolean(KEY_VIBRATE, obj.optBoolean("vibrate", true));
        // -1 marks a missing or unreadable field; 0 turns reminders off, and anything up to 1000
        // is accepted, beyond the GOOD_EVERY choices.
        int good = obj.optInt("goodEvery", -1);
        if (good >= 0 && good <= 1000) editor.putInt(KEY_GOOD_EVERY, good);
        String lang = obj.optString("lang", "");
        // Only sk or en is accepted, so system cannot be chosen this way.
        if ("sk".equals(lang) || "en".equals(lang)) editor.putString(KEY_LANG, lang);
        // commit() finishes the write before returning, unlike the apply() used by most setters.
        editor.commit();
    }

    void setAutoUpdate(boolean on) {
        sp.edit().putBoolean(KEY_AUTO_UPDATE, on).apply();
    }

    void setLastUpdateCheck(long whenMs) {
        sp.edit().putLong(KEY_LAST_UPDATE, whenMs).apply();
    }

    void setLang(String lang) {
        // commit() not apply(): the activity is recreated right after this and
        // must read the new value, so the write has to hit disk synchronously.
        sp.edit().putString(KEY_LANG, lang).commit();
    }
}
