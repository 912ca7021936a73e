/*
 * Tests the information screen opened from the trip screen's information button, at hour 7. One
 * test reads the profile fields and then logs out, checking that the trip preferences are cleared,
 * the timer is null, the session has ended and the location service is started, and that the main
 * and login screens then open in turn. Another cancels the trip, which resets it but keeps the
 * session. The last picks a wait time in the settings and checks that the stop screen's countdown
 * toast appears only at thirty seconds.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.Login.AdminSesion;
import com.zalvinix.jsnunez87.interfaztablet.Login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The information screen and the settings it opens. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest extends HostedTest {

    @Before
    public void setUp() {
        AppHost.setHour(7);
    }

    /**
     * Clicks the information button and takes the screen it starts.
     */
    private static InformationActivity openInformation(AppHost.Trip trip) {
        trip.activity().findViewById(R.id.boton_informacion).performClick();
        return AppHost.next(InformationActivity.class).get();
    }

    private static String text(InformationActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreenShowsTheProfileAndLogoutEndsTheTripAndTheSession() {
        InformationActivity info = openInformation(AppHost.startTrip(0));
        assertEquals("Carlos Pérez", text(info, R.id.perfil_nombre));
        assertEquals("3001234567", text(info, R.id.perfil_correo));
        assertEquals("R1", text(info, R.id.perfil_ruta));
        assertEquals("Laura Gómez", text(info, R.id.monitor_nombre));
        assertEquals("Colegio (COL01)", text(info, R.id.perfil_colegio));
        assertEquals("Colegio Los Andes", text(info, R.id.perfil_colegio_nombre));
        assertEquals("Calle 100 # 15-20", text(info, R.id.perfil_colegio_direccion));

        info.findViewById(R.id.boton_logout).performClick();
        SharedPreferences trip = AppHost.prefs("MyPrefsFile");
        // Defaults of true mean these pass only if the keys were written as false, not just
        // removed.
        assertFalse(trip.getBoolean("RecorridoFueIniciado", true));
        assertFalse(trip.getBoolean("SERV_LOGACTIVE", true));
        assertNull(trip.getString("SERV_IDRUTA", null));
        assertNull(MainActivity.mtimer);
        assertFalse(new AdminSesion(AppHost.app()).estaLogeado());
        assertTrue(AppHost.startedServices().contains(LocationBgService.class.getName()));

        // Logout starts MainActivity and then LoginActivity, taken here in that order.
        AppHost.next(MainActivity.class);
        AppHost.next(LoginActivity.class);
    }

    @Test
    public void cancellingTheTripResetsItAndClosesTheApp() {
        InformationActivity info = openInformation(AppHost.startTrip(0));
        info.findViewById(R.id.boton_cancel_travel).performClick();
        assertFalse(AppHost.prefs("MyPrefsFile").getBoolean("RecorridoFueIniciado", true));
        // Unlike logout, cancelling keeps the session logged in.
        assertTrue(new AdminSesion(AppHost.app()).estaLogeado());
        assertNull(MainActivity.mtimer);
        assertTrue(info.isFinishing());
    }

    @Test
    public void choosingThirtySecondsMakesTheStopCountdownThirtySecondsLong() {
        InformationActivity info = openInformation(AppHost.startTrip(0));
        shadowOf(info).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = AppHost.next(SettingsActivity.class).get();
        ListView list = settings.getListView();
        // Taps the first preference, the wait time list.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Item 2 is stored as the string 1, and the countdown below shows it means thirty seconds.
        shadowOf(AppHost.dialog()).clickOnItem(2);
        // The list closes its dialog through its window's view, which Robolectric never attaches.
        AppHost.dialog().dismiss();
        AppHost.idle();
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getString("config_tiempo_espera", null));

        Robolectric.buildActivity(OnStopActivity.class).setup();
        // At 29 seconds the countdown toast hasn't shown yet; one more second brings it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNotEquals("Continua el tiempo de espera", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Continua el tiempo de espera", ShadowToast.getTextOfLatestToast());
    }
}
