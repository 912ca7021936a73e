/*
 * Exercises the home cards of ModuleSelectorActivity and the screens they open, on the test host
 * at hour 7. openCards logs in, launches the app and waits until the geo zone is stored, so that
 * driver, school and route data are in the preferences before any card is tapped. click idles
 * after each tap so that the dialogs and activities it posts are ready. The tests cover the stored
 * profile and backup on opening, the version and update dialogs, choosing a route to start, the
 * news and absence reason screens, and reordering a route's students; results are checked in
 * preferences, dialogs, toasts and database paths.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.MessagesModule.MessageModuleActivity;
import com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule.ReviewAttendanceReportActivity;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.WebBackEnds;

/** The home cards (ModuleSelectorActivity) and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest extends HostedTest {

    @Before
    public void setUp() {
        AppHost.setHour(7);
    }

    /** Opens the app with a session and no trip, which shows the cards; waits for the driver's data. */
    private static ModuleSelectorActivity openCards() {
        AppHost.loggedIn();
        AppHost.launch();
        ModuleSelectorActivity cards = AppHost.next(ModuleSelectorActivity.class).get();
        AppHost.waitFor("the school's data", () -> AppHost.prefs("PreferenciasUsuario").contains("KEY_STRING_GEO_ZONE"));
        return cards;
    }

    /**
     * Taps and then idles, so whatever the tap posts is ready for the next step.
     */
    private static void click(View view) {
        view.performClick();
        AppHost.idle();
    }

    @Test
    public void openingTheCardsStoresTheDriverSchoolAndRoutesReportsTheVersionAndBacksUp() {
        LocationAppDatabase database = LocationAppDatabase.getAppDatabase(AppHost.app());
        LocationLog row = new LocationLog();
        row.setKey("k0");
        // An old log row stored before opening; opening the cards backs it up and empties the
        // table.
        database.locationLogDao().insertAll(row);
        openCards();
        AppHost.waitFor("the backup of the old row", () -> database.locationLogDao().countRegisters() == 0);
        assertTrue(WebBackEnds.backedUp().containsKey("k0"));
        Map<String, ?> stored = AppHost.prefs("PreferenciasUsuario").getAll();
        assertEquals("Carlos", stored.get("Nombres_Conductor"));
        assertEquals("3007654321", stored.get("Telefono_Monitor"));
        assertEquals("R1,R2", stored.get("Ids_Rutas"));
        assertEquals("Ruta 1 Norte,Ruta 2 Sur", stored.get("Descripcion"));
        assertEquals("Colegio Los Andes", stored.get("Nombre_Colegio"));
        assertEquals("4.6880,-74.0490;4.6880,-74.0470;4.6860,-74.0470;4.6860,-74.0490", stored.get("KEY_STRING_GEO_ZONE"));
        // The stored latest code 1 matches the installed VersionCode 1 reported below.
        assertEquals(1, stored.get("max_version_code"));

        // The app reports its own version under the monitor's node.
        Map<?, ?> version = (Map<?, ?>) AppHost.read("Monitor/monitor-laura/Version");
        assertEquals("1.0", version.get("Version"));
        assertEquals(1L, version.get("VersionCode"));
    }

    @Test
    public void theUpdateCardComparesTheLatestVersionWithTheInstalledOne() {
        ModuleSelectorActivity cards = openCards();
        click(cards.findViewById(R.id.cv_actualizar_app));
        assertEquals("Ya estas al día!", shadowOf(AppHost.dialog()).getTitle().toString());

        // Raising the stored latest code to 2, above the installed 1, turns the dialog into an
        // update offer.
        AppHost.prefs("PreferenciasUsuario").edit().putInt("max_version_code", 2).commit();
        click(cards.findViewById(R.id.cv_actualizar_app));
        assertEquals("Actualización Disponible", shadowOf(AppHost.dialog()).getTitle().toString());
    }

    @Test
    public void aNewerVersionAsksForTheUpdateAndAMandatoryOneCannotBeDismissed() {
        Map<String, Object> version = new HashMap<>();
        version.put("VersionCode", 2);
        version.put("MaxVersionCode", 2);
        version.put("Mandatory", false);
        // Code 2 is above the installed one; the Mandatory flag decides whether the update dialog
        // can be dismissed.
        AppHost.write("Version/Monitor", version);
        openCards();
        assertEquals(AppHost.app().getString(R.string.actualizarTitle), shadowOf(AppHost.dialog()).getTitle().toString());
        assertTrue(shadowOf(AppHost.dialog()).isCancelable());

        version.put("Mandatory", true);
        AppHost.write("Version/Monitor", version);
        openCards();
        assertFalse(shadowOf(AppHost.dialog()).isCancelable());
        // The update button opens the store and leaves the dialog in place.
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppHost.dialog().isShowing());
        assertEquals("market://details?id=" + AppHost.app().getPackageName(),
                shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void theStartCardAsksForTheRouteWhenThereAreSeveral() {
        ModuleSelectorActivity cards = openCards();
        click(cards.findViewById(R.id.cv_inicioRuta));
        // Two routes give a choice between their descriptions, in stored order.
        assertArrayEquals(new CharSequence[]{"Ruta 1 Norte", "Ruta 2 Sur"}, shadowOf(AppHost.dialog()).getItems());
        // Item 1 picks Ruta 2 Sur, which is stored as bus R2.
        shadowOf(AppHost.dialog()).clickOnItem(1);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        assertEquals("Iniciar Recorrido", shadowOf(AppHost.dialog()).getTitle().toString());
        assertEquals("R2", AppHost.prefs("MyPrefsFile").getString("KEY_PRESELECTED_BUS_ID", null));
        assertEquals("COL01", AppHost.prefs("MyPrefsFile").getString("KEY_PRESELECTED_SCHOOL_ID", null));
        // Confirming the start sets the flag to show the main screen and closes the cards.
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(MainActivity.needToShowMainActivity);
        assertTrue(cards.isFinishing());
    }

    @Test
    public void withOneRouteTheStartCardGoesStraightToTheConfirmation() {
        // With the single route R1, the route choice is skipped.
        AppHost.write("Monitor/monitor-laura/Ids_Rutas", "R1");
        AppHost.write("Monitor/monitor-laura/Descripcion", "Ruta 1 Norte");
        ModuleSelectorActivity cards = openCards();
        click(cards.findViewById(R.id.cv_inicioRuta));
        assertEquals("Iniciar Recorrido", shadowOf(AppHost.dialog()).getTitle().toString());
        assertEquals("R1", AppHost.prefs("MyPrefsFile").getString("KEY_PRESELECTED_BUS_ID", null));
    }

    @Test
    public void theNewsCardListsTodaysNewsOfTheChosenRoute() {
        // One news item for E102 on route R1.
        AppHost.writeNews("R1", "E102", "Bruno Díaz", "PM", "Sale a las 12 con su papá");
        ModuleSelectorActivity cards = openCards();

        click(cards.findViewById(R.id.cv_novedades));
        shadowOf(AppHost.dialog()).clickOnItem(0);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        MessageModuleActivity screen = AppHost.next(MessageModuleActivity.class).get();
        AppHost.waitFor("the news", () -> screen.findViewById(R.id.gridViewMessageActivity) != null);
        GridView grid = (GridView) screen.findViewById(R.id.gridViewMessageActivity);
        // Three rows, with the news text at position 1.
        assertEquals(3, grid.getAdapter().getCount());
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Sale a las 12 con su papá", ((TextView) row.findViewById(R.id.cell_module_message_message)).getText().toString());

        // Item 1 is route R2, which has no news, so the screen closes with a toast.
        click(cards.findViewById(R.id.cv_novedades));
        shadowOf(AppHost.dialog()).clickOnItem(1);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        MessageModuleActivity empty = AppHost.next(MessageModuleActivity.class).get();
        AppHost.waitFor("the empty answer", empty::isFinishing);
        assertEquals("No hay novedades registradas el día de hoy!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAbsenceReasonsCardWaitsForAMorningTrip() {
        ModuleSelectorActivity cards = openCards();
        click(cards.findViewById(R.id.cv_motivoInasistencia));
        // Without a morning trip, the card only shows a toast.
        assertEquals("No hay información disponible de asistencia en este momento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAbsenceReasonsReviewSavesTheReasonOfAMorningAbsence() {
        // Runs a morning trip: board at the first stop, end the trip, and after five seconds the
        // cards come back.
        AppHost.Trip trip = AppHost.startTrip(0);
        trip.activity().findViewById(R.id.boton_parada).performClick();
        OnStopActivity stop = AppHost.next(OnStopActivity.class).get();
        stop.findViewById(R.id.boton_abordar).performClick();
        AppHost.idle();
        trip.service().endTravel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ModuleSelectorActivity cards = AppHost.next(ModuleSelectorActivity.class).get();

        click(cards.findViewById(R.id.cv_motivoInasistencia));
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        ReviewAttendanceReportActivity review = AppHost.next(ReviewAttendanceReportActivity.class).get();
        GridView grid = (GridView) review.findViewById(R.id.gridViewReport);
        View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Ana Torres", ((TextView) row.findViewById(R.id.nombre_estudiante_asistencia)).getText().toString());
        // Marks Ana absent, then opens the reasons dialog.
        row.findViewById(R.id.no_asistio).performClick();
        row.findViewById(R.id.motivo_estudiante_asistencia).performClick();
        GridView reasons = (GridView) shadowOf(AppHost.dialog()).getView().findViewById(R.id.custom_dialog_grid_view);
        // Picks the reason at position 3; confirming it opens a text field for details.
        reasons.getAdapter().getView(3, null, reasons).performClick();
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(AppHost.dialog()).getView().findViewById(R.id.custom_dialog_te_edit_field)).setText("fiebre");
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);

        String logStatus = new LocalStudentsDb(AppHost.app()).getInfoAsistencia().get("COL_VALUE_ASISTENCIA").get(0);
        // The stored status is the stop status ending in any number, then $ and the reason
        // ENFERMEDAD - fiebre.
        assertTrue(logStatus, logStatus.matches("Parada:0:1:N:E101:\\d+\\$ENFERMEDAD - fiebre"));
        // The same status reaches route R1's logged statuses.
        assertTrue(TripTest.statuses("R1").contains(logStatus));
    }

    @Test
    public void reorderingMovesAStudentAndKeepsTheStudentsOfOneStopTogether() {
        ModuleSelectorActivity cards = openCards();
        click(cards.findViewById(R.id.cv_reordenarRutas));
        // Route item 0 is R1, whose four students load after the screen opens.
        shadowOf(AppHost.dialog()).clickOnItem(0);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        ReorderStudentListActivity reorder = AppHost.next(ReorderStudentListActivity.class).get();
        ListView list = (ListView) reorder.findViewById(R.id.lista_reordenar);
        AppHost.waitFor("the route's students", () -> list.getAdapter().getCount() == 4);
        assertEquals("Diego Rojas", list.getAdapter().getItem(3));

        // Checks the first student and moves it down one place.
        list.setItemChecked(0, true);
        click(reorder.findViewById(R.id.boton_bajar));
        click(reorder.findViewById(R.id.boton_guardar_orden));
        AppHost.waitFor("the save", reorder::isFinishing);

        Map<?, ?> students = (Map<?, ?>) AppHost.read("COL01/Rutas/R1/Estudiantes");
        // With E101 moved below E102, the morning stop numbers read 1, 2, 3, 3: E103 and E104
        // share stop 3 and keep it.
        String[] order = {"E102", "E101", "E103", "E104"};
        long[] stops = {1, 2, 3, 3};
        for (int i = 0; i < order.length; i++) {
            assertEquals(stops[i], ((Map<?, ?>) students.get(order[i])).get("N_Paradero_Manana"));
        }
    }
}
