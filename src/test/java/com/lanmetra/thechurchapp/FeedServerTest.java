package com.lanmetra.thechurchapp;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import feedserver.FeedServer;

/** A test with the feed server replacement running on the port the app's settings name. */
@RunWith(RobolectricTestRunner.class)
public abstract class FeedServerTest {
    protected FeedServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server for every test, on the port the app's settings name. It is stopped after
        // each test so the next one can bind that port again.
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
