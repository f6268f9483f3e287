package com.solvelio.android;

import com.solvelio.stubserver.StubServer;

/**
 * Starts the stand-in back end once for the whole test run and points the app at it through the
 * solvelio.server.url setting. Call it before the app's first ApiProvider call (in @Before).
 */
public final class TestServer {
    private TestServer() {}

    public static synchronized String url() {
        String url = System.getProperty("solvelio.server.url");
        if (url == null) {
            url = StubServer.start();
            System.setProperty("solvelio.server.url", url);
        }
        return url;
    }
}
