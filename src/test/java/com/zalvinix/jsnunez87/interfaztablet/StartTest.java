package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalvinix.jsnunez87.interfaztablet.Login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Opening the app from its launcher (J3). */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends HostedTest {

    private static ActivityController<MainActivity> launch() {
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    @Test
    public void aFreshStartOpensTheLogin() {
        ActivityController<MainActivity> main = launch();
        AppHost.next(LoginActivity.class);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void aSessionWithoutATripOpensTheCards() {
        AppHost.loggedIn();
        launch();
        AppHost.next(ModuleSelectorActivity.class);
    }
}
