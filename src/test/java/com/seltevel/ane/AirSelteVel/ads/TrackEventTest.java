/*
 * Exercises TrackEvent's static calls as an app would make them, against a local server that
 * records each request as one line in a queue. Results may arrive after a call returns, so the
 * tests wait on the queue with a timeout and poll Robolectric's captured log for the expected
 * message. Failure cases check that a 404 and an unparseable URL end in log lines rather than
 * exceptions, and a raw socket checks that the client closes its connection after a 500 reply.
 */
package com.seltevel.ane.AirSelteVel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * TrackEvent's jobs as an app calls them, against a tracking server on 127.0.0.1 that answers 404
 * under /missing and 200 elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackEventTest
{
    /**
     * Filled on the server's handler thread and drained on the test thread, so it has to be a
     * thread-safe queue.
     */
    private final BlockingQueue<String> _requests = new LinkedBlockingQueue<>();
    private HttpServer _server;
    private String _base_url;

    @Before
    public void startServer() throws IOException
    {
        // Port 0 lets the system pick a free port, which is read back after start to build the
        // base URL.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", _exchange ->
        {
            String _body = new String(_exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Each request becomes "METHOD URI Content-Length body"; a GET has no such header, so
            // it records null and ends in a space.
            _requests.add(_exchange.getRequestMethod() + " " + _exchange.getRequestURI()
                    + " " + _exchange.getRequestHeaders().getFirst("Content-Length") + " " + _body);
            // A length of -1 sends the status with no response body.
            _exchange.sendResponseHeaders(_exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, -1);
            _exchange.close();
        });
        _server.start();
        _base_url = "http://127.0.0.1:" + _server.getAddress().getPort();
    }

    @After
    public void stopServer()
    {
        _server.stop(0);
    }

    private static void awaitLog(String _message) throws InterruptedException
    {
        // Polls every 20 ms for up to 10 seconds, because the line may be logged after the call
        // under test has returned.
        long _deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("TutoAds").stream().noneMatch(_item -> _item.msg.equals(_message)))
        {
            assertTrue("not logged: " + _message, System.currentTimeMillis() < _deadline);
            Thread.sleep(20);
        }
    }

    /** Answers the next request with 500 and a body; throws SocketTimeoutException if the client keeps the socket open. */
    private static void assertClosedAfterErrorReply(ServerSocket _listener) throws IOException
    {
        try (Socket _socket = _listener.accept())
        {
            // readAllBytes returns only once the client closes its end, so a connection left open
            // hits this timeout.
            _socket.setSoTimeout(5000);
            _socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 4\r\n\r\nfail".getBytes(StandardCharsets.US_ASCII));
            _socket.getInputStream().readAllBytes();
        }
    }

    @Test
    public void dispatchEventSendsOneGet() throws InterruptedException
    {
        String _url = _base_url + "/track?event=open&id=7";
        TrackEvent.dispatchEvent(_url);
        assertEquals("GET /track?event=open&id=7 null ", _requests.poll(10, TimeUnit.SECONDS));
        awaitLog("TrackEvent:dispatchEvent tracked successfully with url: " + _url);
        // An empty queue afterwards shows that exactly one request was sent.
        assertNull(_requests.poll());
    }

    @Test
    public void dispatchEventErrorPostsTheEncodedMessage() throws InterruptedException
    {
        String _url = _base_url + "/error";
        TrackEvent.dispatchEventError(_url, "a b&c");
        // Form encoding turns the space into + and the & into %26, giving 17 bytes: 9 for
        // error_msg, 1 for =, and 7 for the value.
        assertEquals("POST /error 17 error_msg=a+b%26c", _requests.poll(10, TimeUnit.SECONDS));
        awaitLog("TrackEvent:dispatchEventError tracked successfully with url: " + _url);
        assertNull(_requests.poll());
    }

    @Test
    public void buildErrorMessageHoldsDeviceAndNonNullArguments()
    {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("T1");
        ShadowBuild.setVersionRelease("15");
        // The fourth and sixth arguments are null and get no key in the JSON, while the device
        // entry joins manufacturer and model with a space.
        assertEquals("{\"device\":\"Acme T1\",\"os_version\":\"15\",\"class\":\"Player\",\"method\":\"play\","
                + "\"error\":\"timeout\",\"link\":\"ad-1\"}",
                TrackEvent.buildErrorMessage("Player", "play", "timeout", null, "ad-1", null));
    }

    @Test
    public void failuresAreLoggedAndNotThrown() throws InterruptedException
    {
        String _missing = _base_url + "/missing";
        TrackEvent.dispatchEvent(_missing);
        // Neither call may throw, even though one gets a 404 and the other has a URL that cannot
        // be parsed.
        TrackEvent.dispatchEventError("not a url", "lost");
        awaitLog("TrackEvent:dispatchEvent:IOException with url: " + _missing);
        awaitLog("TrackEvent:dispatchEventError:MalformedURLException with url: not a url");
    }

    @Test
    public void errorRepliesReleaseTheConnection() throws IOException
    {
        // Both dispatches connect to this one listener in turn, and each connection is accepted
        // and answered separately.
        try (ServerSocket _listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            String _url = "http://127.0.0.1:" + _listener.getLocalPort() + "/fail";
            TrackEvent.dispatchEvent(_url);
            assertClosedAfterErrorReply(_listener);
            TrackEvent.dispatchEventError(_url, "lost");
            assertClosedAfterErrorReply(_listener);
        }
    }
}
