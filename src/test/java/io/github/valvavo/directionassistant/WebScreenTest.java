package io.github.valvavo.directionassistant;

import static io.github.valvavo.directionassistant.WebGuidanceTest.speechEngineReady;
import static io.github.valvavo.directionassistant.WebGuidanceTest.spoken;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.xmlpull.v1.XmlPullParser;

/** The launcher's web screen: failed load, back, pickers and prompts, and the bridge calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CountingAudioTrack.class)
public class WebScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebActivity web;
    private WebActivity.Bridge page;

    @Before
    public void openTrustedPage() throws Exception {
        WebGuidanceTest.noServiceYet();
        // Robolectric's package parser predates android:enableOnBackInvokedCallback; the device's
        // parser applies it from the packaged manifest, and so does this.
        XmlResourceParser manifest = app.getAssets().openXmlResourceParser("AndroidManifest.xml");
        while (manifest.next() != XmlPullParser.START_TAG || !manifest.getName().equals("application")) { }
        app.getApplicationInfo().setEnableOnBackInvokedCallback(manifest.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res/android", "enableOnBackInvokedCallback", false));
        web = Robolectric.buildActivity(WebActivity.class).setup().windowFocusChanged(true).get();
        page = WebGuidanceTest.openHome(web);
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getNextStartedActivity();
    }

    @Test
    public void aFailedPageOffersTryAgainAndTheSimpleScreen() {
        WebResourceRequest main = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(WebActivity.HOME); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        shadowOf(web.webView()).getWebViewClient().onReceivedError(web.webView(), main, null);
        assertEquals("Page not loaded", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web.webView()).getReloadInvocations());
        shadowOf(web.webView()).getWebViewClient().onReceivedError(web.webView(), main, null);
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    private void pressBack() {
        ViewRootImpl root = web.getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backGoesToThePageFirstThenSendsTheAppAway() {
        pressBack();
        assertEquals("window.__androidBack ? window.__androidBack() : false",
                shadowOf(web.webView()).getLastEvaluatedJavascript());
        shadowOf(web.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(web).isTaskMovedToBack());
        pressBack();
        shadowOf(web.webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(web).isTaskMovedToBack());
        assertFalse(web.isFinishing());
    }

    @Test
    public void filePickerAndLocationPromptHandBackTheirAnswers() {
        List<Uri[]> picked = new ArrayList<>();
        assertTrue(shadowOf(web.webView()).getWebChromeClient().onShowFileChooser(web.webView(), picked::add, null));
        ShadowActivity.IntentForResult chooser = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        Uri gpx = Uri.parse("content://documents/walk.gpx");
        shadowOf(web).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(gpx));
        assertArrayEquals(new Uri[]{gpx}, picked.get(0));

        List<String> answers = new ArrayList<>();
        shadowOf(web.webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://assistant.example", (origin, allow, retain) -> answers.add(origin + " " + allow));
        ShadowActivity.PermissionsRequest asked = shadowOf(web).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        web.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        shadowOf(web.webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt(
                "https://assistant.example.evil", (origin, allow, retain) -> answers.add(origin + " " + allow));
        assertEquals(List.of("https://assistant.example true", "https://assistant.example.evil false"), answers);
    }

    @Test
    public void bridgeSpeaksVibratesBeepsAndKeepsTheScreenOn() throws Exception {
        assertEquals("{\"app\":\"android\",\"version\":\"1.3\",\"code\":4}", page.info());
        page.speak("Ahoj", "sk-SK");
        shadowOf(Looper.getMainLooper()).idle();
        speechEngineReady();
        assertEquals("Ahoj", spoken());
        assertEquals("sk_SK", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage().toString());
        page.stopSpeaking();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        page.vibrate("[100,-5,9000]");
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new long[]{0, 100, 0, 5000}, vibrator.getPattern());
        page.vibrate("[0,0]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vibrator.isCancelled());
        int tones = CountingAudioTrack.played.get();
        page.beep(3, 10, 5000, true);
        assertTrue(CountingAudioTrack.playedMoreThan(tones));
        page.keepScreenOn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        page.openSimpleScreen();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void bridgeSharesSavesFilesAndStoresSettings() throws Exception {
        assertTrue(page.share("My walk", "2 km"));
        Intent chooser = started();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("2 km", send.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(page.saveFile("walk.gpx", "application/gpx+xml", "<gpx/>"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult create = shadowOf(web).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        Uri target = Uri.parse("content://documents/walk.gpx");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(target, written);
        shadowOf(web).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("<gpx/>", written.toString(StandardCharsets.UTF_8));
        assertEquals("File saved.", ShadowToast.getTextOfLatestToast());

        page.updateSettings("{\"thresholdDeg\":25,\"voice\":\"always\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(25, new Prefs(app).threshold());
        assertEquals(Prefs.VOICE_ALWAYS, new Prefs(app).voice());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
