package com.zalvinix.jsnunez87.interfaztablet;

import org.junit.After;
import org.junit.Before;

/** A test on the test host (AppHost): a fresh start before it, its loose ends tied after it. */
public abstract class HostedTest {

    @Before
    public void startFresh() throws Exception {
        AppHost.reset();
    }

    @After
    public void finish() {
        AppHost.restore();
    }
}
