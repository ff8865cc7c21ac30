/*
 * Runs "Check for update" end to end from the simple screen's settings against files written into
 * a temporary folder, which LocalUpdateServer serves in place of the network. Updater.executor
 * runs tasks on the calling thread, and latest() idles the main looper before reading the newest
 * dialog. publish writes version.json with a chosen version code and hash, while the APK bytes
 * stay fixed, so each test picks a matching or a wrong hash. The last test calls UpdateReceiver
 * directly with installer status intents.
 */
package io.github.valvavo.directionassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** "Check for update" from the simple screen's settings, served by the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The hash published for these bytes has to match Updater.sha256 of the same array.
     */
    private final byte[] apk = "an apk".getBytes(StandardCharsets.UTF_8);

    @Before
    public void serveFolder() throws Exception {
        WebGuidanceTest.noServiceYet();
        // Runnable::run makes worker tasks run on the calling thread, so their results wait only
        // on the main looper.
        Updater.executor = Runnable::run;
        Updater.net = new LocalUpdateServer(folder.getRoot().toPath());
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
        // Stored before any screen is built.
        new Prefs(RuntimeEnvironment.getApplication()).setAutoUpdate(false);
    }

    private void publish(int versionCode, String sha256) throws Exception {
        Files.writeString(new File(folder.getRoot(), "version.json").toPath(),
                "{\"versionCode\":" + versionCode + ",\"versionName\":\"1.4\",\"apk\":\"app.apk\","
                        + "\"sha256\":\"" + sha256 + "\",\"notes_en\":\"Steadier.\",\"notes_sk\":\"Stabilnejšie.\"}");
    }

    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String checkNow(ActivityController<MainActivity> screen) {
        screen.get().findViewById(R.id.button_settings).performClick();
        AlertDialog settings = latest();
        // The last settings item starts the check.
        shadowOf(settings).clickOnItem(shadowOf(settings).getItems().length - 1);
        return shadowOf(latest()).getMessage().toString();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndCommitted() throws Exception {
        publish(5, Updater.sha256(apk));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Code 5 is newer than the installed build; the English notes follow a blank line.
        assertEquals("Version 1.4 is available, you have 1.3.\n\nSteadier.", checkNow(screen));
        // Installs are not yet allowed, so the positive button leads to a request to allow them
        // rather than to a download.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_allow),
                shadowOf(latest()).getMessage().toString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen.get()).getNextStartedActivity();
        // The second positive button opens the system page for allowing this app's installs.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(screen.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting and then pausing and resuming stands for the return from that page; the install
        // then starts and opens one session.
        screen.pause().resume();
        assertEquals("Installing the update…", shadowOf(latest()).getMessage().toString());
        PackageInstaller installer = screen.get().getPackageManager().getPackageInstaller();
        assertEquals(1, installer.getMySessions().size());
    }

    @Test
    public void wrongChecksumIsRefusedAndEqualVersionIsLatest() throws Exception {
        // 64 zeros are a well-formed hash that the APK bytes do not match; installs are allowed up
        // front so the download runs at once.
        publish(5, "0".repeat(64));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        checkNow(screen);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("The update could not be downloaded.", shadowOf(latest()).getMessage().toString());
        // The refused APK never reaches the installer.
        assertEquals(0, screen.get().getPackageManager().getPackageInstaller().getMySessions().size());
        // Dismissed so the next check starts with no dialog up.
        latest().dismiss();
        // Version code 4 does not count as newer, so the check reports the installed version.
        publish(4, Updater.sha256(apk));
        assertEquals("You have the latest version (1.3).", checkNow(screen));
    }

    @Test
    public void receiverReportsEachInstallerStatus() {
        UpdateReceiver receiver = new UpdateReceiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // PENDING_USER_ACTION starts the confirm intent carried in EXTRA_INTENT.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(confirm.getAction(), started.getAction());
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "signatures differ"));
        // A failure status shows a toast with the installer's message appended.
        assertEquals("The update could not be installed: signatures differ", ShadowToast.getTextOfLatestToast());
    }
}
