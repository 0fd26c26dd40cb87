package dranozo.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.stubs.StandInServer;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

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
        }
    }

    public static StandInServer server;

    /** Starts the stand-in server and a game, and waits until the session is accepted with experiments. */
    public static GameActivity startGame() throws Exception {
        server = new StandInServer(47017, 47018);
        server.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        waitUntil(() -> server.received.contains(1) && DranoZo.tokens.enabled);
        return game;
    }

    /** Runs the UI thread until the condition holds; fails after 15 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Creates the popup activity that the SDK launched last from the activity. */
    public static PopupActivity openPopup(Activity from) throws Exception {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
    }
}
