/*
 * Runs VersionUpgrader when the app's own package is replaced or when the app's own update
 * broadcast arrives. Any other action falls through the switch and nothing happens.
 */
package fi.albedor.simplejournal.system.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.migration.VersionUpgrader;

public class PackageBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_MY_PACKAGE_REPLACED:
            case "fi.albedor.simplejournal.BROADCAST_APP_UPDATED":
                // Run the version upgrade after the app has been updated
                onPackageReplaced(context, intent);
                break;
        }
    }

    private void onPackageReplaced(Context context, Intent intent) {
        new StringBuilder().append("My package replaced! ").append(intent);
        // The upgrade runs synchronously inside onReceive, on the thread that delivered the
        // broadcast.
        VersionUpgrader upgrader = new VersionUpgrader(context);
        upgrader.upgrade(context);
    }
}
