package fi.albedor.simplejournal;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;

import app.auth.AuthUtil;
import app.billing.ProStatusManager;
import authstate.AppState;
import fi.albedor.simplejournal.ui.main.managers.RefreshManager;

/**
 * Robolectric gives each test a new application but keeps the process-wide singletons: this
 * drops them after a test, as a new process would start without them, and releases every use of
 * the shared database helper so the next test opens its own database.
 */
public final class TestProcess {

    private TestProcess() {
    }

    public static void reset() throws Exception {
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        for (int n = (int) count.get(null); n > 0; n--) {
            OpenHelperManager.releaseHelper();
        }
        AppState.instance = null;
        for (Class<?> c : new Class<?>[] {ProStatusManager.class, AuthUtil.class}) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field recreate = RefreshManager.class.getDeclaredField("recreateState");
        recreate.setAccessible(true);
        recreate.set(null, 0);
    }
}
