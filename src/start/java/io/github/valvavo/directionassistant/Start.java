/*
 * The start. The app's host here is Robolectric: this resolves the launcher activity from the real
 * manifest as the system would, opens it with the real resources, opens the simple screen from
 * it, and prints what each screen shows. Settings, as system properties:
 *   start.lang=sk|en     the language, stored through Prefs before the launch;
 *   start.updates=DIR    the folder that LocalUpdateServer serves as the update server; with it
 *                        the start also runs "Check for update" from the settings.
 * Run: mvn -q test -Dtest=Start [-Dstart.lang=sk] [-Dstart.updates=DIR]
 */
package io.github.valvavo.directionassistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Walks the app once from launch to the update install; after each action, settle() lets worker
 * tasks and main-thread posts run before anything is read, and dialog() prints and answers
 * whatever dialog came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The dialog that dialog() printed last. getLatestAlertDialog keeps returning the same dialog
     * until a newer one is created, so this field is what lets a later call return null instead of
     * printing it twice.
     */
    private AlertDialog lastShown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String lang = System.getProperty("start.lang");
        if (lang != null) new Prefs(app).setLang(lang);
        String updates = System.getProperty("start.updates");
        // Updater.net is static, so this server answers every update request made in the run;
        // without start.updates it serves target/no-updates.
        Updater.net = new LocalUpdateServer(Path.of(updates != null ? updates : "target/no-updates"));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named by the launcher intent is loaded by name and built with that intent; the
        // cast assumes it is WebActivity and throws ClassCastException otherwise.
        WebActivity web = (WebActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        settle();
        System.out.println("== " + web.getLocalClassName() + ": " + web.getTitle());
        WebView view = web.webView();
        System.out.println("loaded URL: " + shadowOf(view).getLastLoadedUrl());
        // When no new dialog is showing, dialog() prints nothing, presses nothing and returns
        // null, so the run goes on either way.
        dialog("auto-check", DialogInterface.BUTTON_NEGATIVE);
        // There is no web engine or network here, so the main page fails as it would offline.
        shadowOf(view).getWebViewClient().onPageStarted(view, WebActivity.HOME, null);
        // onPageStarted comes first, so the client sees the start and the failure of the same HOME
        // load. The code -2 is WebViewClient.ERROR_HOST_LOOKUP.
        shadowOf(view).getWebViewClient().onReceivedError(view, mainFrame(), new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        dialog("page", DialogInterface.BUTTON_NEGATIVE);

        // Pops the intent the web screen started after the negative press; MainActivity is built
        // from it so its extras reach the simple screen.
        Intent simple = shadowOf(web).getNextStartedActivity();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, simple).setup();
        MainActivity main = controller.get();
        settle();
        System.out.println("== " + main.getLocalClassName() + ": " + main.getTitle());
        for (int id : new int[]{R.id.title, R.id.status_main, R.id.status_sub, R.id.last_message,
                R.id.button_start, R.id.button_set_direction, R.id.button_settings, R.id.hint,
                R.id.version}) {
            TextView v = main.findViewById(id);
            // Each view prints under its resource entry name; only a Button that is disabled gets
            // the marker.
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + v.getText()
                    + (v instanceof Button && !v.isEnabled() ? " (disabled)" : ""));
        }
        main.findViewById(R.id.button_settings).performClick();
        // Press 0 prints the settings list and leaves it open, because one of its items is clicked
        // next.
        AlertDialog settings = dialog("settings", 0);
        if (updates == null) return;

        // Clicks the last settings item, so this step relies on "Check for update" staying at the
        // end of the list.
        shadowOf(settings).clickOnItem(shadowOf(settings).getItems().length - 1);
        settle();
        // The positive press answers the check result; if no result dialog shows, the run ends
        // here.
        if (dialog("check", DialogInterface.BUTTON_POSITIVE) == null) return;
        // A further dialog appears when installs from this app are not yet allowed; its positive
        // button starts the settings screen whose action and data are printed.
        if (dialog("update", DialogInterface.BUTTON_POSITIVE) != null) {
            Intent asked = shadowOf(main).getNextStartedActivity();
            System.out.println("opened: " + asked.getAction() + " " + asked.getData());
            System.out.println("(the user allows installs from this app)");
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // The grant is followed by pause and resume, standing for the return from that
            // settings screen; the install carries on from there, as the next dialog shows.
            controller.pause().resume();
            settle();
            dialog("update", 0);
        }
        // Lists the installer sessions this app opened; when no install was started, nothing
        // prints.
        for (PackageInstaller.SessionInfo session
                : app.getPackageManager().getPackageInstaller().getMySessions()) {
            System.out.println("installer session " + session.getSessionId() + " committed for "
                    + session.getAppPackageName()
                    + " (Robolectric's installer answers a commit without a status)");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Prints the newest dialog if it is showing and new, then presses the given button (0: none). */
    private AlertDialog dialog(String what, int press) throws InterruptedException {
        // getLatestAlertDialog still returns the newest dialog after it is dismissed, hence the
        // isShowing check.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (d == null || d == lastShown || !d.isShowing()) return null;
        lastShown = d;
        ShadowAlertDialog s = shadowOf(d);
        System.out.println("[" + what + " dialog] " + (s.getTitle().length() > 0 ? s.getTitle() + ": " : "")
                + s.getMessage());
        if (d.getListView() != null) {
            for (CharSequence item : s.getItems()) System.out.println("  - " + item);
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = d.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("  [" + button.getText() + "]" + (which == press ? " <- pressed" : ""));
            }
        }
        // 0 can mean "no press" because the button constants are negative: BUTTON_POSITIVE is -1
        // and BUTTON_NEGATIVE is -2.
        if (press != 0) {
            d.getButton(press).performClick();
            settle();
        }
        return d;
    }

    /** Lets the update worker finish its queued work and the main thread run what it posted. */
    private static void settle() throws InterruptedException {
        // Three rounds cover work that bounces between threads, such as a worker task whose posted
        // result queues more worker work; a longer chain would still be unfinished on return.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The marker sits behind everything already queued. With an executor that runs tasks
            // in order, its countdown means the earlier tasks are done.
            Updater.executor.execute(done::countDown);
            // The boolean result is ignored: after 30 seconds the round goes on as if the worker
            // had finished.
            done.await(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static WebResourceRequest mainFrame() {
        // A GET for HOME with isForMainFrame true, which is how a WebViewClient tells a failed
        // page from a failed resource inside it.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(WebActivity.HOME); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
