package dranozo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.sdk.utilities.JulianDate;
import dranozo.stubs.StandInServer;

import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the example: a game activity that starts the SDK, the stand-in
 * server on the configured ports, and waiting while the UI thread runs.
 */
public class Harness {
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            DranoZo.start(this);
            GCState.setTokenState(tokenState);
        }
    }

    public static StandInServer server;
    private static String tokenState;

    /** A game whose rewards are all claimed, so no reward popup opens by itself. */
    public static GameActivity startGame() throws Exception {
        int[] today = JulianDate.decodeJD(JulianDate.now(), null);
        return startGame(String.format("launched_%s=yes,last_daily_reward=%04d-%02d-%02d 00:00:00",
                RuntimeEnvironment.getApplication().getPackageName(), today[0], today[1], today[2]));
    }

    /**
     * Starts the stand-in server (once a JVM) and a game with the given token state, and waits
     * until a new session is accepted with experiments.
     */
    public static GameActivity startGame(String state) throws Exception {
        if (server == null) {
            GCConfig.load(RuntimeEnvironment.getApplication());
            server = new StandInServer(GCConfig.C.streamPort, new URL(GCConfig.C.apiUrl).getPort());
            server.start();
        }
        tokenState = state;
        int logins = Collections.frequency(server.received, 1);
        boolean running = DranoZo.connection != null;
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        if (running) {
            DranoZo.connection.reconnect();
        }
        waitUntil(() -> Collections.frequency(server.received, 1) > logins && DranoZo.tokens.enabled && !GCState.getAccessToken().isEmpty());
        return game;
    }

    /** Runs the UI thread, its clock in step, until the condition holds; fails after 15 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Creates the popup activity that the SDK launched next from the activity. */
    public static PopupActivity openPopup(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
    }
}
