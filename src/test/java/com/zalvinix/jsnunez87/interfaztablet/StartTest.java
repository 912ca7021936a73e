/*
 * Checks where a launch leads: without a session MainActivity opens LoginActivity and finishes
 * itself, while with a session but no trip started it opens ModuleSelectorActivity.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertTrue;

import com.zalvinix.jsnunez87.interfaztablet.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Opening the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedTest {

    @Test
    public void aFreshStartOpensTheLogin() {
        ActivityController<MainActivity> main = AppHost.launch();
        AppHost.next(LoginActivity.class);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aSessionWithoutATripOpensTheCards() {
        AppHost.loggedIn();
        AppHost.launch();
        AppHost.next(ModuleSelectorActivity.class);
    }
}
