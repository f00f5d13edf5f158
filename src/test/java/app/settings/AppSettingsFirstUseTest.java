/*
 * Checks that the first-use date from AppSettings is stamped no earlier than the test start and
 * stays the same when a second AppSettings instance reads it later.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

/** The backup reminder counts from the first use: stamped on the first ask, then kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppSettingsFirstUseTest {

    @Test
    public void firstUseIsStampedOnceAndKept() throws Exception {
        long before = System.currentTimeMillis();
        Date first = new AppSettings(RuntimeEnvironment.getApplication()).getFirstUseDate();
        assertTrue(first.getTime() >= before);
        // The pause ensures that a date stamped again on the second read would differ, so the
        // equality check would catch it.
        Thread.sleep(5);
        Date again = new AppSettings(RuntimeEnvironment.getApplication()).getFirstUseDate();
        assertEquals(first, again);
    }
}
