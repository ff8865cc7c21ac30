/*
 * Shows the web app in a WebView and joins it to native features in both directions. Page scripts
 * call the Bridge methods on a background thread. Those that act first check the volatile trusted
 * flag, which the WebViewClient recomputes on every page start and history change, and then hop to
 * the UI thread. DirectionService reports back through the Listener and FeedListener callbacks,
 * which js() turns into calls on optional window globals. Permission prompts and document pickers
 * are asynchronous, so each request parks its state in a field, and onRequestPermissionsResult or
 * onActivityResult picks it up again by request code.
 */
package io.github.valvavo.directionassistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Hosts the web app in a WebView and exposes a JavaScript bridge for speech, vibration,
 *  tones, native guidance, route feed and file saving. Bridge calls that act are honoured
 *  only while the WebView shows the app's own page. */
public class WebActivity extends Activity implements DirectionService.Listener,
        DirectionService.FeedListener {

    /** The app's own page; the bridge acts only while it is shown. */
    static final String HOME = "https://assistant.example/direction-assistant/";
    /**
     * Name under which the Bridge instance appears as a global on the page's window object; it is
     * registered in onCreate.
     */
    static final String BRIDGE_NAME = "SmerovyAsistentAndroid";

    /**
     * Request codes tell onRequestPermissionsResult and onActivityResult which parked request a
     * result belongs to, so each value must stay distinct.
     */
    private static final int REQ_START = 11;
    private static final int REQ_GEO = 12;
    private static final int REQ_FILE = 13;
    private static final int REQ_SAVE = 14;
    private static final int REQ_FEED = 15;

    private WebView web;
    private Beeper beeper;
    private Haptics haptics;
    private Prefs prefs;
    private Speaker speaker; //lazily created
    private UpdateFlow updates;
    /**
     * Held while the location permission dialog is open, then invoked once with the outcome and
     * cleared in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String geoOrigin;
    /**
     * At most one file chooser callback is outstanding, and it must receive exactly one value,
     * where null means cancelled.
     */
    private ValueCallback<Uri[]> fileCallback;
    private String pendingSave; //held until SAF returns a target
    /**
     * Title of a route feed that is waiting on the location permission dialog; the REQ_FEED result
     * reads it and clears it.
     */
    private String pendingFeedTitle;
    /**
     * Keeps several failing main-frame loads from stacking error dialogs; it is reset on each page
     * start and by Try again.
     */
    private boolean offlineShown;

    //Written on the UI thread, read from @JavascriptInterface threads.
    private volatile boolean trusted;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(Lang.wrap(base)); //apply the in-app language
    }

    static boolean isOwnPage(String url) {
        // Plain prefix test: null is refused, and any URL beginning with HOME passes, including
        // deeper paths, fragments or query strings.
        return url != null && url.startsWith(HOME);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The helpers are built before the WebView loads anything, so none is null when the first
        // bridge calls arrive. The feed listener is registered here and cleared only in onDestroy,
        // unlike the status listener, which lives from onStart to onStop.
        prefs = new Prefs(this);
        haptics = new Haptics(this);
        beeper = new Beeper();
        DirectionService.setFeedListener(this);
        // guiding is passed as a method reference, so each query reads the current service status
        // rather than a snapshot.
        updates = new UpdateFlow(this, prefs, WebActivity::guiding);

        web = new WebView(this);
        web.setId(R.id.web);
        setContentView(web);
        //Edge-to-edge: keep the page clear of status bar / cutouts / keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // WindowInsets.Type exists only from API 30, hence the version gate; older versions
            // keep the default padding. The padding is the union of bars, cutout and keyboard, and
            // returning CONSUMED stops the insets from being dispatched further.
            web.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setGeolocationEnabled(true);    //only the app origin gets location
        s.setMediaPlaybackRequiresUserGesture(false); //audio may play without a tap
        // Pages can't read local files or content providers through the WebView; user files come
        // in only through the chooser below.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);

        // Every @JavascriptInterface method of Bridge is callable from whatever page is loaded,
        // which is why the acting ones check the trusted flag themselves.
        web.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Returning false lets the WebView load the URL itself, and only HOME-prefixed
                // URLs are kept in the app.
                if (isOwnPage(req.getUrl().toString())) return false;
                openOutside(req.getUrl()); //other links open outside the app
                return true; //and never navigate the in-app page away
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Recomputed on every main-frame start, so navigating away from HOME turns off the
                // acting bridge methods.
                trusted = isOwnPage(url);
                offlineShown = false;
            }

            @Override //History navigation (e.g. pushState) skips onPageStarted —
            //re-evaluate trust here too.
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                trusted = isOwnPage(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError error) {
                // Sub-resource failures such as a missing image are ignored; only a failed page
                // load shows the dialog.
                if (req.isForMainFrame()) showOffline();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback cb) {
                //Allow ONLY this page's origin, with a path BOUNDARY — a bare prefix test
                //would also grant location to "…/direction-assistant-evil/".
                String own = origin.endsWith("/") ? origin + "direction-assistant/"
                        : origin + "/direction-assistant/";
                // An origin with or without a trailing slash gets the app path appended once, and
                // the result must begin with HOME. Any other origin is refused, and the last
                // argument false means the refusal is not remembered.
                if (!isOwnPage(own)) { cb.invoke(origin, false, false); return; }
                // When the permission is already held, the prompt is answered at once. Otherwise
                // origin and callback are parked until the system dialog returns under REQ_GEO.
                if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    cb.invoke(origin, true, false);
                } else {
                    geoOrigin = origin;
                    geoCallback = cb;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_GEO);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A still-pending earlier chooser is answered with null first, so it never waits
                // forever and each callback gets exactly one value.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                try {
                    startActivityForResult(i, REQ_FILE);
                } catch (ActivityNotFoundException e) {
                    // Returning false tells the WebView that no chooser was shown, so the callback
                    // is dropped rather than answered.
                    fileCallback = null;
                    return false;
                }
                return true;
            }
        });

        // After recreation, the saved WebView state (the back/forward list) is restored instead of
        // reloading HOME.
        if (saved != null) {
            web.restoreState(saved);
        } else {
            web.loadUrl(HOME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Writes into the same bundle that onCreate later passes to restoreState.
        web.saveState(out);
    }

    /** Whether native guidance is currently running. */
    static boolean guiding() {
        // A null status counts as not guiding.
        DirectionService.Status status = DirectionService.currentStatus();
        return status != null && status.running;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The status listener is held only between onStart and onStop, paired with clearListener
        // below.
        DirectionService.setListener(this);
        updates.maybeCheck();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView work that onPause suspended; the WebView is resumed after super here
        // and paused before super in onPause.
        web.onResume();
        updates.onResume();
    }

    @Override
    protected void onPause() {
        web.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        DirectionService.clearListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with setFeedListener in onCreate. The stop intent is sent only when
        // DirectionService.feeding() reports a running feed and the activity is not being
        // recreated for a configuration change, whose new instance takes the feed over.
        DirectionService.clearFeedListener(this);
        //A running route feed must not outlive the activity.
        if (DirectionService.feeding() && !isChangingConfigurations()) {
            startService(new Intent(this, DirectionService.class)
                    .setAction(DirectionService.ACTION_FEED_STOP));
        }
        // Speaker may never have been created, so it is null-checked. The WebView is destroyed
        // last, after the native helpers are shut down.
        if (speaker != null) speaker.shutdown();
        beeper.shutdown();
        haptics.cancel();
        web.destroy();
        super.onDestroy();
    }

    //Back goes to the page first; if the page doesn't handle it, the task moves
    //to the background. On 33+ the OnBackInvokedCallback handles it instead.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Below API 33 the key event is consumed here; from 33 on, the dispatcher callback
        // registered in onPostCreate calls back() instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && keyCode == KeyEvent.KEYCODE_BACK) { back(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle saved) {
        super.onPostCreate(saved);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
    }

    void back() {
        // evaluateJavascript hands back the result JSON-encoded, so only a page handler returning
        // boolean true yields "true". False, undefined (encoded as "null") or a missing handler
        // all send the task to the background without finishing the activity.
        web.evaluateJavascript("window.__androidBack ? window.__androidBack() : false", v -> {
            if (!"true".equals(v)) moveTaskToBack(true);
        });
    }

    // ---- running service → page callbacks ----

    /** Calls a page global if the page defines it; the payload is passed as a JSON literal
     *  and the result is ignored. */
    private void js(String global, JSONObject payload) {
        // payload.toString() gives a JSON object literal, which is valid JavaScript. Example: a
        // heading of 12.5 runs window.__androidHeading && window.__androidHeading({"h":12.5}),
        // which does nothing if the page lacks that global. runOnUiThread lets this be called from
        // any thread, since the WebView is used on the UI thread.
        String call = "window." + global + " && window." + global + "(" + payload + ")";
        runOnUiThread(() -> web.evaluateJavascript(call, null));
    }

    /** The guidance status as the JSON the page receives. */
    static JSONObject statusJson(DirectionService.Status st) {
        JSONObject o = new JSONObject();
        try {
            // A null state becomes JSON null rather than a missing key, so the page always sees
            // all four fields.
            o.put("running", st.running).put("main", st.main).put("sub", st.sub)
                    .put("state", st.state != null ? st.state.name() : JSONObject.NULL);
        } catch (JSONException shouldNotHappen) {
            // JSONException is not expected from these puts, so it is rethrown unchecked instead
            // of being declared.
            throw new IllegalStateException(shouldNotHappen);
        }
        return o;
    }

    @Override
    public void onStatus(DirectionService.Status st) {
        // This is the same JSON that straightState returns, so pushed and polled status look alike
        // to the page.
        js("__androidStatus", statusJson(st));
    }

    @Override
    public void onMessage(String text, boolean voiceOff) {
        JSONObject o = new JSONObject();
        try { o.put("text", text).put("voiceOff", voiceOff); }
        catch (JSONException shouldNotHappen) { throw new IllegalStateException(shouldNotHappen); }
        js("__androidMessage", o);
    }

    @Override
    public void onFix(double lat, double lon, float accuracyM, float speedMps, float bearing, long timeMs) {
        JSONObject o = new JSONObject();
        try {
            // A negative speed or bearing is sent as JSON null; for example, speedMps -1 gives
            // speed null, while 0 is kept as a real value.
            o.put("lat", lat).put("lon", lon).put("acc", accuracyM)
                    .put("speed", speedMps >= 0 ? speedMps : JSONObject.NULL)
                    .put("bearing", bearing >= 0 ? bearing : JSONObject.NULL)
                    .put("time", timeMs);
        } catch (JSONException shouldNotHappen) { throw new IllegalStateException(shouldNotHappen); }
        js("__androidFix", o);
    }

    @Override
    public void onHeading(float deg) {
        JSONObject o = new JSONObject();
        // Rounded to one decimal: 123.456 becomes round(1234.56) = 1235, which is then divided
        // back to 123.5.
        try { o.put("h", Math.round(deg * 10f) / 10d); }
        catch (JSONException shouldNotHappen) { throw new IllegalStateException(shouldNotHappen); }
        js("__androidHeading", o);
    }

    @Override
    public void onFeedStopRequested() {
        //Tell the page so its feed UI doesn't show a stopped feed as running.
        js("__androidFeedStop", new JSONObject());
    }

    void startRouteFeed(String title) {
        // Without fine location, the title is parked and both location permissions are requested;
        // the REQ_FEED result then calls this method again.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            pendingFeedTitle = title; //resume once granted
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_FEED);
            return;
        }
        // The title travels in the text extra of the FEED_START action.
        startForegroundService(new Intent(this, DirectionService.class)
                .setAction(DirectionService.ACTION_FEED_START)
                .putExtra(DirectionService.EXTRA_TEXT, title));
    }

    private boolean granted(String perm) {
        return checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- guidance (native service) ----

    /** Starts native guidance with the web app's settings, asking first for the permissions
     *  the service needs: notifications on 13+, location only when the settings use it. */
    void startStraight(String prefsJson) {
        // Settings are applied before the checks, so goodEvery() and meters() reflect what the
        // page just sent.
        prefs.applyFromWeb(prefsJson);
        List<String> need = new ArrayList<>();
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never ask
        // for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // Location is requested only if the settings use it; for example, goodEvery() 0 with
        // meters() false skips it entirely.
        if ((prefs.goodEvery() > 0 || prefs.meters())
                && !granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
            need.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // With nothing missing, guidance starts at once; otherwise it starts from the REQ_START
        // result.
        if (need.isEmpty()) { startGuidance(); return; }
        requestPermissions(need.toArray(new String[0]), REQ_START);
    }

    private void startGuidance() {
        startForegroundService(new Intent(this, DirectionService.class)
                .setAction(DirectionService.ACTION_START));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code == REQ_START) {
            startGuidance(); //starts whatever the answer
        } else if (code == REQ_FEED) {
            // The title is read and cleared before the retry, so the parked value can't be reused.
            String title = pendingFeedTitle;
            pendingFeedTitle = null;
            // On a grant, startRouteFeed passes its own check this time and starts the feed; a
            // refusal is reported to the page instead.
            if (granted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                startRouteFeed(title);
            } else {
                js("__androidFeedFailed", new JSONObject());
            }
        } else if (code == REQ_GEO && geoCallback != null) {
            // The parked WebView prompt is answered with the current fine-location grant, not
            // remembered, and then dropped so it is answered only once.
            geoCallback.invoke(geoOrigin,
                    granted(Manifest.permission.ACCESS_FINE_LOCATION), false);
            geoCallback = null;
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // uri is null after a cancel, a non-OK result or missing data, and both branches treat
        // null as no file.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (code == REQ_FILE) {
            if (fileCallback != null) {
                // Passes a one-element array for a pick and null for a cancel, the two forms the
                // chooser callback accepts.
                fileCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            }
            fileCallback = null;
        } else if (code == REQ_SAVE) {
            // The pending content is taken and cleared whatever the outcome, so a cancelled save
            // leaves nothing behind.
            String content = pendingSave;
            pendingSave = null;
            if (uri != null && content != null) {
                //try-with-resources: a throw between open and write must not leak the stream
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    // openOutputStream can return null, and turning that into an IOException
                    // routes it to the same failure toast.
                    if (out == null) throw new IOException("no stream");
                    // The content is written as UTF-8 bytes.
                    out.write(content.getBytes(StandardCharsets.UTF_8));
                    Toast.makeText(this, R.string.file_saved, Toast.LENGTH_LONG).show();
                } catch (IOException | RuntimeException e) {
                    Toast.makeText(this, R.string.file_save_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // ---- page → native helpers ----

    private void openOutside(Uri uri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK starts the handler in a separate task; with no handler, the
            // URL is shown in a toast instead.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, uri.toString(), Toast.LENGTH_LONG).show();
        }
    }

    private void showOffline() {
        // Skips when a dialog is already up or the activity is finishing.
        if (offlineShown || isFinishing()) return;
        offlineShown = true;
        new AlertDialog.Builder(this)
                .setTitle(R.string.web_failed_title)
                .setMessage(R.string.web_failed)
                .setPositiveButton(R.string.try_again, (d, w) -> {
                    // Reset before the reload so a repeated failure can show the dialog again; the
                    // other button opens MainActivity instead.
                    offlineShown = false;
                    web.reload();
                })
                .setNegativeButton(R.string.simple_screen, (d, w) ->
                        startActivity(new Intent(this, MainActivity.class)))
                .show();
    }

    /** "[on,off,…]" → vibration timing array, tolerant of malformed input. */
    static long[] pattern(String json) {
        try {
            JSONArray arr = new JSONArray(json);
            // Example: "[100,-5,9000]" gives {100,0,5000}, a 50-entry array keeps its first 40
            // entries, and non-numeric entries become 0.
            long[] out = new long[Math.min(arr.length(), 40)]; //at most 40 entries, 0–5000 ms each
            for (int i = 0; i < out.length; i++) {
                out[i] = Math.max(0, Math.min(5000, arr.optLong(i, 0)));
            }
            return out;
        } catch (JSONException | NullPointerException e) {
            // Malformed or null input yields an empty array, which vibrate treats as a stop.
            return new long[0];
        }
    }

    /**
     * Returns a new Bridge bound to this activity, separate from the instance registered with the
     * WebView, but reading the same trusted flag.
     */
    Bridge bridge() {
        return new Bridge();
    }

    WebView webView() {
        return web;
    }

    void setTrustedForTest(boolean trusted) {
        // Sets the flag directly; the next page start or history update overwrites it.
        this.trusted = trusted;
    }

    // ---- the JavaScript bridge ----

    /** Methods the page calls; those that act are ignored unless the current page is trusted. */
    final class Bridge {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String info() {
            //The page reads this to detect the app and its version.
            JSONObject o = new JSONObject();
            try {
                // version and code are the installed build's.
                o.put("app", "android").put("version", BuildConfig.VERSION_NAME)
                        .put("code", BuildConfig.VERSION_CODE);
            } catch (JSONException shouldNotHappen) {
                throw new IllegalStateException(shouldNotHappen);
            }
            return o.toString();
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void speak(String text, String lang) {
            // The check runs on the bridge thread. The Speaker is built lazily on the UI thread,
            // and its missing-engine callback posts its toast through runOnUiThread again.
            if (!trusted || text == null) return;
            runOnUiThread(() -> {
                if (speaker == null) {
                    speaker = new Speaker(WebActivity.this,
                            () -> runOnUiThread(() -> Toast.makeText(WebActivity.this,
                                    R.string.tts_missing, Toast.LENGTH_LONG).show()));
                }
                // The language is set before every utterance, so each call can switch voice.
                speaker.setLanguage(lang);
                speaker.say(text);
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void stopSpeaking() {
            if (!trusted) return;
            runOnUiThread(() -> {
                // There is nothing to stop if speak was never called.
                if (speaker != null) speaker.stop();
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void vibrate(String json) {
            if (!trusted) return;
            long[] p = pattern(json);
            runOnUiThread(() -> {
                // An all-zero or empty pattern cancels vibration instead of playing silence; for
                // example, "[0,0]" cancels, while "[0,200]" vibrates.
                boolean any = false;
                for (long v : p) any |= (v > 0);
                if (!any) {
                    haptics.cancel();
                } else {
                    haptics.vibrate(p);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean startStraight(String json) {
            // Returns true once the start is queued on the UI thread, not once guidance has
            // actually started.
            if (!trusted) return false;
            runOnUiThread(() -> WebActivity.this.startStraight(json));
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void updateSettings(String json) {
            if (!trusted) return;
            // Only stores the settings; unlike startStraight, it asks for no permissions and sends
            // no start intent.
            runOnUiThread(() -> prefs.applyFromWeb(json));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void stopStraight() {
            if (!trusted) return;
            runOnUiThread(() -> startService(new Intent(WebActivity.this, DirectionService.class)
                    .setAction(DirectionService.ACTION_STOP)));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setDirection() {
            if (!trusted) return;
            runOnUiThread(() -> startService(new Intent(WebActivity.this, DirectionService.class)
                    .setAction(DirectionService.ACTION_SET_DIRECTION)));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public String straightState() {
            // Not gated by the trusted flag. Returns the literal string "null" when no status
            // exists, which parses as JSON null.
            DirectionService.Status st = DirectionService.currentStatus();
            return st != null ? statusJson(st).toString() : "null";
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void keepScreenOn(boolean on) {
            if (!trusted) return;
            runOnUiThread(() -> {
                // The flag applies to this window only, and false clears it.
                if (on) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean share(String title, String text) {
            if (!trusted) return false;
            // The chooser title repeats the subject, and the returned boolean only tells the page
            // that the request was queued.
            runOnUiThread(() -> {
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, title)
                        .putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(send, title));
            });
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean saveFile(String filename, String mime, String content) {
            if (!trusted || content == null) return false;
            runOnUiThread(() -> {
                // pendingSave is set before the launch so onActivityResult can find it; if no app
                // handles CREATE_DOCUMENT, it is cleared and the failure is toasted. A null mime
                // falls back to application/octet-stream.
                pendingSave = content;
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime == null ? "application/octet-stream" : mime)
                        .putExtra(Intent.EXTRA_TITLE, filename);
                try {
                    startActivityForResult(create, REQ_SAVE);
                } catch (ActivityNotFoundException e) {
                    pendingSave = null;
                    Toast.makeText(WebActivity.this, R.string.file_save_failed, Toast.LENGTH_LONG).show();
                }
            });
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public boolean startRouteFeed(String title) {
            if (!trusted) return false;
            // Permission handling happens in the activity method, and true only means the request
            // was queued.
            runOnUiThread(() -> WebActivity.this.startRouteFeed(title));
            return true;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void stopRouteFeed() {
            if (!trusted) return;
            runOnUiThread(() -> startService(new Intent(WebActivity.this, DirectionService.class)
                    .setAction(DirectionService.ACTION_FEED_STOP)));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void routeStatus(String text) {
            // Dropped unless a feed is running, so status text alone never starts a feed.
            if (!trusted || text == null || !DirectionService.feeding()) return;
            runOnUiThread(() -> startService(new Intent(WebActivity.this, DirectionService.class)
                    .setAction(DirectionService.ACTION_FEED_STATUS)
                    .putExtra(DirectionService.EXTRA_TEXT, text)));
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void beep(float pan, float freq, int ms, boolean soft) {
            // Runs directly on the bridge thread. Example: pan 3 becomes 1, freq 10 becomes 50 and
            // ms 5000 becomes 2000.
            if (!trusted) return;
            //clamp pan, frequency and duration to safe ranges
            beeper.beep(Math.max(-1f, Math.min(1f, pan)),
                    Math.max(50f, Math.min(4000f, freq)),
                    Math.max(10, Math.min(2000, ms)), soft);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void openSimpleScreen() {
            if (!trusted) return;
            // MainActivity opens on top, and this activity stays in the back stack.
            runOnUiThread(() -> startActivity(new Intent(WebActivity.this, MainActivity.class)));
        }
    }
}
