package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.BusStatusButton;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.TipoDeMensaje;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.WebBackEnds;

/** The pushes to the parents, bus status alerts, the failed-push Stack and AdminNotificaciones. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends HostedTest {

    @Before
    public void setUp() {
        // Hour 7 makes every trip a morning one, which is why the start and near-home pushes carry
        // the _am suffix.
        AppHost.setHour(7);
    }

    @Test
    public void theRoutesPushesGoToTheRightStudents() {
        // Setting E101's morning stop number to 5 before the trip starts takes E101 out of the
        // start push and out of the near-home pushes below.
        AppHost.write("COL01/Rutas/R1/Estudiantes/E101/N_Paradero_Manana", 5);
        AppHost.Trip trip = AppHost.startTrip(0);
        AppHost.waitForPush("start_am todos;E102;E103;E104;");

        // Each position is fed twice, and it is the move from latitude 4.80 to 4.72 that brings
        // the near-home push for E102.
        trip.fix(4.8000, -74.0500);
        trip.fix(4.8000, -74.0500);
        trip.fix(4.7200, -74.0500);
        trip.fix(4.7200, -74.0500);
        AppHost.waitForPush("cerca_casa_rutas_am E102");
        // The message shows the full list of pushes if the assertion fails.
        assertFalse(AppHost.pushes().toString(), AppHost.pushes().contains("cerca_casa_rutas_am E101"));

        // After only E102 has been marked aboard, ending the trip sends the final push to E102
        // alone.
        trip.service().checkForPush("abordo", "E102");
        trip.service().endTravel();
        AppHost.waitForPush("final todos;E102;");
    }

    /** Chooses a status in boton_estado's dialog and confirms it. */
    private static void chooseStatus(AppHost.Trip trip, int position) {
        // Opens the status dialog, builds the grid cell at the given position through the adapter,
        // clicks it, and then confirms with the positive button.
        trip.activity().findViewById(R.id.boton_estado).performClick();
        GridView grid = (GridView) shadowOf(AppHost.dialog()).getView().findViewById(R.id.custom_dialog_grid_view);
        grid.getAdapter().getView(position, null, grid).performClick();
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Reads the label of boton_estado, which the status changes below are expected to rewrite.
     */
    private static String button(AppHost.Trip trip) {
        return ((Button) trip.activity().findViewById(R.id.boton_estado)).getText().toString();
    }

    @Test
    public void aBusChangeAsksForThePlateAndTellsTheParents() {
        AppHost.Trip trip = AppHost.startTrip(0);
        // Position 2 is the bus change, whose label "Cambio de móvil" is checked once a plate has
        // been accepted.
        chooseStatus(trip, 2);
        AlertDialog plate = AppHost.dialog();
        assertEquals("Placa", shadowOf(plate).getTitle().toString());
        // Confirming with an empty plate shows a toast, shows the plate dialog again and leaves
        // the status at Normal.
        AppHost.click(plate, AlertDialog.BUTTON_POSITIVE);
        assertEquals("¡Debes ingresar una placa valida!", ShadowToast.getTextOfLatestToast());
        assertEquals("Placa", shadowOf(AppHost.dialog()).getTitle().toString());
        assertEquals("Normal", button(trip));

        ((EditText) shadowOf(AppHost.dialog()).getView()).setText("abc123");
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Cambio de móvil", button(trip));
        // An accepted bus change sends two route-wide pushes, one for the change and one carrying
        // the plate.
        AppHost.waitForPush("cambio_de_ruta todos;E101;E102;E103;E104;");
        AppHost.waitForPush("cambio_de_ruta_placas todos;E101;E102;E103;E104;");
        // The last recorded /sendPush query holds the plate upper-cased ("abc123" becomes
        // "ABC123") in its nombres parameter. A placeholder URI prefix is added only so that Uri
        // can parse the query string.
        String query = WebBackEnds.received("/sendPush").get(WebBackEnds.received("/sendPush").size() - 1);
        assertEquals("ABC123", Uri.parse("https://x/?" + query).getQueryParameter("nombres"));
    }

    @Test
    public void aLightCollisionThatEndedWellSendsTheCollisionAndTheSafeCheck() {
        AppHost.Trip trip = AppHost.startTrip(0);
        // Position 6 is the light collision; its confirmation is followed by the safety question
        // asserted below.
        chooseStatus(trip, 6);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Colisión leve", button(trip));
        // The safety question stays until one of its alerts is chosen.
        AppHost.dialog().onBackPressed();
        assertTrue(AppHost.dialog().isShowing());
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        AppHost.waitForPush("safe_check todos;E101;E102;E103;E104;");
        List<String> pushes = AppHost.pushes();
        // The collision push must sit immediately before the safe_check push in the recorded
        // order.
        assertEquals(pushes.indexOf("safe_check todos;E101;E102;E103;E104;") - 1, pushes.indexOf("colision todos;E101;E102;E103;E104;"));
    }

    @Test
    public void trafficOnlyRestylesTheButton() {
        AppHost.Trip trip = AppHost.startTrip(0);
        // Waiting for the start push makes the later count start from exactly one push.
        AppHost.waitForPush("start_am todos;E101;E102;E103;E104;");
        // Confirming before any status is chosen changes nothing.
        trip.activity().findViewById(R.id.boton_estado).performClick();
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Normal", button(trip));
        chooseStatus(trip, 1);
        assertEquals("Tráfico", button(trip));
        // Traffic changes only the label and the text colour, to black, and sends no push, so
        // after idling there is still just the start push.
        assertEquals(trip.activity().getResources().getColor(R.color.Black),
                ((Button) trip.activity().findViewById(R.id.boton_estado)).getCurrentTextColor());
        AppHost.idle();
        assertEquals(1, AppHost.pushes().size());
    }

    @Test
    public void theOlderStatusDialogKeepsTheStoredStateWhenAcceptedAsShown() {
        AppHost.Trip trip = AppHost.startTrip(0);
        // Stores mode 2 directly and then shows BusStatusButton itself. Accepting without a new
        // choice leaves modoEstado at 2, and the button shows Tráfico.
        AppHost.prefs("MyPrefsFile").edit().putInt("modoEstado", 2).commit();
        new BusStatusButton().show(trip.activity().getFragmentManager(), "estado");
        AppHost.idle();
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, AppHost.prefs("MyPrefsFile").getInt("modoEstado", 0));
        assertEquals("Tráfico", button(trip));
    }

    @Test
    public void aFailedPushWaitsOnTheStackUntilAPushSucceeds() {
        AppHost.Trip trip = AppHost.startTrip(0);
        AppHost.waitForPush("start_am todos;E101;E102;E103;E104;");
        // While /sendPush is down, the boarding push fails and is kept in the
        // pushNotificationStack preferences file.
        WebBackEnds.setDown("/sendPush", true);
        trip.service().checkForPush("abordo", "E101");
        AppHost.waitFor("the push on the stack", () -> !AppHost.prefs("pushNotificationStack").getAll().isEmpty());

        WebBackEnds.setDown("/sendPush", false);
        // The next successful push also sends the stacked one, which empties the file. pushes()
        // records the failed attempt as well, so the order after the start push is the failed
        // E101, then E102, then the resent E101.
        trip.service().checkForPush("abordo", "E102");
        AppHost.waitFor("the stack to empty", () -> AppHost.prefs("pushNotificationStack").getAll().isEmpty());
        assertEquals(Arrays.asList("abordo E101", "abordo E102", "abordo E101"), AppHost.pushes().subList(1, 4));
    }

    @Test
    public void aQueuedNotificationMarkedAsFailedIsSentAgainOnce() {
        AppHost.startTrip(0);
        AppHost.waitForPush("start_am todos;E101;E102;E103;E104;");
        // Queues a collision alert and a safe-check alert for E101, then marks both as failed
        // between checks of the queue.
        AdminNotificaciones queue = new AdminNotificaciones();
        ArrayList<String> ids = new ArrayList<>(Collections.singletonList("E101"));
        ArrayList<String> names = new ArrayList<>(Collections.singletonList("Ana"));
        ArrayList<String> tokens = new ArrayList<>(Collections.singletonList("android-E101"));
        queue.addNotificacion(ids, names, tokens, TipoDeMensaje.alertaAccidente, true);
        queue.addNotificacion(ids, names, tokens, TipoDeMensaje.alertaAccidenteSafe, false);
        queue.checkPushEnCola();
        queue.didFailLog(ids, TipoDeMensaje.alertaAccidente);
        queue.didFailLog(ids, TipoDeMensaje.alertaAccidenteSafe);
        // Across three checks of the queue, only one collision push to E101 and one route-wide
        // safe check are expected, three pushes in all with the start. The safe check goes to the
        // whole route even though it was queued with E101 alone.
        queue.checkPushEnCola();
        queue.checkPushEnCola();

        AppHost.waitForPush("colision E101;");
        AppHost.waitForPush("safe_check todos;E101;E102;E103;E104;");
        AppHost.idle();
        assertEquals(3, AppHost.pushes().size());
        assertTrue(AppHost.pushes().contains("start_am todos;E101;E102;E103;E104;"));
    }
}
