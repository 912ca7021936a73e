/*
 * Drives the stop flow from a running trip. boton_siguiente moves to the next student and
 * boton_parada opens OnStopActivity, whose answer is checked in the route's Log_Status entries,
 * the local attendance database, the pushes and Ruta's completed students. Those entries look like
 * "Parada:a:b:S|N:id:time", with S for boarded or got off and N for not. The several-students
 * screen is opened from the stop screen, filled through its grid adapter and saved from its last
 * cell.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.MultipleStudentsByStop.MultipleStudentsByStopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** At a stop: the countdown screen and several students at one stop. */
@RunWith(RobolectricTestRunner.class)
public class StopTest extends HostedTest {

    private static ActivityController<OnStopActivity> stopAtStudent(AppHost.Trip trip, int next) {
        // Each click on boton_siguiente makes the next student current before the stop is opened.
        // The controller is returned so that callers can pause or resume the stop screen.
        for (int i = 0; i < next; i++) trip.activity().findViewById(R.id.boton_siguiente).performClick();
        trip.activity().findViewById(R.id.boton_parada).performClick();
        return AppHost.next(OnStopActivity.class);
    }

    private static String statusOf(String id) {
        // The id is matched with colons around it, so looking for E10 would not match E101's
        // entry; the first match is returned, or null if none.
        for (String status : TripTest.statuses("R1")) if (status.contains(":" + id + ":")) return status;
        return null;
    }

    @Test
    public void boardedAndNotBoardedAreLoggedPushedAndCompleted() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        stopAtStudent(trip, 0).get().findViewById(R.id.boton_abordar).performClick();
        AppHost.idle();

        String status = statusOf("E101");
        assertTrue(status, status.matches("Parada:0:1:S:E101:\\d+"));
        HashMap<String, ArrayList<String>> local = new LocalStudentsDb(AppHost.app()).getInfoAsistencia();
        // The local database holds the same status string as the remote log, with COL_ASISTENCIA
        // set to "1" for a boarding.
        assertEquals(status, local.get("COL_VALUE_ASISTENCIA").get(0));
        assertEquals("1", local.get("COL_ASISTENCIA").get(0));
        AppHost.waitForPush("abordo E101");
        Ruta ruta = trip.service().ruta;
        // Boarding E101 marks it completed and makes Bruno Díaz the current student.
        assertEquals(Arrays.asList("E101"), Arrays.asList(ruta.completedStudents));
        assertEquals("Bruno Díaz", ruta.getCurrentStudent().nombreCompleto);
        // Pausing and resuming the main screen refreshes the shown name to the new current
        // student.
        trip.main.pause().resume();
        assertEquals("Bruno Díaz", ((TextView) trip.activity().findViewById(R.id.nombre_estudiante)).getText().toString());

        // The offset is 0 again because E102 is now the current student, and not boarding gives an
        // entry with N.
        stopAtStudent(trip, 0).get().findViewById(R.id.boton_noabordar).performClick();
        AppHost.idle();
        assertTrue(statusOf("E102").matches("Parada:1:2:N:E102:\\d+"));
        AppHost.waitForPush("noabordo E102");
        assertEquals(Arrays.asList("E101", "E102"), Arrays.asList(ruta.completedStudents));
    }

    @Test
    public void leavingTheStopWithoutAnswerRollsItBack() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        // Pausing the stop screen without an answer writes NumeroEstudiante back to 0 (the default
        // of -5 shows a value was written), clears BusParado and completes nobody.
        stopAtStudent(trip, 0).pause();

        assertEquals(0, AppHost.prefs("MyPrefsFile").getInt("NumeroEstudiante", -5));
        assertFalse(AppHost.prefs("MyPrefsFile").getBoolean("BusParado", true));
        assertEquals(0, trip.service().ruta.completedStudents.length);
    }

    @Test
    public void afterElevenTheButtonsAskAboutGettingOff() {
        AppHost.setHour(14);
        // At hour 14 the stop screen's buttons ask whether the student got off; the screen is
        // built on its own, without a trip.
        OnStopActivity stop = Robolectric.buildActivity(OnStopActivity.class).setup().get();
        assertEquals(stop.getString(R.string.estudiante_bajo_en_parada), ((Button) stop.findViewById(R.id.boton_abordar)).getText().toString());
        assertEquals(stop.getString(R.string.estudiante_no_bajo_en_parada), ((Button) stop.findViewById(R.id.boton_noabordar)).getText().toString());
    }

    /** Opens the several-students screen from the stop, which Android pauses under it, and returns its grid. */
    private static GridView openSeveralStudents(ActivityController<OnStopActivity> controller) {
        OnStopActivity stop = controller.get();
        // The button is shown by default because the school's allow_multiple_stops setting is only
        // changed in the last test.
        assertEquals(View.VISIBLE, stop.findViewById(R.id.multiple_students_by_stop_button).getVisibility());
        stop.findViewById(R.id.multiple_students_by_stop_button).performClick();
        // The pause is applied by hand so that the stop screen sees the pause and the later resume
        // a real launch would give it.
        controller.pause();
        MultipleStudentsByStopActivity several = AppHost.next(MultipleStudentsByStopActivity.class).get();
        return (GridView) several.findViewById(R.id.gridViewElement);
    }

    private static void save(GridView grid) {
        // The save control sits in the adapter's last cell, which is built and clicked before the
        // confirmation dialog is accepted.
        grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.confAsistenciaBtt).performClick();
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static String name(GridView grid, int position) {
        View row = grid.getAdapter().getView(position, null, grid);
        return ((TextView) row.findViewById(R.id.cell_module_message_student_name)).getText().toString();
    }

    @Test
    public void severalStudentsAtOneStopAreLoggedOneByOneWithTheTimeShared() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        // Two clicks on next make E103 the current student; rows 1 and 2 of the grid are Camila
        // and Diego, and the save control is in the last of its four cells.
        ActivityController<OnStopActivity> stop = stopAtStudent(trip, 2);
        GridView grid = openSeveralStudents(stop);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Camila Rojas", name(grid, 1));
        assertEquals("Diego Rojas", name(grid, 2));
        save(grid);
        // Back on the stop screen, which closes with the stop kept.
        stop.resume();
        // On resume the stop screen finishes itself and NumeroEstudiante reads 1.
        assertTrue(stop.get().isFinishing());
        assertEquals(1, AppHost.prefs("MyPrefsFile").getInt("NumeroEstudiante", 0));

        // Both students are logged as boarded, and the trailing time captured by group 1 must be
        // the same for both.
        Matcher camila = Pattern.compile("Parada:2:3:S:E103:(\\d+)").matcher(statusOf("E103"));
        Matcher diego = Pattern.compile("Parada:3:3:S:E104:(\\d+)").matcher(statusOf("E104"));
        assertTrue(camila.matches() && diego.matches());
        assertEquals(camila.group(1), diego.group(1));
        AppHost.waitForPush("abordo E103");
        AppHost.waitForPush("abordo E104");
    }

    @Test
    public void anAfternoonStopLogsOnlyTheStudentsWhoGotOff() {
        AppHost.setHour(14);
        AppHost.Trip trip = AppHost.startTrip(0);
        // In the afternoon the first stop opens with Diego in row 2, and radioNoEsta marks him as
        // not having got off.
        GridView grid = openSeveralStudents(stopAtStudent(trip, 0));
        assertEquals("Diego Rojas", name(grid, 2));
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.radioNoEsta).performClick();
        save(grid);

        assertTrue(statusOf("E103").matches("Parada:0:1:S:E103:\\d+"));
        // Diego has no status entry and no push ends with his id, while Camila's got-off entry and
        // push are there.
        assertEquals(null, statusOf("E104"));
        AppHost.waitForPush("abordo E103");
        List<String> pushes = AppHost.pushes();
        assertFalse(pushes.toString(), pushes.stream().anyMatch(p -> p.endsWith("E104")));
    }

    @Test
    public void withoutTheSettingTheSeveralStudentsButtonStaysHidden() {
        AppHost.setHour(7);
        // With allow_multiple_stops set to false, the several-students button is gone from the
        // stop screen.
        AppHost.write("COL01/Info/Config/allow_multiple_stops", false);
        AppHost.Trip trip = AppHost.startTrip(0);
        OnStopActivity stop = stopAtStudent(trip, 2).get();
        assertEquals(View.GONE, stop.findViewById(R.id.multiple_students_by_stop_button).getVisibility());
    }
}
