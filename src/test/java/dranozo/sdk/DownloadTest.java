/*
 * Renders DownloadController into a bare FrameLayout set as the content of an AppActivity and
 * checks its title, game cards, store and app intents and the continue button's state. open adds
 * one GameScore with score zero per configured game, in config order. go builds a fresh controller
 * in the same root and returns the continue button it just rendered, and done counts how often the
 * completion callback ran. usable treats a button as usable only when it is both fully opaque and
 * enabled.
 */
package dranozo.sdk;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import dranozo.sdk.GCExperiments.Experiment;
import dranozo.sdk.ui.app.AppActivity;
import dranozo.sdk.ui.onboarding.scenes.DownloadController;
import dranozo.sdk.ui.onboarding.scenes.DownloadController.Usage;
import dranozo.sdk.ui.onboarding.scenes.QuizController.GameScore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private ActivityController<AppActivity> host;
    private AppActivity a;
    private FrameLayout root;
    private final ArrayList<GameScore> games = new ArrayList<>();
    private int done;

    private void open() throws Exception {
        Harness.startGame();
        host = Robolectric.buildActivity(AppActivity.class).setup();
        a = host.get();
        a.setContentView(root = new FrameLayout(a));
        for (GCConfig.GamesConfig.GameConfig cfg : GCConfig.C.games.all()) {
            games.add(new GameScore(cfg, 0));
        }
    }

    private View go(Usage u, ArrayList<GameScore> list, boolean allow) {
        new DownloadController(a, root, u).go(list, allow, () -> done++);
        return root.findViewById(R.id.buttonContinue);
    }

    private View card(int i) {
        return ((ViewGroup) root.findViewById(R.id.gamesList)).getChildAt(i);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private boolean usable(View v) {
        return v.getAlpha() == 1 && v.isEnabled();
    }

    @Test
    public void earnTokensScreen() throws Exception {
        open();
        int n = games.size();
        View b = go(Usage.EarnTokens, games, false);
        assertEquals("Play any of these games to earn tokens", text(root, R.id.titleLabel));
        for (int i = 0; i < n; i++) {
            assertEquals(games.get(i).cfg.name, text(card(i), R.id.cardTitle));
        }
        // With EarnTokens the list ends with one extra DranoZo card after the n game cards.
        assertEquals("DranoZo", text(card(n), R.id.cardTitle));
        // With allow false the continue button starts hidden and disabled.
        assertTrue(b.getAlpha() == 0 && !b.isEnabled());
        card(1).performClick();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + games.get(1).cfg.androidPackageName, store.getDataString());
        assertFalse(b.isEnabled());
        // Opening a store page does not enable continue at once; it is usable after 1200 ms of
        // main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(usable(b));
        b.performClick();
        assertEquals(1, done);
        // The DranoZo card opens AppActivity on its Games tab, and while that is open the SDK
        // reports UI as visible.
        card(n).performClick();
        Intent club = shadowOf(a).getNextStartedActivity();
        assertEquals(AppActivity.class, shadowOf(club).getIntentClass());
        assertEquals("Games", club.getStringExtra("StartTab"));
        assertTrue(DranoZo.hasUiVisible());
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class, club).setup();
        // The app's games list holds only the n games, without the DranoZo card.
        assertEquals(n, ((ViewGroup) app.get().findViewById(R.id.appGamesList)).getChildCount());
        app.get().finish();
        app.pause().stop().destroy();
        host.pause().stop().destroy();
        assertFalse(DranoZo.hasUiVisible());
    }

    @Test
    public void continueUsageAndEmpty() throws Exception {
        open();
        DownloadController again = new DownloadController(a, root, Usage.Recommendations);
        // With allow true the button is usable at once.
        again.go(games, true, () -> done++);
        View b = root.findViewById(R.id.buttonContinue);
        assertEquals("Download your recommendations", text(root, R.id.titleLabel));
        assertTrue(usable(b));
        again.go(games, false, () -> done++);
        // A second go on the same controller with Recommendations usage adds no DranoZo card, so
        // index n is empty.
        assertNull(card(games.size()));
        // Looked up again because go renders new views.
        b = root.findViewById(R.id.buttonContinue);
        assertFalse(usable(b));
        card(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(usable(b));
        // An empty game list runs the completion callback straight away, raising done from 0 to 1
        // without any click.
        go(Usage.EarnTokens, new ArrayList<>(), false);
        assertEquals(1, done);
        String q = "QuizContinueAlwaysAllowed";
        HashMap<String, Experiment> map = new HashMap<>();
        map.put(q, new Experiment(q, "Default", "Enabled"));
        // Enabling QuizContinueAlwaysAllowed makes continue usable at once even with allow false.
        GCExperiments.setExperiments(map);
        b = go(Usage.EarnTokens, games, false);
        assertTrue(usable(b));
        b.performClick();
        assertEquals(2, done);
        // Cleared so later tests see no experiments.
        GCExperiments.setExperiments(new HashMap<>());
        host.pause().stop().destroy();
    }
}
