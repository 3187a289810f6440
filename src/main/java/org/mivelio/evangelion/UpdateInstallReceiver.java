package org.mivelio.evangelion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the install session status; forwards it to the running activity or stores a message for it. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        MainActivity foreground = MainActivity.current.get();
        // A running activity handles the result itself. Otherwise a message is saved for the next
        // launch.
        if (foreground != null) { foreground.updateInstallResult(intent); return; }
        // A missing status is treated as failure.
        int status = intent.getIntExtra(android.content.pm.PackageInstaller.EXTRA_STATUS,
            android.content.pm.PackageInstaller.STATUS_FAILURE);
        // Both branches clear installInProgress. STATUS_PENDING_USER_ACTION asks the user to confirm again; every
        // other status gets a final message.
        if (status == android.content.pm.PackageInstaller.STATUS_PENDING_USER_ACTION) context.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit()
            .putString("installMessage", "Tap Install update again to confirm installation.")
            .putBoolean("installInProgress", false).apply();
        else context.getSharedPreferences("app-updates", Context.MODE_PRIVATE).edit()
            .putString("installMessage", status == android.content.pm.PackageInstaller.STATUS_SUCCESS
                ? "Update installed." : "Update was not installed. You can try again.")
            .putBoolean("installInProgress", false).apply();
    }
}
