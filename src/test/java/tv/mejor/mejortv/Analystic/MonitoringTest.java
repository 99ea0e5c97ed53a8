/*
 * Robolectric tests of the monitoring requests built by AnalysticRequest. A shadow reroutes every
 * OkHttpClient call for the monitoring host to a local MockWebServer, whose /info path answers
 * with the body "srv7" and a code the test can change. The tests pull the recorded paths and match
 * them against the expected field layout: the periodic request while a channel plays, the list
 * request carrying the info text or an error, and the fallback advertising id.
 */
package tv.mejor.mejortv.Analystic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import tv.mejor.mejortv.AppTestBase;
import tv.mejor.mejortv.Classes.AdsManager;

/**
 * The shadow applies to every OkHttpClient used during these tests, including those created inside
 * the app code.
 */
@Config(shadows = MonitoringTest.ShadowOkHttpClient.class)
public class MonitoringTest extends AppTestBase {

    /**
     * Static so that the shadow, which Robolectric creates by itself, can reach the server's port.
     */
    private static MockWebServer server;
    /**
     * Response code for /info; reset to 200 before each test's app start.
     */
    private static int infoCode;

    /** Sends what goes to the monitoring host to the local server instead, path unchanged. */
    @Implements(OkHttpClient.class)
    public static class ShadowOkHttpClient {
        @RealObject
        private OkHttpClient client;

        @Implementation
        protected Call newCall(Request request) {
            HttpUrl url = request.url();
            // Only the monitoring host is rerouted; the scheme becomes http for the plain local
            // server, and the path is kept.
            if (url.host().equals("monit.streaming.example")) {
                request = request.newBuilder().url(url.newBuilder().scheme("http").host("127.0.0.1").port(server.getPort()).build()).build();
            }
            // Calls OkHttpClient's own newCall; calling client.newCall here would come back into
            // this shadow and recurse without end.
            return reflector(ClientReflector.class, client).newCall(request);
        }
    }

    @ForType(OkHttpClient.class)
    interface ClientReflector {
        @Direct
        Call newCall(Request request);
    }

    @Override
    protected void beforeStart() {
        infoCode = 200;
        // Started here so that the port is known before any request is rerouted to it.
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any other path gets an empty response with MockWebServer's default code 200.
                return request.getPath().equals("/info") ? new MockResponse().setResponseCode(infoCode).setBody("srv7") : new MockResponse();
            }
        });
        try {
            server.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void stopServer() throws IOException {
        // A fresh server is made for each test, so each one is shut down after its test.
        server.shutdown();
    }

    /** The next monitoring request whose path holds part. */
    private String nextMonitPath(String part) throws InterruptedException {
        // Skips the requests that do not match, waiting up to 10 s for each; when the server goes
        // quiet it returns "", which fails the callers' assertions.
        for (RecordedRequest request; (request = server.takeRequest(10, TimeUnit.SECONDS)) != null; ) {
            if (request.getPath().startsWith("/V13a") && request.getPath().contains(part)) {
                return request.getPath();
            }
        }
        return "";
    }

    @Test
    public void playingChannelSendsItsMonitoringRequestEvery30s() throws Exception {
        assertTrue(playing());
        // The expected advid is whatever the app computes, so the pattern checks where it sits,
        // not its value.
        String advid = AnalysticRequest.getAdvertastingId(activity);
        // In order: vcid 1, fts captured for the check below, any vts, evtp 0, the advid, reg
        // false, a UTC offset like +0300, the player name, quality 0, any net word and the app id.
        Pattern expected = Pattern.compile("/V13a\\*\\*vcid:1:fts:(\\d+):vts:\\d+:evtp:0:advid:" + advid
                + ":reg:false:tz:[+-]\\d{4}:player:exo_mejor_player:quality:0:net:\\w+:app:tv.limex.us.android\\*\\*");
        // Two matching requests with 30 s of main-looper time between them show that the request
        // repeats.
        for (int i = 0; i < 2; i++) {
            Matcher request = expected.matcher(nextMonitPath("vcid"));
            assertTrue(request.matches());
            // fts is the live playlist's start, which slides with the clock.
            assertEquals(playerFragment.frame_timestamp, Long.parseLong(request.group(1)), 60);
            // Moving the main looper clock on by 30 s lets the next periodic request go out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
    }

    @Test
    public void listRequestSendsTheInformationTextOrTheErrorAsAction() throws Exception {
        // The first request finds /info answering 200 with "srv7", which is sent back as the
        // action value.
        new AnalysticRequest(activity).requestMonit(null);
        String path = nextMonitPath(":action:");
        assertTrue(path, path.matches("/V13a\\*\\*advid:.*:quality:0:net:\\w+:action:srv7:app:tv.limex.us.android\\*\\*"));
        // With /info failing, the action field carries error_response instead of the body.
        infoCode = 500;
        new AnalysticRequest(activity).requestMonit(null);
        assertTrue(nextMonitPath(":action:").contains(":action:error_response:"));
    }

    @Test
    public void advertisingIdFallsBackToAStoredGeneratedId() {
        String id = AnalysticRequest.getAdvertastingId(activity);
        // The id has the 8-4-4-4-12 digit grouping; the second call returns the same id and
        // AdsManager holds it under adv_id, so it is stored once and not made again.
        assertTrue(id.matches("\\d{8}-\\d{4}-\\d{4}-\\d{4}-\\d{12}"));
        assertEquals(id, AnalysticRequest.getAdvertastingId(activity));
        assertEquals(id, AdsManager.getAdvId(activity));
    }
}
