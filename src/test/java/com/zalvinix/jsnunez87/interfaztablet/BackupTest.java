/*
 * Checks the local location log and how its rows reach the backup endpoint: rows stored through
 * the Room DAO are sent by LocationDatabaseInitializer.checkForOldData, by the backup job service
 * and by the connectivity check. Each test then reads what the web back ends received and what is
 * left in the table. The shared answers list collects each boolean callback, and tests poll it
 * with AppHost.waitFor because the work finishes off the test thread. The last tests cover the
 * stop status stack: rows kept while Firebase is offline, statuses saved before their insert tasks
 * run, and a queued absence held until a position exists.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.StopStack;
import com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection.CheckConnectivity;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.JobBackgroundService.BackUpJobService;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.WebBackEnds;

/** The location log and its backup, the connectivity check and the pending status stack. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends HostedTest {

    /**
     * The backup endpoint path; WebBackEnds.received and setDown are keyed by it.
     */
    private static final String BACKUP = "/backupconnection";
    /**
     * Gathers each boolean answer; tests clear it between calls so that waitFor sees only the next
     * answer.
     */
    private final List<Boolean> answers = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.setHour(7);
    }

    private static LocationAppDatabase database() {
        return LocationAppDatabase.getAppDatabase(AppHost.app());
    }

    /**
     * Inserts rows keyed k00, k01 and so on, with times rising from 1000, so k00 is the oldest
     * row.
     */
    private static void storeRows(int count) {
        LocationLog[] rows = new LocationLog[count];
        for (int i = 0; i < count; i++) {
            rows[i] = new LocationLog();
            rows[i].setKey(String.format("k%02d", i));
            rows[i].setTime(1000L + i);
            rows[i].setStatus("-");
            rows[i].setTravelType(1);
            rows[i].setBusId("R1");
            rows[i].setSchoolId("COL01");
        }
        database().locationLogDao().insertAll(rows);
    }

    @Test
    public void storedRowsAreUploadedOldestFirstInBatchesOfFortyAndDeleted() throws Exception {
        // Thread count taken first, so the end check can bound how many Volley threads the uploads
        // added.
        long threads = AppHost.volleyThreads();
        storeRows(95);
        LocationDatabaseInitializer.checkForOldData(database(), AppHost.app(), answers::add);
        AppHost.waitFor("the backup", () -> !answers.isEmpty());

        assertEquals(Arrays.asList(true), answers);
        List<Integer> batches = new ArrayList<>();
        for (String body : WebBackEnds.received(BACKUP)) batches.add(new JSONObject(body).length());
        // 95 rows go out as 40, 40 and 15: two full batches of forty, then the remainder.
        assertEquals(Arrays.asList(40, 40, 15), batches);
        // The first batch holds k00, the oldest row.
        assertTrue(new JSONObject(WebBackEnds.received(BACKUP).get(0)).has("k00"));
        assertEquals(95, WebBackEnds.backedUp().size());
        assertEquals(0, database().locationLogDao().countRegisters());
        // The three uploads together may add at most four Volley threads.
        assertTrue(AppHost.volleyThreads() - threads <= 4);
    }

    @Test
    public void whenTheBackupFailsTheRowsStay() {
        storeRows(5);
        // With the endpoint down, the callback answers false and all five rows stay.
        WebBackEnds.setDown(BACKUP, true);
        LocationDatabaseInitializer.checkForOldData(database(), AppHost.app(), answers::add);
        AppHost.waitFor("the backup", () -> !answers.isEmpty());
        assertEquals(Arrays.asList(false), answers);
        assertEquals(5, database().locationLogDao().countRegisters());
    }

    @Test
    public void theBackupJobFinishesAndAsksForARetryOnlyOnFailure() {
        BackUpJobService job = Robolectric.buildService(BackUpJobService.class).create().get();
        // With nothing stored, the job is finished as soon as onStartJob returns and asks for no
        // reschedule.
        job.onStartJob(null);
        assertTrue(((ShadowJobService) shadowOf(job)).getIsJobFinished());
        assertFalse(((ShadowJobService) shadowOf(job)).getIsRescheduleNeeded());

        storeRows(3);
        WebBackEnds.setDown(BACKUP, true);
        BackUpJobService failing = Robolectric.buildService(BackUpJobService.class).create().get();
        failing.onStartJob(null);
        // A failing job finishes later, so the test waits before checking that it asked for a
        // reschedule.
        AppHost.waitFor("the failed job", () -> ((ShadowJobService) shadowOf(failing)).getIsJobFinished());
        assertTrue(((ShadowJobService) shadowOf(failing)).getIsRescheduleNeeded());
    }

    @Test
    public void theConnectivityCheckAnswersAndBacksUpOnEveryFourthSuccess() {
        long threads = AppHost.volleyThreads();
        storeRows(2);
        // Three successful checks send no backup, as the empty received list shows after idling.
        for (int i = 0; i < 3; i++) {
            CheckConnectivity.getInstance().isOnline(AppHost.app(), answers::add);
            AppHost.waitFor("an answer", () -> !answers.isEmpty());
            answers.clear();
        }
        AppHost.idle();
        assertTrue(WebBackEnds.received(BACKUP).isEmpty());
        // The fourth success also starts a backup, which empties the table.
        CheckConnectivity.getInstance().isOnline(AppHost.app(), answers::add);
        AppHost.waitFor("the fourth answer", () -> !answers.isEmpty());
        assertEquals(Arrays.asList(true), answers);
        AppHost.waitFor("the backup", () -> database().locationLogDao().countRegisters() == 0);

        answers.clear();
        // With the check endpoint down, the answer is false.
        WebBackEnds.setDown("/checkInternetConnection", true);
        CheckConnectivity.getInstance().isOnline(AppHost.app(), answers::add);
        AppHost.waitFor("the failed check", () -> !answers.isEmpty());
        assertEquals(Arrays.asList(false), answers);
        assertTrue(AppHost.volleyThreads() - threads <= 4);
    }

    @Test
    public void unconfirmedLogsAreKeptWithTheTripsIdsAndDeletedOnceConfirmed() {
        // Driver, aar and vehicle ids are set before the trip starts; the stop status row must
        // carry them.
        AppHost.prefs("MyPrefsFile").edit().putString("KEY_DRIVER_ID", "12").putString("KEY_AAR_ID", "34")
                .putString("KEY_VEHICLE_ID", "56").commit();
        // Offline: the database can't confirm, and the connectivity check fails too.
        WebBackEnds.setDown("/checkInternetConnection", true);
        AppHost.Trip trip = AppHost.startTrip(0);
        // Offline, Firebase can't confirm any write, so the rows stay in the local table.
        FirebaseDatabase.getInstance().goOffline();
        trip.fix(4.7600, -74.0500);
        trip.fix(4.7600, -74.0500);
        trip.service().saveLocationInFB("Parada:0:1:S:E101:9");
        // Two rows appear first: the trip's Start row and the stop status.
        AppHost.waitFor("the status row", () -> database().locationLogDao().countRegisters() == 2);
        // Five seconds later the unconfirmed fix is kept as a third row with status -.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.waitFor("the unconfirmed fix", () -> database().locationLogDao().countRegisters() == 3);

        List<String> statuses = new ArrayList<>();
        for (LocationLog row : database().locationLogDao().getAll()) {
            statuses.add(row.getStatus());
            if (row.getStatus().startsWith("Parada")) {
                // Driver and aar come back as ints, while the vehicle stays the string 56.
                assertEquals(12, row.getDriver());
                assertEquals(34, row.getAar());
                assertEquals("56", row.getVehicle());
            }
        }
        assertEquals(Arrays.asList("Start", "Parada:0:1:S:E101:9", "-"), statuses);
        // The pending Firebase write for the stop status also carries the driver, here as the
        // string 12.
        for (Object status : ((Map<?, ?>) AppHost.read("COL01/GPS/Rutas_AM/R1/Status")).values()) {
            if ("Parada:0:1:S:E101:9".equals(((Map<?, ?>) status).get("Log_Status"))) {
                assertEquals("12", ((Map<?, ?>) status).get("driver"));
            }
        }

        FirebaseDatabase.getInstance().goOnline();
        // Back online, confirmed writes remove at least one local row.
        AppHost.waitFor("a confirmed row to go", () -> database().locationLogDao().countRegisters() < 3);
    }

    @Test
    public void statusesSavedBeforeTheirInsertTasksRunAreAllKeptLocally() {
        // The paused executor holds the insert tasks, so both saves run before either insert does.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        StopStack stack = new StopStack(AppHost.app(), "R1", "COL01");
        stack.saveLocationInFB(4.70, -74.04, "Parada:0:1:S:E101:5");
        stack.saveLocationInFB(4.70, -74.04, "Parada:1:2:S:E102:5");
        tasks.runAll();

        List<String> statuses = new ArrayList<>();
        for (LocationLog row : database().locationLogDao().getAll()) statuses.add(row.getStatus());
        // Both statuses are kept, in the order they were saved.
        assertEquals(Arrays.asList("Parada:0:1:S:E101:5", "Parada:1:2:S:E102:5"), statuses);
    }

    @Test
    public void aQueuedStatusWaitsForAPositionBeforeItIsWritten() {
        Estudiante ana = new Estudiante((short) 0, "Ana", "Torres", "E101", 4.75, -74.05, (short) 1, "",
                "", "", true, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0);
        // Queues an absence for Ana before the stack that checks it is built.
        StopStack.addUnattendanceInStack(AppHost.app(), ana);
        StopStack stack = new StopStack(AppHost.app(), "R1", "COL01");

        // With no last coordinate yet, checking the stack writes nothing.
        stack.checkPendingStack();
        AppHost.idle();
        assertEquals(null, AppHost.read("COL01/GPS/Rutas_AM/R1/Status"));

        // Once MainActivity.lastCoord is set, the queued status is written with that latitude.
        MainActivity.lastCoord = new Coordinate(4.70, -74.04);
        stack.checkPendingStack();
        Map<?, ?> written = (Map<?, ?>) ((Map<?, ?>) AppHost.read("COL01/GPS/Rutas_AM/R1/Status")).values().iterator().next();
        assertEquals("Parada:0:0:N:E101:0", written.get("Log_Status"));
        assertEquals(4.70, (Double) written.get("Latitud_Ruta"), 1e-9);
    }
}
