/*
 * Drives the update dialogs on the UI thread and runs network and install work on
 * Updater.executor. check() fetches version info, records the check time only on success and
 * offers any newer version. startUpdate() refuses while busy. Without install permission it sends
 * the user to the unknown-sources settings and parks the Info in pendingUpdate, which onResume()
 * installs once permission is granted. Worker results return through runOnUiThread and stop early
 * if the activity is finishing or destroyed.
 */
package io.github.valvavo.directionassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/** The in-app update dialogs (check now / update to version / allow unknown
 *  sources / downloading / installing / failed). Fetching and installing are
 *  done by the Updater class. */
final class UpdateFlow {
    /** Skip the automatic background check if one ran within this interval. */
    static final long CHECK_EVERY_MS = 6L * 60 * 60 * 1000;

    private final Activity activity;
    private final Prefs prefs;
    /**
     * Supplied by the owner; while it returns true, automatic checks are skipped and an install is
     * refused.
     */
    private final BooleanSupplier busy;
    /**
     * Set only when the user leaves for the permission screen; onResume consumes and clears it.
     */
    private Updater.Info pendingUpdate;
    /**
     * Held in a field so the worker's UI callback can dismiss it.
     */
    private AlertDialog updateProgress;

    UpdateFlow(Activity activity, Prefs prefs, BooleanSupplier busy) {
        this.activity = activity;
        this.prefs = prefs;
        this.busy = busy;
    }

    /** Call from onResume: resume the update install once the user comes
     *  back from the "allow unknown sources" settings screen. */
    void onResume() {
        // If the user returns without granting permission, pendingUpdate is kept, so a later
        // resume after granting still installs.
        if (pendingUpdate != null
                && activity.getPackageManager().canRequestPackageInstalls()) {
            Updater.Info info = pendingUpdate;
            pendingUpdate = null;
            downloadAndInstall(info);
        }
    }

    /** At most once per CHECK_EVERY_MS, only with auto-update on, and never
     *  while busy. Failures are silent; the prompt only appears when there is
     *  actually something to install. */
    void maybeCheck() {
        if (!prefs.autoUpdate() || busy.getAsBoolean()) return;
        // Example: a last check 5 hours ago gives 18,000,000 ms, below the 21,600,000 ms interval,
        // so the call is skipped; failed fetches never set the timestamp, so they are retried.
        if (System.currentTimeMillis() - prefs.lastUpdateCheck() < CHECK_EVERY_MS) return;
        check(false);
    }

    /** A simple one-button information dialog. */
    private void info(String msg) {
        new AlertDialog.Builder(activity)
                .setMessage(msg).setPositiveButton(R.string.close, null).show();
    }

    /** Fetch version.json off the main thread + compare, then offer "Update ...".
     *  showDialogs (manual check) additionally shows a spinner while fetching
     *  and reports failure / "up to date"; the background check stays silent
     *  unless a newer version exists. */
    void check(boolean showDialogs) {
        AlertDialog spinner = showDialogs
                ? new AlertDialog.Builder(activity).setMessage(R.string.update_checking)
                    .setCancelable(false).show() : null;
        Updater.executor.execute(() -> {
            Updater.Info info;
            // fetchInfo reports bad JSON as IOException; every failure, including runtime ones,
            // becomes null and is treated as a failed check.
            try { info = Updater.fetchInfo(); } catch (IOException | RuntimeException e) { info = null; }
            final Updater.Info result = info;
            activity.runOnUiThread(() -> {
                // The spinner is dismissed before the activity-state check, so it is closed even
                // when nothing else is shown.
                if (spinner != null) spinner.dismiss();
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (result == null) {
                    if (showDialogs) info(activity.getString(R.string.update_failed));
                    return;
                }
                // Recorded only after a successful fetch, whatever the comparison result.
                prefs.setLastUpdateCheck(System.currentTimeMillis());
                // When nothing is newer, only a manual check says so, with the installed version.
                if (Updater.isNewer(result)) offerUpdate(result);
                else if (showDialogs) info(activity.getString(
                        R.string.update_latest, BuildConfig.VERSION_NAME));
            });
        });
    }

    private void offerUpdate(Updater.Info info) {
        // trim() strips whitespace left at the ends of the formatted message, such as when the
        // notes are empty.
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.update_title, info.versionName))
                .setMessage(activity.getString(R.string.update_available,
                        info.versionName, BuildConfig.VERSION_NAME, info.notes(activity)).trim())
                .setPositiveButton(R.string.update_now, (d, w) -> startUpdate(info))
                .setNegativeButton(R.string.later, null).show();
    }

    private void startUpdate(Updater.Info info) {
        // Don't start an install while busy.
        if (busy.getAsBoolean()) {
            // Busy is checked again at click time because the offer dialog may have stayed open
            // while work started.
            info(activity.getString(R.string.update_running));
            return;
        }
        // Without permission to request installs, the session could not be committed, so the user
        // is asked to allow it first.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.update_allow_title)
                    .setMessage(R.string.update_allow)
                    .setPositiveButton(R.string.open_settings, (d, w) -> {
                        // Install proceeds automatically when the user returns.
                        pendingUpdate = info;
                        // The package: URI opens this app's own entry in the unknown-sources
                        // settings.
                        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName())));
                    })
                    .setNegativeButton(R.string.later, null).show();
            return;
        }
        downloadAndInstall(info);
    }

    private void downloadAndInstall(Updater.Info info) {
        // Not cancelable, so it stays until the worker finishes and dismisses it.
        updateProgress = new AlertDialog.Builder(activity)
                .setMessage(R.string.update_downloading)
                .setCancelable(false).show();
        Updater.executor.execute(() -> {
            String error = null;
            try {
                // download() rejects a checksum mismatch before install() runs; install() returns
                // once the session is committed, and the final result arrives in UpdateReceiver.
                byte[] apk = Updater.download(info);
                Updater.install(activity.getApplicationContext(), apk);
            } catch (IOException | RuntimeException e) {
                error = activity.getString(R.string.update_download_failed);
            }
            final String failure = error;
            activity.runOnUiThread(() -> {
                // Dismissed and cleared whether or not the activity is still alive.
                if (updateProgress != null) updateProgress.dismiss();
                updateProgress = null;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Success only means the package was handed to the installer, hence the
                // "installing" message.
                info(failure == null ? activity.getString(R.string.update_installing) : failure);
            });
        });
    }
}
