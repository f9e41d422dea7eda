/*
 * Checks that ACRA posts a silent exception report to the configured form URI, using a JDK
 * HttpServer on a free loopback port as the receiver. The handler puts each request body on a
 * queue, and the test thread polls that queue with a 20 second limit, so a report that never
 * arrives fails the test instead of hanging it.
 */
package com.taltelio.android.wp7calculator;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    @Test public void acraSendsAReportToTheFormUri() throws Exception {
        final BlockingQueue<String> bodies = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system choose any free port; the real port is read back from
        // getAddress() when the URI is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler reads the whole body before queueing it, then answers 200 with length -1,
        // which means no response body.
        server.createContext("/report", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                bodies.add(body.toString("UTF-8"));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // startApplication runs the app's ACRA set-up; the form URI is then changed on the
            // config that set-up produced.
            CalculatorTest.startApplication();
            ACRA.getConfig().setFormUri("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            ACRA.getErrorReporter().handleSilentException(new IllegalStateException("calculator broke"));
            String body = bodies.poll(20, TimeUnit.SECONDS);
            assertNotNull("no report reached the server", body);
            // The message may arrive form-encoded, where spaces become +, or as plain text, so
            // either form passes.
            assertTrue(body, body.contains("calculator+broke") || body.contains("calculator broke"));
        } finally {
            // stop(0) closes the server at once, whether or not a report came.
            server.stop(0);
        }
    }
}
