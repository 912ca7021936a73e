/*
 * Drives the attendance list through the trip screen on the test host: each test sets the clock
 * hour, starts a trip, opens the list from the trip screen's list button and works on row views
 * that the grid's adapter builds on demand. The morning test boards the first stop's students,
 * marks one absent and checks the route's logged statuses. The afternoon test checks that back is
 * refused until a review, that saving needs every temperature, and that the trip-start push goes
 * out once even after the list is reopened.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity.AttendanceListActivity;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Map;

/** The attendance list. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceListTest extends HostedTest {

    /**
     * Takes the next started activity as the list, so call it right after the click and before
     * anything else starts a screen.
     */
    private static AttendanceListActivity openList(AppHost.Trip trip) {
        trip.activity().findViewById(R.id.boton_lista).performClick();
        return AppHost.next(AttendanceListActivity.class).get();
    }

    private static GridView grid(AttendanceListActivity list) {
        return (GridView) list.findViewById(R.id.gridView1);
    }

    /**
     * Builds a row straight from the adapter with no view to recycle, so each call gives a new
     * view for that position; clicks act through the listeners the adapter attached.
     */
    private static View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static void save(GridView grid) {
        // The save button lives in the last row, so count minus one picks it: with 3 rows that is
        // position 2. Idling lets the dialogs and writes the save posts appear before the test
        // checks them.
        row(grid, grid.getAdapter().getCount() - 1).findViewById(R.id.confAsistenciaBtt).performClick();
        AppHost.idle();
    }

    @Test
    public void theMorningListShowsTheCompletedStudentsAndLogsAChange() {
        // Hour 7 puts the trip in the morning run that this list test relies on.
        AppHost.setHour(7);
        // Without temperatures the rows' temperature views are taken out once.
        AppHost.write("COL01/Info/Config/request_temperature", false);
        AppHost.Trip trip = AppHost.startTrip(0);
        // Stops at the first stop and boards its students, so the list afterwards holds completed
        // entries.
        trip.activity().findViewById(R.id.boton_parada).performClick();
        AppHost.next(OnStopActivity.class).get().findViewById(R.id.boton_abordar).performClick();

        GridView grid = grid(openList(trip));
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Ana Torres", ((TextView) row(grid, 1).findViewById(R.id.cell_module_message_student_name)).getText().toString());
        row(grid, 1).findViewById(R.id.radioNoEsta).performClick();
        save(grid);
        // Confirms the dialog the save opens before the logged statuses are read.
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        // The absence of E101 shows up among route R1's logged statuses.
        assertTrue(TripTest.statuses("R1").contains("Parada:0:1:N:E101:0"));
    }

    @Test
    public void theFirstAfternoonReviewTakesTemperaturesSendsAbsencesAndStartsTheTripOnce() {
        // Hour 14 makes this an afternoon trip, which gives 6 rows here against 3 in the morning
        // test.
        AppHost.setHour(14);
        AppHost.Trip trip = AppHost.startTrip(0);
        AttendanceListActivity list = openList(trip);
        GridView grid = grid(list);
        assertEquals(6, grid.getAdapter().getCount());

        // Before the first review, back leaves the list open and shows a warning toast instead.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals(list.getString(R.string.warning_need_to_review_atendance), ShadowToast.getTextOfLatestToast());

        // Pending in afternoon stop order: E103, E104, E102, E101.
        row(grid, 2).findViewById(R.id.radioNoEsta).performClick();
        // One absence alone can't be saved while temperatures are still unset.
        save(grid);
        assertEquals("Debes completar los registros de temperatura antes de continuar", ShadowToast.getTextOfLatestToast());

        // Positions 1 to 4 follow the pending order: row 1 is E103 (low), row 2 E104 (absent), row
        // 3 E102 (low), row 4 E101 (high).
        row(grid, 1).findViewById(R.id.lowTemperatureButton).performClick();
        row(grid, 3).findViewById(R.id.lowTemperatureButton).performClick();
        row(grid, 4).findViewById(R.id.highTemperatureButton).performClick();
        // A high temperature raises an alert dialog at once.
        assertEquals("¡ALERTA!", shadowOf(AppHost.dialog()).getTitle().toString());
        save(grid);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        // Temperatures are stored under today's date string with a -PM suffix.
        Map<?, ?> temperatures = (Map<?, ?>) AppHost.read("COL01/Comunicacion/Respuestas/TemperaturaPorFecha/" + Ctes.getDateString() + "-PM");
        assertEquals(">37.5", temperatures.get("E101"));
        assertEquals("<37.5", temperatures.get("E103"));
        // The absent student E104 gets no temperature entry.
        assertFalse(temperatures.containsKey("E104"));
        assertTrue(TripTest.statuses("R1").contains("Parada:1:0:N:E104:0"));
        // The start push lists the riding students in order and leaves out the absent E104.
        AppHost.waitForPush("start_pm todos;E103;E102;E101;");
        assertTrue(list.isFinishing());

        // A second opening shows 3 rows and lets back close the list, while the start push still
        // appears only once.
        AttendanceListActivity second = openList(trip);
        assertEquals(3, grid(second).getAdapter().getCount());
        second.onBackPressed();
        assertTrue(second.isFinishing());
        AppHost.idle();
        assertEquals(1, Collections.frequency(AppHost.pushes(), "start_pm todos;E103;E102;E101;"));
    }
}
