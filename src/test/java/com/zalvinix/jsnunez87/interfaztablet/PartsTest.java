/*
 * Three independent checks that need no running trip, which is why the class does not extend
 * HostedTest. The first drives CameraPreview's surface callbacks against a shadowed camera, the
 * second opens LocalStudentsDb over a database file already marked with a version number, and the
 * third round-trips int arrays through SharedPreferences with ConvertArrayString.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.ConvertArrayString;
import com.zalvinix.jsnunez87.interfaztablet.Video.CameraPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The camera preview control, int arrays kept in preferences and the students' local database. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void thePreviewShowsTheCameraItIsGivenAndReleasesIt() {
        // Registers camera id 0 with default info so that Camera.open(0) and a later camera switch
        // have a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Camera camera = Camera.open(0);
        CameraPreview preview = new CameraPreview(AppHost.app(), camera);

        // The surface callbacks are called directly, with the preview's own holder field, instead
        // of being triggered by a real surface.
        preview.surfaceCreated(preview.holder);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(preview.holder, shadowOf(camera).getPreviewDisplay());
        // Destroying the surface both stops the preview and releases the camera, as the two checks
        // that follow expect.
        preview.surfaceDestroyed(preview.holder);
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());

        // With only camera 0 registered, a camera switch still ends with id 0 as the last camera
        // opened.
        preview.cambiarCamara();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aStudentsDatabaseOfANewerVersionIsRebuiltWhenOpened() {
        // Creates the file under the name the helper uses and sets its version to 2 before the
        // helper ever opens it, so the helper finds a version that differs from its own. The
        // assertion expects it to come back with an empty attendance column rather than fail.
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(AppHost.app().getDatabasePath(LocalStudentsDb.DATABASE_NAME), null);
        newer.setVersion(2);
        newer.close();
        assertTrue(new LocalStudentsDb(AppHost.app()).getInfoAsistencia().get("Id_Estudiante").isEmpty());
    }

    @Test
    public void anIntArraySurvivesTheRoundTripThroughPreferences() {
        // Each int is written followed by ';', so {3, 7} becomes "3;7;", and the same string is
        // returned and stored in MyPrefsFile under the given key.
        assertEquals("3;7;", ConvertArrayString.convertArrayToString(new int[]{3, 7}, AppHost.app(), "paradas"));
        assertEquals("3;7;", AppHost.prefs("MyPrefsFile").getString("paradas", null));
        assertArrayEquals(new int[]{3, 7}, ConvertArrayString.loadFromPreferences(AppHost.app(), "paradas"));
        // A key that was never saved loads as an empty array, not null.
        assertArrayEquals(new int[0], ConvertArrayString.loadFromPreferences(AppHost.app(), "nunca_guardada"));
        // Saving an empty array and loading it back also gives an empty array.
        ConvertArrayString.convertArrayToString(new int[0], AppHost.app(), "paradas");
        assertArrayEquals(new int[0], ConvertArrayString.loadFromPreferences(AppHost.app(), "paradas"));
    }
}
