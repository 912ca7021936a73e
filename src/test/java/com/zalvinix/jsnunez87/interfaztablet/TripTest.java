/*
 * Runs trips through AppHost.startTrip, feeds positions with trip.fix and reads what was written
 * back with AppHost.read. It checks the downloaded route, the position and status logs, the end of
 * a morning trip inside the school zone, and showing a trip in course again. It also checks
 * parents' absence reports, news and biosecurity answers at a stop, a school without a zone, the
 * service lifecycle and the route's token. The remaining checks are the backup job, the connection
 * icon with its replay of queued statuses, and practice mode. statuses() is also used by StopTest
 * to find logged stop entries.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.JobBackgroundService.BackUpJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import standin.WebBackEnds;

/** MainActivity and the location service running a trip. */
@RunWith(RobolectricTestRunner.class)
public class TripTest extends HostedTest {

    /** The Log_Status values written under a route's Status, in key order. */
    static List<String> statuses(String route) {
        // Morning entries are read first, and the afternoon path is read only when the morning
        // list is empty.
        List<String> statuses = logStatuses("COL01/GPS/Rutas_AM/" + route + "/Status");
        return statuses.isEmpty() ? logStatuses("COL01/GPS/Rutas_PM/" + route + "/Status") : statuses;
    }

    private static List<String> logStatuses(String path) {
        List<String> statuses = new ArrayList<>();
        Object node = AppHost.read(path);
        // A missing node gives an empty list; otherwise each child map's Log_Status is collected
        // in the order the node's map iterates.
        if (node != null) {
            for (Object entry : ((Map<?, ?>) node).values()) statuses.add((String) ((Map<?, ?>) entry).get("Log_Status"));
        }
        return statuses;
    }

    static long localSecondsNow() {
        // Adds the default zone's offset at this instant to UTC milliseconds before dividing by
        // 1000; at UTC−5, for example, 18 000 seconds are subtracted. The result stamps absence
        // reports with the current local time.
        return (System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis())) / 1000L;
    }

    @Test
    public void aTripDownloadsTheRouteAndStartsTheService() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);

        Ruta ruta = trip.service().ruta;
        assertEquals("R1", ruta.id);
        // The capacity of 4 matches the four students downloaded for R1.
        assertEquals(4, ruta.capacity);
        assertEquals(Arrays.asList("E101", "E102", "E103", "E104"), MainActivity.ids_estudiantes);
        assertEquals("Ana Torres", ((TextView) trip.activity().findViewById(R.id.nombre_estudiante)).getText().toString());
        assertTrue(AppHost.prefs("MyPrefsFile").getBoolean("RecorridoFueIniciado", false));
        assertEquals("R1", AppHost.prefs("PreferenciasUsuario").getString("Id_Ruta", null));
    }

    @Test
    public void fixesAreLoggedAndTheMorningTripEndsOnlyInsideTheSchool() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        // After two identical fixes, the position log holds "Start" followed by "-", and
        // LastLatLong holds the fix.
        trip.fix(4.7600, -74.0500);
        trip.fix(4.7600, -74.0500);

        Map<?, ?> last = (Map<?, ?>) AppHost.read("COL01/GPS/Rutas_AM/R1/LastLatLong");
        assertEquals(4.76, (Double) last.get("Latitud_Ruta"), 1e-9);
        assertEquals(-74.05, (Double) last.get("Longitud_Ruta"), 1e-9);
        List<String> logged = logStatuses("COL01/GPS/Rutas_AM/R1/LatLong");
        assertEquals(Arrays.asList("Start", "-"), logged);

        // Even with every student aboard, a fix outside the school does not end the trip.
        for (String id : MainActivity.ids_estudiantes) trip.service().checkForPush("abordo", id);
        trip.fix(4.7600, -74.0500);
        assertFalse(statuses("R1").contains("FIN RECORRIDO"));

        // Two fixes at 4.6870, -74.0480, a point inside the school zone, log "FIN RECORRIDO" and
        // set KEY_END_WAS_LOGGED.
        trip.fix(4.6870, -74.0480);
        trip.fix(4.6870, -74.0480);
        assertTrue(statuses("R1").contains("FIN RECORRIDO"));
        assertTrue(AppHost.prefs("MyPrefsFile").getBoolean("KEY_END_WAS_LOGGED", false));

        // The screen's next refresh ends the trip and goes back to the cards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(AppHost.prefs("MyPrefsFile").getBoolean("RecorridoFueIniciado", true));
        AppHost.next(ModuleSelectorActivity.class);
    }

    @Test
    public void aTripInCourseIsShownAgainWithoutANewStart() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        trip.fix(4.7600, -74.0500);
        trip.fix(4.7600, -74.0500);
        // Only the activity is destroyed; the relaunched MainActivity starts no other activity and
        // stays open.
        trip.main.pause().stop().destroy();

        MainActivity shown = AppHost.launch().get();
        AppHost.idle();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        assertFalse(shown.isFinishing());
        // The next fix adds one more "-" and no second "Start", so the trip carried on rather than
        // starting again.
        trip.fix(4.7600, -74.0500);

        List<String> logged = logStatuses("COL01/GPS/Rutas_AM/R1/LatLong");
        assertEquals(Arrays.asList("Start", "-", "-"), logged);
    }

    @Test
    public void theStopButtonOpensTheStopOfTheCurrentStudent() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        trip.activity().findViewById(R.id.boton_siguiente).performClick();
        trip.activity().findViewById(R.id.boton_parada).performClick();

        OnStopActivity stop = AppHost.next(OnStopActivity.class).get();
        assertEquals("Bruno Díaz", ((TextView) stop.findViewById(R.id.text_nombre_estudiante)).getText().toString());
        // Opening a stop stores the student's index, sets BusParado and records the stop's start
        // time within 2 seconds of Ctes.getUnixTime().
        assertEquals(1, AppHost.prefs("MyPrefsFile").getInt("NumeroEstudiante", 0));
        assertTrue(AppHost.prefs("MyPrefsFile").getBoolean("BusParado", false));
        assertEquals(Ctes.getUnixTime(), AppHost.prefs("MyPrefsFile").getInt("KEY_TIME_INIT_STOP", 0), 2);
    }

    @Test
    public void aParentsAbsenceReportIsShownAndLoggedOnce() {
        AppHost.setHour(7);
        // A student whose id ends another student's id.
        Map<String, Object> student = new HashMap<>((Map<String, Object>) AppHost.read("COL01/Rutas/R1/Estudiantes/E104"));
        // A student with id "104" ends the id "E104"; the last report below checks that ids are
        // matched whole.
        student.put("Id_Estudiante", "104");
        AppHost.write("COL01/Rutas/R1/Estudiantes/104", student);
        AppHost.startTrip(0);
        Map<String, Object> report = new HashMap<>();
        report.put("Fecha_Novedad", localSecondsNow());
        report.put("Id_Estudiante", "E102");
        report.put("Nombre_Estudiante", "Bruno Díaz");
        report.put("Descripcion", "Cita médica");
        report.put("Jornada", "M");
        AppHost.write("COL01/Novedades/R1/n1", report);
        AppHost.idle();

        AlertDialog shown = AppHost.dialog();
        assertEquals("Estudiante Bruno Díaz, por motivo de: Cita médica, en jornadas AM", shadowOf(shown).getMessage().toString());
        // The report is logged as a not-boarded entry for E102 with a time of 0.
        assertTrue(statuses("R1").contains("Parada:2:0:N:E102:0"));

        AppHost.write("COL01/Novedades/R1/n2", report);
        AppHost.idle();
        // A second report for the same student shows no new dialog and adds no second entry.
        assertSame(shown, AppHost.dialog());
        assertEquals(1, statuses("R1").stream().filter(s -> s.contains("E102")).count());

        // A report without its half of the day is for neither.
        report.remove("Jornada");
        report.put("Id_Estudiante", "E103");
        // Without Jornada, the report for E103 leaves the same dialog in front.
        AppHost.write("COL01/Novedades/R1/n3", report);
        AppHost.idle();
        assertSame(shown, AppHost.dialog());

        report.put("Jornada", "M");
        report.put("Id_Estudiante", "104");
        AppHost.write("COL01/Novedades/R1/n4", report);
        AppHost.idle();
        // Counting ":104:" with the colons leaves out E104's entries, so exactly one entry must be
        // for "104".
        assertEquals(1, statuses("R1").stream().filter(s -> s.contains(":104:")).count());
    }

    @Test
    public void theCurrentStudentsNewsAndBiosecurityAreShownAtHisStopOnce() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        // News and a biosecurity answer dated now are written for the current student before the
        // stop button is pressed.
        AppHost.writeNews("R1", "E101", "Ana Torres", "AM", "La recoge su abuela");
        Map<String, Object> test = new HashMap<>();
        test.put("date", (long) Ctes.getUnixTime());
        test.put("test", true);
        AppHost.write("COL01/Comunicacion/Respuestas/Bioseguridad/E101", test);
        AppHost.idle();

        trip.activity().findViewById(R.id.boton_parada).performClick();
        assertTrue(shadowOf(AppHost.dialog()).getMessage().toString().contains("La recoge su abuela"));
        // The biosecurity result appears as a toast that starts with the student's name and ends
        // with ": aprobada".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bioseguridad de Ana Torres"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": aprobada"));

        // Pressing the stop button again shows no new dialog, so the news is shown once.
        int dialogs = ShadowDialog.getShownDialogs().size();
        trip.activity().findViewById(R.id.boton_parada).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aSchoolWithoutAZoneStillRunsTheTrip() {
        AppHost.setHour(7);
        // Removing the geozone still lets the trip start, and the point that ends a trip elsewhere
        // is then never inside the school.
        AppHost.write("COL01/Info/KEY_STRING_GEO_ZONE", null);
        AppHost.Trip trip = AppHost.startTrip(0);
        assertEquals("R1", trip.service().ruta.id);
        assertFalse(trip.service().ruta.isInSchool(new Coordinate(4.6870, -74.0480)));
    }

    @Test
    public void theServiceStopsCleanlyBeforeItsClientConnectsAndStaysInTheForegroundOnARestart() {
        AppHost.setHour(7);
        // Creating and destroying the service before any client binds must not throw.
        Robolectric.buildService(LocationBgService.class).create().destroy();

        AppHost.Trip trip = AppHost.startTrip(0);
        // A provider that keeps giving the same position gets its updates restarted.
        for (int i = 0; i < 27; i++) trip.fix(4.7600, -74.0500);
        assertTrue(ShadowToast.showedToast("restarting"));
        // After the restart the service is still in the foreground.
        assertFalse(shadowOf(trip.service()).isForegroundStopped());
    }

    @Test
    public void theTokenIsSavedForTheRoute() {
        AppHost.setHour(7);
        AppHost.startTrip(0);
        // The messaging token is saved locally and under the route's Info_Rutas node, together
        // with the monitor's uid.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppHost.prefs("MyPrefsFile").getString("KEY_LOCAL_TOKEN", null));
        Map<?, ?> info = (Map<?, ?>) AppHost.read("COL01/Info_Rutas/R1");
        assertEquals(token, info.get("Token"));
        assertEquals("monitor-laura", info.get("uid"));
    }

    @Test
    public void theBackupJobIsScheduled() {
        AppHost.setHour(7);
        AppHost.startTrip(0);
        JobScheduler scheduler = (JobScheduler) AppHost.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The job is found by its id, and its interval is periodInMin converted to milliseconds.
        JobInfo job = scheduler.getPendingJob(BackUpJobService.jobId);
        assertEquals(BackUpJobService.class.getName(), job.getService().getClassName());
        assertEquals(BackUpJobService.periodInMin * 60 * 1000L, job.getIntervalMillis());
    }

    @Test
    public void theConnectionIconFollowsTheConnectivityCheckAndQueuedStatusesAreReplayed() {
        AppHost.setHour(7);
        // An absence stamped now for E101 brings up a dialog at trip start, and accepting it
        // leaves a stop status waiting to be sent.
        AppHost.write("COL01/Rutas/R1/Estudiantes/E101/Inasistencia", Ctes.getUnixTime() + ":M:M");
        AppHost.Trip trip = AppHost.startTrip(0);
        AppHost.click(AppHost.dialog(), AlertDialog.BUTTON_POSITIVE);
        trip.fix(4.7600, -74.0500);
        trip.fix(4.7600, -74.0500);
        ImageView icon = (ImageView) trip.activity().findViewById(R.id.status_log);

        // The five-second refresh runs the connectivity check; a successful check replays the
        // queued status, empties PrefStopStack and shows the online icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.waitFor("the replay of the queued status", () -> statuses("R1").contains("Parada:0:0:N:E101:0"));
        assertTrue(AppHost.prefs("PrefStopStack").getAll().isEmpty());
        assertTrue(shows(icon, android.R.drawable.presence_online));

        // With the check endpoint down, the next refresh changes the icon to offline.
        WebBackEnds.setDown("/checkInternetConnection", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.waitFor("the failed check", () -> shows(icon, android.R.drawable.presence_offline));
    }

    @Test
    public void practiceModeMarksTheBarAndTappingTheDateLeavesIt() {
        AppHost.setHour(7);
        AppHost.Trip trip = AppHost.startTrip(0);
        TextView fecha = (TextView) trip.activity().findViewById(R.id.fecha_text);
        LinearLayout navBar = (LinearLayout) trip.activity().findViewById(R.id.navBar);
        String today = fecha.getText().toString();

        // The practice menu item replaces the date with the exit label, colours the bar lime green
        // and sets demoMode both in memory and in MyPrefsFile.
        shadowOf(trip.activity()).clickMenuItem(R.id.action_practica);
        assertEquals("X SALIR DE PRACTICA", fecha.getText().toString());
        assertEquals(trip.activity().getResources().getColor(R.color.LimeGreen), ((ColorDrawable) navBar.getBackground()).getColor());
        assertTrue(MainActivity.demoMode);
        assertTrue(AppHost.prefs("MyPrefsFile").getBoolean("DemoMode", false));

        // Tapping the date leaves practice mode, puts today's date back and clears both flags.
        fecha.performClick();
        assertEquals(today, fecha.getText().toString());
        assertFalse(MainActivity.demoMode);
        assertFalse(AppHost.prefs("MyPrefsFile").getBoolean("DemoMode", true));
    }

    /** Whether the status ImageView shows this framework icon. */
    private static boolean shows(ImageView icon, int resource) {
        // Compares the resource id the drawable was created from; an ImageView without a drawable
        // counts as showing no icon.
        return icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == resource;
    }
}
