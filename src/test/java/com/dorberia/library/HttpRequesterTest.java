/*
 * Runs HttpRequester against servers on loopback: a JDK HttpServer with canned replies, a raw
 * socket server that answers once with a Set-Cookie header, and HTTPS servers built from test key
 * stores. Each handler appends a one-line summary of what it received to mReceived, which the
 * tests compare after the request returns. Asynchronous requests report through
 * ShadowHttpRequestObserver, keyed by observer Pointer, and the tests await them by idling the
 * main looper. setUp starts a fresh plain server for each test and tearDown stops it.
 */
package com.dorberia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorberia.stubs.ShadowAppController;
import com.dorberia.stubs.ShadowHttpRequestObserver;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/** HttpRequester as the engine calls it, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    /**
     * Plain server where /hello answers 200 and /missing answers 404, on a port chosen when it
     * binds.
     */
    private HttpServer mServer;
    private String mBase;
    /** What the server received: "METHOD path header=value ... body". */
    final List<String> mReceived = new ArrayList<String>();

    /**
     * Records each request, then answers with a fixed status, body and headers.
     */
    static final class Reply implements HttpHandler {
        final int status;
        final String body;
        /**
         * Response headers as name, value pairs; an odd trailing entry is skipped by the loop.
         */
        final String[] headers;
        final List<String> received;

        Reply(List<String> received, int status, String body, String... headers) {
            this.received = received;
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public void handle(HttpExchange ex) throws IOException {
            StringBuilder r = new StringBuilder(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
            // Only these three headers go into the summary, in this order, each with its first
            // value.
            for (String h : new String[] {"X-Doll", "Authorization", "Cookie"}) {
                if (ex.getRequestHeaders().getFirst(h) != null) r.append(" ").append(h).append("=").append(ex.getRequestHeaders().getFirst(h));
            }
            InputStream in = ex.getRequestBody();
            // The body is always appended, so a request with no body ends in a space that trim
            // removes.
            r.append(" ").append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Locked because server threads and the raw socket thread add to the same list.
            synchronized (received) {
                received.add(r.toString().trim());
            }
            for (int i = 0; i + 1 < headers.length; i += 2) ex.getResponseHeaders().add(headers[i], headers[i + 1]);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, so the client reads the full body.
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and mBase uses the port actually bound.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/hello", new Reply(mReceived, 200, "hello doll"));
        mServer.createContext("/missing", new Reply(mReceived, 404, "no such page"));
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private HttpRequester requester() {
        return new HttpRequester(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aSyncRequestFillsTheBufferAndSendsHeadersAndBasicAuth() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Receives the response status from the requester.
        IntReference status = new IntReference(0);
        assertTrue(requester().requestSync("POST", mBase + "/hello", "user", "pass", new String[] {"X-Doll", "1"},
                "ping".getBytes(StandardCharsets.UTF_8), body, status, 5.0));
        assertEquals(200, status.mValue);
        assertEquals("hello doll", body.toString());
        // A Basic Authorization header built from the given user and password is sent along with
        // the custom header and the body.
        assertEquals(Arrays.asList("POST /hello X-Doll=1 Authorization=Basic dXNlcjpwYXNz ping"), mReceived);
    }

    @Test
    public void aSyncRequestToFileWritesItAndAFailedOneDeletesIt() throws Exception {
        File file = File.createTempFile("response", ".txt");
        IntReference status = new IntReference(0);
        // An empty user and password send no Authorization header, and the body is written to the
        // file.
        assertTrue(requester().requestSyncToFile("GET", mBase + "/hello", "", "", new String[0], null, file.getPath(), status, 5.0));
        assertEquals("hello doll", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // A 404 returns false, still reports the status, and deletes the file the earlier call
        // wrote.
        assertFalse(requester().requestSyncToFile("GET", mBase + "/missing", "", "", new String[0], null, file.getPath(), status, 5.0));
        assertEquals(404, status.mValue);
        assertFalse(file.exists());
    }

    private List<String> awaitResults(Pointer observer) throws InterruptedException {
        // Up to 500 turns of 10 ms, about five seconds, idling the main looper each time so that
        // posted callbacks run.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            // Locked on the shadow class because the callbacks fill this map; a copy is returned
            // so later additions cannot change it.
            synchronized (ShadowHttpRequestObserver.class) {
                List<String> r = ShadowHttpRequestObserver.results.get(observer);
                // Done once the last entry for this observer is a final succeeded or failed one.
                if (r != null && (r.get(r.size() - 1).startsWith("succeeded") || r.get(r.size() - 1).startsWith("failed"))) {
                    return new ArrayList<String>(r);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no result for the observer");
    }

    @Test
    public void asyncRequestsReportBytesThenTheResultOnTheMainThread() throws Exception {
        // Each callback entry carries its thread's name, so matching it shows the callbacks ran on
        // the test's main thread.
        String main = " [" + Thread.currentThread().getName() + "]";
        Pointer observer = new Pointer("observer-1".getBytes(StandardCharsets.UTF_8));
        // A streaming body closed before sending; the server receives its chunks joined together.
        HttpRequestStreamingBody streamed = new HttpRequestStreamingBody();
        streamed.add("chunk-1 ".getBytes(StandardCharsets.UTF_8));
        streamed.add("chunk-2".getBytes(StandardCharsets.UTF_8));
        streamed.closeStream();
        requester().requestAsync("PUT", mBase + "/hello", "", "", new String[0], null, streamed, observer, null, 5.0);
        // bytesReceived 10 is the byte length of "hello doll", and it is reported before success.
        assertEquals(Arrays.asList("bytesReceived 10" + main, "succeeded hello doll" + main), awaitResults(observer));
        assertEquals(Arrays.asList("PUT /hello chunk-1 chunk-2"), mReceived);

        Pointer failing = new Pointer("observer-2".getBytes(StandardCharsets.UTF_8));
        // No body and a 404 response give only a failed result, with no byte count.
        requester().requestAsync("GET", mBase + "/missing", "", "", new String[0], null, null, failing, null, 5.0);
        // The body of an error response is not read.
        assertEquals(Arrays.asList("failed Error code 404 404 " + main), awaitResults(failing));

        File file = File.createTempFile("async", ".txt");
        Pointer toFile = new Pointer("observer-3".getBytes(StandardCharsets.UTF_8));
        requester().requestAsyncToFile("GET", mBase + "/hello", "", "", new String[0], null, null, file.getPath(), toFile, null, 5.0);
        // A request to a file reports success with the file path instead of the body.
        assertEquals(Arrays.asList("bytesReceived 10" + main, "succeeded " + file.getPath() + main), awaitResults(toFile));
        assertEquals("hello doll", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Answers one request with a Set-Cookie header, spelled as servers send it. */
    private String loginServer() throws IOException {
        // A backlog of 1 on loopback; the thread accepts only one connection.
        final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(new Runnable() {
            public void run() {
                // try-with-resources closes both sockets after the single reply.
                try (ServerSocket s = socket; Socket c = s.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII));
                    String line = in.readLine();
                    synchronized (mReceived) {
                        // Cutting the request line at " HTTP/" leaves "GET /login".
                        mReceived.add(line.substring(0, line.indexOf(" HTTP/")));
                    }
                    // Reads header lines up to the blank line that ends them before replying.
                    while (!in.readLine().isEmpty()) { }
                    // Content-Length 7 matches "welcome", and the cookie carries a Path attribute.
                    c.getOutputStream().write(("HTTP/1.1 200 OK\r\nSet-Cookie: auth=abc123; Path=/\r\n"
                            + "Content-Length: 7\r\nConnection: close\r\n\r\nwelcome").getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    @Test
    public void theAuthCookieIsStoredAndSentBackWhenAsked() throws IOException {
        HttpRequester requester = requester();
        // Asked before the login so that the cookie in the login's response is kept.
        requester.storeAuthCookie();
        IntReference status = new IntReference(0);
        assertTrue(requester.requestSync("GET", loginServer() + "/login", "", "", new String[0], null, new ByteArrayOutputStream(), status, 5.0));
        // The same requester sends the stored cookie as name=value only, to the other server on
        // the same host.
        assertTrue(requester.requestSync("GET", mBase + "/hello", "", "", new String[0], null, new ByteArrayOutputStream(), status, 5.0));
        // A new requester that was never told to store the cookie sends none.
        assertTrue(requester().requestSync("GET", mBase + "/hello", "", "", new String[0], null, new ByteArrayOutputStream(), status, 5.0));
        assertEquals(Arrays.asList("GET /login", "GET /hello Cookie=auth=abc123", "GET /hello"), mReceived);
    }

    @Test
    public void anUnreachableWhitelistedHostTellsTheEngineTheNetworkIsDown() {
        ShadowAppController engine = ShadowAppController.engine();
        // Starts at 0 and must become 1 after the failed request.
        assertEquals(0, engine.networkStatus);
        // A host under the reserved .example domain, so the request cannot reach it.
        assertFalse(requester().requestSync("GET", "https://test.2.backend.example/status", "", "", new String[0], null,
                new ByteArrayOutputStream(), new IntReference(0), 2.0));
        assertEquals(1, engine.networkStatus);
    }

    /** A loopback HTTPS server with the test's certificate, speaking TLS 1.3 only, asking for a client certificate when told to. */
    private HttpsServer httpsServer(final boolean needClientCertificate) throws Exception {
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        // The server's own key and certificate come from a test resource.
        try (InputStream in = getClass().getResourceAsStream("/tls/server.p12")) {
            serverKeys.load(in, "server-secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKeys, "server-secret".toCharArray());
        KeyStore clients = KeyStore.getInstance("PKCS12");
        // The client identity bundled in the app's assets supplies the only certificate the server
        // trusts from clients.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("client_identity.p12")) {
            clients.load(in, "doll-secret".toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // An empty key store of the default type, which then holds only that client certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("client", clients.getCertificate("client"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                // TLS 1.3 only, so the handshake must succeed on that version.
                p.setProtocols(new String[] {"TLSv1.3"});
                // When true, the server refuses handshakes that present no client certificate.
                p.setNeedClientAuth(needClientCertificate);
                params.setSSLParameters(p);
            }
        });
        server.createContext("/hello", new Reply(mReceived, 200, "secure doll"));
        server.start();
        return server;
    }

    private static boolean get(HttpRequester requester, HttpsServer server, ByteArrayOutputStream body) {
        // The status is discarded; only the success flag and the body matter.
        return requester.requestSync("GET", "https://127.0.0.1:" + server.getAddress().getPort() + "/hello", "", "",
                new String[0], null, body, new IntReference(0), 5.0);
    }

    @Test
    public void httpsTrustsTheGivenCaOrNoneWhenVerificationIsOffAndPresentsTheClientCertificate() throws Exception {
        HttpsServer server = httpsServer(false);
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A requester with no CA set fails against this server's certificate.
            assertFalse(get(requester(), server, body));

            HttpRequester withCa = requester();
            withCa.setSslCaCertificate("server_ca.bks", "ca-secret");
            // With the CA from the assets, the server's certificate is accepted.
            assertTrue(get(withCa, server, body));
            assertEquals("secure doll", body.toString());

            HttpRequester unverified = requester();
            // With verification turned off, the request succeeds without any CA.
            unverified.disableHostVerification();
            assertTrue(get(unverified, server, body));
        } finally {
            server.stop(0);
        }

        server = httpsServer(true);
        try {
            HttpRequester anonymous = requester();
            anonymous.disableHostVerification();
            // Turning verification off supplies no client certificate, so a server that requires
            // one refuses the request.
            assertFalse(get(anonymous, server, new ByteArrayOutputStream()));

            HttpRequester identified = requester();
            identified.setSslCaCertificate("server_ca.bks", "ca-secret");
            // The CA and the client identity together complete the mutual handshake.
            identified.setSslClientCertificate("client_identity.p12", "doll-secret");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            assertTrue(get(identified, server, body));
            assertEquals("secure doll", body.toString());
        } finally {
            server.stop(0);
        }
    }
}
