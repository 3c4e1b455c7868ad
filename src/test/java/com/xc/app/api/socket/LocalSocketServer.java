/*
 * Runs a real Java-WebSocket server on a loopback port for the tests and records each open, text
 * message and close in blocking queues, which tests drain with next. The constructor starts the
 * server and blocks until onStart fires, so a test can connect as soon as it holds an instance.
 * waitFor polls a condition and idles Robolectric's main looper on each pass, so work the app
 * posts to the main thread runs while the test waits.
 */
package com.xc.app.api.socket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * A WebSocket server on this machine, standing in for the company's socket server.
 */
class LocalSocketServer extends WebSocketServer {
    /**
     * The path and query of each connection opened.
     */
    final BlockingQueue<String> opened = new LinkedBlockingQueue<>();
    /**
     * Each text message from any client, in arrival order.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * The close code of each closed connection, as onClose reports it.
     */
    final BlockingQueue<Integer> closed = new LinkedBlockingQueue<>();
    /**
     * The most recently opened connection. It is volatile because onOpen runs on the server's
     * thread and tests read the field on their own thread.
     */
    volatile WebSocket client;
    private final CountDownLatch started = new CountDownLatch(1);

    LocalSocketServer() throws Exception {
        // Binding to the port from freePort happens later, inside start, on the server's own
        // thread.
        super(new InetSocketAddress("127.0.0.1", freePort()));
        setReuseAddr(true);
        start();
        // start returns before the socket is bound, and onStart counts the latch down once the
        // server listens. The assertion fails the test if that takes more than ten seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    /**
     * Binds port 0 so the OS picks a free ephemeral port, then closes the socket and returns the
     * number for the caller to bind.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null after 15 seconds, and the assertion turns that into a "timed out"
        // failure instead of blocking forever.
        T item = queue.poll(15, TimeUnit.SECONDS);
        assertNotNull("timed out", item);
        return item;
    }

    /**
     * Waits for the condition, running what is due on the main looper meanwhile.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds from now, and every pass of the loop fails the test once it
        // is past.
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Without idling, work posted to the main looper would stay queued and a condition
            // that depends on it could never become true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    String url(String path) {
        return "ws://127.0.0.1:" + getPort() + path;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        client = conn;
        // getResourceDescriptor gives the path plus the query, e.g. "/news?user=1" for a client
        // that connected to url("/news?user=1").
        opened.add(handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        closed.add(code);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        received.add(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
