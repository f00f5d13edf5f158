/*
 * Checks that a location fix reported while the editor is open ends up on the saved entry. The
 * test turns location tags on, grants both location permissions and enables the GPS and network
 * providers on the shadowed location manager. It then creates LocationService itself and registers
 * its binder, so the editor's bindService connects to it. After that it opens a new-entry editor,
 * simulates a GPS fix, types text, saves and reads the location back from the database. The main
 * looper is idled after each step so that posted callbacks run before the next assertion.
 */
package fi.albedor.simplejournal.system.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.JournalDbHelper;
import fi.albedor.simplejournal.R;
import fi.albedor.simplejournal.db.model.Entry;
import fi.albedor.simplejournal.ui.editnote.EditNoteActivity;
import fi.albedor.simplejournal.ui.editor.EditorEditText;

/**
 * With location tags on and the permission granted, the editor binds the location service and a
 * new entry saved there carries the fix the location manager reported.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @After
    public void tearDown() throws Exception {
        // Releases the database helper and process-wide singletons, so the next test starts with a
        // fresh database.
        fi.albedor.simplejournal.TestProcess.reset();
    }

    @Test
    public void newEntryIsTaggedWithTheReportedLocation() {
        Application app = RuntimeEnvironment.getApplication();
        JournalDbHelper db = OpenHelperManager.getHelper(app, JournalDbHelper.class);
        // commit writes synchronously, so the editor created below reads the setting as on.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("location_tags", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are enabled, so whichever one the service asks for can deliver the
        // simulated fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // The system creates the service and hands its binder to the editor's bindService.
        Intent serviceIntent = new Intent(app, LocationService.class);
        // create() runs onCreate before onBind, as the system would.
        LocationService service = Robolectric.buildService(LocationService.class, serviceIntent).create().get();
        IBinder binder = service.onBind(serviceIntent);
        // Without this, Robolectric would give the editor's connection no binder, and the service
        // would never reach the editor.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocationService.class), binder);

        EditNoteActivity activity = Robolectric.buildActivity(EditNoteActivity.class,
                new Intent("custom.action.new").setClass(app, EditNoteActivity.class)).setup().get();
        // Runs the onServiceConnected callback that the bind posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one connection shows that the editor bound the service once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        fix.setAccuracy(12f);
        // The fix is stamped with the current time, so it is as fresh as the entry being written.
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the listeners registered on the shadowed manager; the idle that
        // follows runs the callbacks they post.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        EditorEditText editText = activity.findViewById(R.id.entryText);
        Editable editable = editText.getText();
        // Text is needed because an empty new entry is not stored, and there would be no entry to
        // read back.
        editable.insert(editable.length(), "At the market square");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_save_entry);
        shadowOf(Looper.getMainLooper()).idle();

        // The database is fresh, so the entry just saved is the only row.
        Entry stored = Entry.getAll(db).get(0);
        Location place = stored.getLocation();
        assertNotNull(place);
        // The tolerances allow for a small rounding loss when the coordinates are stored and read
        // back.
        assertEquals(60.17, place.getLatitude(), 1e-6);
        assertEquals(24.94, place.getLongitude(), 1e-6);
        assertEquals(12.0, place.getAccuracy(), 1e-3);
    }
}
