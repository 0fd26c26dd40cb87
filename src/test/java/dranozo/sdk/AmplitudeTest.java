/*
 * Checks what the SDK sends to Amplitude by running a local HTTP server on the port of the
 * configured analytics URL. The server keeps each request's URL-decoded "e" form field, a JSON
 * array of events. count flushes the Amplitude queue, then parses every recorded batch and counts
 * the events matching a predicate, so waitUntil can poll it until the upload arrives. up picks one
 * user-property operation such as "$set" or "$add" from an event, and type matches on event_type.
 * The server and the sent list are static and sent is never cleared, so counts also see events
 * from earlier tests in the same JVM.
 */
package dranozo.sdk;

import com.amplitude.api.Amplitude;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static dranozo.sdk.Harness.waitUntil;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeTest {
    static final List<String> sent = new CopyOnWriteArrayList<>();
    static HttpServer recorder;

    static void start() throws Exception {
        if (recorder == null) {
            // The recorder's port comes from GCConfig, so the config must be loaded before
            // binding.
            GCConfig.load(RuntimeEnvironment.getApplication());
            recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(GCConfig.C.analyticsUrl).getPort()), 0);
            recorder.createContext("/", x -> {
                // The \A delimiter makes next() return the whole body as one token, which is then
                // split into form fields.
                for (String f : new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
                    if (f.startsWith("e=")) sent.add(URLDecoder.decode(f.substring(2), "UTF-8"));
                }
                // Seven is the byte length of "success".
                x.sendResponseHeaders(200, 7);
                x.getResponseBody().write("success".getBytes());
                x.close();
            });
            recorder.start();
        }
        Harness.startGame();
    }

    static long count(Predicate<JSONObject> p) throws Exception {
        Amplitude.getInstance().uploadEvents();
        long n = 0;
        for (String batch : sent) {
            JSONArray a = new JSONArray(batch);
            for (int i = 0; i < a.length(); i++) n += p.test(a.getJSONObject(i)) ? 1 : 0;
        }
        return n;
    }

    static JSONObject up(JSONObject e, String op) {
        JSONObject o = e.optJSONObject("user_properties");
        o = o == null ? null : o.optJSONObject(op);
        return o == null ? new JSONObject() : o;
    }

    static Predicate<JSONObject> type(String t) {
        return e -> t.equals(e.optString("event_type"));
    }

    @Test
    public void tracksEventsAndUserProperties() throws Exception {
        start();
        DranoZo.events().track("Tokens Claimed", "Reason", "Daily Reward", "Amount", 2);
        waitUntil(() -> count(type("Tokens Claimed").and(e -> String.valueOf(e.optJSONObject("event_properties"))
                .equals("{\"Reason\":\"Daily Reward\",\"Amount\":2}"))) == 1);
        assertEquals(1, count(e -> "Solitaire Stars".equals(up(e, "$set").optString("App Name"))
                && "1.0.0".equals(up(e, "$set").optString("DranoZo SDK Version")) && up(e, "$add").has("Game Launched Total")));
        // Exactly one event may carry a $set whose only key is Tokens.
        assertEquals(1, count(e -> up(e, "$set").length() == 1 && up(e, "$set").has("Tokens")));
    }

    @Test
    public void listedTypeWithoutItsPropertyStillLogsItsEvent() throws Exception {
        start();
        DranoZo.events().track("Onboarding Email Submitted");
        DranoZo.events().track("Onboarding Email Submitted", "Email", "a@b.c");
        waitUntil(() -> count(type("Onboarding Email Submitted")) == 2);
        // Both events are logged, but only the call that passed the property sets it as a user
        // property.
        assertEquals(1, count(e -> up(e, "$set").has("Email")));
        assertEquals(1, count(e -> "a@b.c".equals(up(e, "$set").optString("Email"))));
    }

    @Test
    public void aChangedUserIdIsSentWhenTheGameReturns() throws Exception {
        start();
        GCState.setUserID("42");
        // Pausing, stopping and starting the game activity stands for a return to the game; the
        // test then expects an $identify event carrying the new user id.
        Robolectric.buildActivity(Harness.GameActivity.class).setup().pause().stop().start();
        waitUntil(() -> count(type("$identify").and(e -> "42".equals(e.optString("user_id")))) > 0);
    }
}
