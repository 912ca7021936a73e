/*
 * Checks the login and password-reset screens by typing into their fields, clicking their buttons
 * and then looking at what changed: the finishing activity, the stored session, the toasts and the
 * form bodies that WebBackEnds recorded for each path. Replies arrive asynchronously, so each
 * positive case waits for a finishing activity or a toast before it asserts. Each validation case
 * drains the main looper and then expects no recorded request, which shows the form was refused
 * before anything was posted.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.zalvinix.jsnunez87.interfaztablet.Login.AdminSesion;
import com.zalvinix.jsnunez87.interfaztablet.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import standin.WebBackEnds;

/** The login and the password reset against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends HostedTest {

    /**
     * Paths under which WebBackEnds records posted bodies; received(LOGIN) and received(RESET)
     * read them back in arrival order.
     */
    private static final String LOGIN = "/Ubic_login_POST.php";
    private static final String RESET = "/Ubic_borrar_email_POST.php";

    /**
     * Builds a fresh LoginActivity on each call, and setup() takes it to resumed so its views
     * exist. It fills both fields and clicks sign-in, then returns at once without waiting, so
     * callers decide whether to wait for a result or to read field errors straight away.
     */
    private static LoginActivity tryLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return login;
    }

    /**
     * Only the latest toast is compared, so the condition stays false while a different toast is
     * the most recent one.
     */
    private static void waitForToast(String text) {
        AppHost.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theRightPasswordStoresTheSessionAndOpensTheApp() {
        // The password contains a non-ASCII letter so that the encoding of the posted body can be
        // checked below.
        LoginActivity login = tryLogin(AppHost.EMAIL, "Cañada2026");
        // The activity finishes only after the server's reply has been handled, so the test polls
        // for it instead of asserting right away.
        AppHost.waitFor("the login", login::isFinishing);

        AppHost.next(MainActivity.class);
        // A new AdminSesion over the application context reads the session from storage, not from
        // the activity's objects, so this proves the values were persisted.
        HashMap<String, String> session = new AdminSesion(AppHost.app()).obtenerDetallesUsuario();
        assertEquals("Laura", session.get(AdminSesion.KEY_NOMBRES));
        assertEquals("monitor-laura", session.get("uid"));
        assertEquals(AppHost.EMAIL, session.get(AdminSesion.KEY_EMAIL));
        // The school id goes to a separate preferences file, PreferenciasUsuario, not to the
        // session.
        assertEquals("COL01", AppHost.prefs("PreferenciasUsuario").getString("Id_Colegio", null));
        // The body is form-URL-encoded: '@' becomes %40 and 'ñ' becomes its two UTF-8 bytes,
        // %C3%B1.
        assertEquals("Email=laura.gomez%40colegio.example&Password=Ca%C3%B1ada2026", WebBackEnds.received(LOGIN).get(0));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorAndStoresNothing() {
        LoginActivity login = tryLogin(AppHost.EMAIL, "otra");
        // Waiting for the toast shows that the failed reply has been handled, so the checks below
        // see the final state rather than an unanswered request.
        waitForToast("Usuario o contraseña incorrectos");

        assertFalse(login.isFinishing());
        assertFalse(new AdminSesion(AppHost.app()).estaLogeado());
        // No activity was started, so the app did not move past the login.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void anEmptyFieldOrAnEmailWithoutAtIsRefusedBeforePosting() {
        LoginActivity login = tryLogin("", "Cañada2026");
        // An empty email is reported as required and the check stops there, so the password error
        // is not checked in this attempt.
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.email)).getError());

        // A second attempt with a fresh activity: an email without '@' gets the invalid-email
        // error and, in the same attempt, the empty password gets the required error.
        login = tryLogin("laura.gomez", "");
        assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError());
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.password)).getError());

        // Draining the looper lets any request that would have been sent reach WebBackEnds before
        // the list is checked for emptiness.
        AppHost.idle();
        assertTrue(WebBackEnds.received(LOGIN).isEmpty());
    }

    @Test
    public void theForgottenPasswordLinkPostsTheEmailAndShowsTheReply() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The forgot-password link must start ForgotPasswordActivity, and AppHost.next returns
        // that started activity.
        login.findViewById(R.id.link_to_forgot_password).performClick();
        Activity forgot = AppHost.next(ForgotPasswordActivity.class).get();
        EditText email = (EditText) forgot.findViewById(R.id.email_fgtpwd);

        // The same two refusals as at login, required and then invalid email, with no reset
        // request recorded after either of them.
        email.setText("");
        forgot.findViewById(R.id.email_fgtpwd_button).performClick();
        assertEquals(forgot.getString(R.string.error_field_required), email.getError());
        email.setText("laura");
        forgot.findViewById(R.id.email_fgtpwd_button).performClick();
        assertEquals(forgot.getString(R.string.error_invalid_email), email.getError());
        AppHost.idle();
        assertTrue(WebBackEnds.received(RESET).isEmpty());

        email.setText(AppHost.EMAIL);
        forgot.findViewById(R.id.email_fgtpwd_button).performClick();
        // The confirmation toast repeats the address the reset was requested for.
        waitForToast("Te enviamos a " + AppHost.EMAIL + " las instrucciones para crear una nueva contraseña");
        // The reset body carries only the Email field, encoded the same way as at login.
        assertEquals("Email=laura.gomez%40colegio.example", WebBackEnds.received(RESET).get(0));

        // With the reset path unreachable, the same click with the same email shows the
        // check-your-connection string instead of the server's reply.
        WebBackEnds.setUnreachable(RESET, true);
        forgot.findViewById(R.id.email_fgtpwd_button).performClick();
        waitForToast(forgot.getString(R.string.check_internet_connection));
    }
}
