package com.obderen.communication;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Starts the AGWPE stand-in for a test, and waits for what the stations do.
 */
class StandIn {

    static AgwpeServer start() throws IOException {
        AgwpeServer server = new AgwpeServer(0);
        server.setDaemon(true);
        server.start();
        return server;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
        }
    }
}
