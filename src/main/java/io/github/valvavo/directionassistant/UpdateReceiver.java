/*
 * Handles the broadcast from the installer session's PendingIntent. A pending-user-action status
 * starts the system confirmation intent it carries. Any other non-success status shows a toast
 * with the installer's message, or the numeric status when there is none. A missing status extra
 * counts as failure.
 */
package io.github.valvavo.directionassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

/** Receives the PackageInstaller session status. A session commit only reports
 *  its outcome through the intent; for user-action confirmations that is the
 *  STATUS_PENDING_USER_ACTION case carrying the system install prompt intent,
 *  which MUST be started, or the update never installs. The success case
 *  needs no handling. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // Lang.wrap's context is used only for the toast and its string; the activity launch uses
        // the original context.
        Context localized = Lang.wrap(ctx);
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed overload is used on API 33 and later; older releases go through the
            // deprecated untyped call.
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : legacyIntentExtra(intent);
            if (confirmation != null) {
                // From a receiver context every launch needs the NEW_TASK flag.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(confirmation);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // A null or empty message falls back to the status number, so the toast never shows
            // blank text.
            if (msg == null || msg.isEmpty()) msg = String.valueOf(status);
            Toast.makeText(localized, localized.getString(R.string.update_install_failed, msg),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** The typed getParcelableExtra overload only exists from API 33. */
    @SuppressWarnings("deprecation")
    private static Intent legacyIntentExtra(Intent intent) {
        // Returns null when the extra is absent, which onReceive treats as nothing to launch.
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
