/*
 * Routes incoming intents. Search intents filter the main list, and browsable VIEW links whose
 * host is password-recovery pass their path to the auth message. The launch intent is handled
 * once, on the first ON_RESUME, behind an app-state flag so that later resumes do not replay it.
 * handleIntent is public, so other intents can be passed to it directly.
 */
package fi.albedor.simplejournal.ui.main.managers;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import app.auth.AuthUtil;

import fi.albedor.simplejournal.ui.main.MainActivity;
import fi.albedor.simplejournal.ui.main.MainActivityAppendix;

public class IntentManager extends MainActivityAppendix {


    public IntentManager(MainActivity mainActivity) {
        super(mainActivity);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

        new StringBuilder().append("initial consumed: ").append(getAppState().isIntentHandled());
        // The initial intent is handled only once
        if (!getAppState().isIntentHandled()) {
            // The flag is set before handling, so a launch intent is not handled again even if
            // handling fails.
            getAppState().setIntentHandled(true);
            handleIntent(activity.getIntent());
        }
    }


    public void handleIntent(Intent intent) {

        logger.logVerbose("handleIntent");
        new StringBuilder().append("handleIntent: ").append(intent);
        new StringBuilder().append("intent: ").append(intent.toUri(0));

        intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            new StringBuilder().append("Received search intent for string: ").append(query);
            getManagers().getMainSearchManager().applyFilter(query);
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.hasCategory("android.intent.category.BROWSABLE")) {
            // Password recovery link

            Uri uri = intent.getData();
            String host = uri.getHost();
            String path = uri.getPath();

            // Path usually starts with a slash, strip it
            if (path != null && !path.isEmpty() && path.charAt(0) == '/')
                path = path.substring(1);

            logger.logVerbose("handleIntent ACTION_VIEW " +host);
            new StringBuilder().append("path:").append(path);
            // For example, a link with host password-recovery and path "/xyz" reaches
            // showAuthMessage as "xyz"; any other host is only logged.
            if ("password-recovery".equals(host)) {
                AuthUtil.getInstance().showAuthMessage(path);
            }
        }

        // Intents matching neither branch fall through to here without effect.
        logger.logVerbose("handleIntent done");
    }
}
