/*
 * Delivers messaging-service messages whose data holds only a title and checks what each title
 * triggers. "battery" writes the battery level under the running trip's LastLatLong, and
 * "location" and "finrecorrido" post to /forceBusLocation. "updateconfig" rereads the school's
 * configuration into the service's Ruta, and any other title, but not a missing one, is shown as a
 * notification. The hour is set to 7, so trip data is under Rutas_AM.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.zalvinix.jsnunez87.interfaztablet.FCM.MyFcmListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.WebBackEnds;

/** The remote commands of the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class RemoteCommandsTest extends HostedTest {

    @Before
    public void setUp() {
        AppHost.setHour(7);
    }

    /** Delivers a message as the messaging host does: its data in a Bundle, to the app's service. */
    private static void receive(String title) {
        Bundle data = new Bundle();
        data.putString("title", title);
        // A new service instance handles each message, and idling afterwards lets the work it
        // posted run before the caller asserts.
        Robolectric.buildService(MyFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
        AppHost.idle();
    }

    @Test
    public void batteryIsReportedForTheStoredTripOnly() {
        // With no stored trip, the battery command writes nothing under the school's GPS node.
        receive("battery");
        assertNull(AppHost.read("COL01/GPS"));

        AppHost.startTrip(0);
        // Clearing Battery first means the value read afterwards can only have come from the
        // command.
        AppHost.write("COL01/GPS/Rutas_AM/R1/LastLatLong/Battery", null);
        receive("battery");
        assertEquals(80L, AppHost.read("COL01/GPS/Rutas_AM/R1/LastLatLong/Battery"));
    }

    @Test
    public void locationSendsTheForcedPosition() {
        AppHost.Trip trip = AppHost.startTrip(0);
        trip.fix(4.7600, -74.0500);
        trip.fix(4.7600, -74.0500);
        // Counts Volley threads before the two commands, so the assertion below limits how many
        // threads repeated location commands may add.
        long threads = AppHost.volleyThreads();
        receive("location");
        receive("location");
        AppHost.waitFor("the forced locations", () -> WebBackEnds.received("/forceBusLocation").size() == 2);
        assertTrue(AppHost.volleyThreads() - threads <= 4);
        String query = WebBackEnds.received("/forceBusLocation").get(0);
        // The forced position carries the route, the school, the schedule and the last fix,
        // written as 4.76 and -74.05.
        assertTrue(query, query.contains("&ruta=R1&colegio=COL01&horario=Rutas_AM&lat=4.76&lon=-74.05&"));
        // A plain location command sends status "-" with setstatus=false.
        assertTrue(query, query.endsWith("&status=-&setstatus=false"));
    }

    @Test
    public void updateconfigRereadsTheSchoolsConfiguration() {
        AppHost.Trip trip = AppHost.startTrip(0);
        // The limit starts at the school's configured 35 metres and follows the new value of 50
        // only after updateconfig.
        assertEquals(35f, trip.service().ruta.limitAccuracyMeters, 0f);
        AppHost.write("COL01/Info/Config/limit_accuracy_meters", 50);
        receive("updateconfig");
        assertEquals(50f, trip.service().ruta.limitAccuracyMeters, 0f);
    }

    @Test
    public void finrecorridoEndsTheTrip() {
        AppHost.startTrip(0);
        receive("finrecorrido");
        // The end command marks the end as logged, forces a position whose status is "FIN
        // RECORRIDO" (the space is encoded as %20) and sends a final push with no students listed.
        assertTrue(AppHost.prefs("MyPrefsFile").getBoolean("KEY_END_WAS_LOGGED", false));
        AppHost.waitFor("the forced end", () -> !WebBackEnds.received("/forceBusLocation").isEmpty());
        assertTrue(WebBackEnds.received("/forceBusLocation").get(0).contains("&status=FIN%20RECORRIDO&"));
        AppHost.waitForPush("final todos;");
    }

    @Test
    public void anyOtherTitleIsShownAsANotification() {
        NotificationManager manager = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with no title shows no notification.
        receive(null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        receive("El bus sale 10 minutos tarde");
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The title becomes the text of the one notification shown.
        assertEquals("El bus sale 10 minutos tarde", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
