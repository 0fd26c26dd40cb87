/*
 * Robolectric tests start a game with a given token state and check the popups it launches, the
 * token count, the stored token state and play time. popup() takes the game's next started intent
 * and builds a PopupActivity from it, so popups are handled one at a time in launch order. claim()
 * checks a reward popup's headers, clicks claim and tears the popup down. tick() waits for one
 * refresh of the icon's count label.
 */
package dranozo.sdk;

import android.widget.TextView;

import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.sdk.ui.popups.scenes.TokenAwardController;
import dranozo.sdk.utilities.JulianDate;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenTimerTest {
    private Harness.GameActivity game;

    private ActivityController<PopupActivity> popup() throws Exception {
        // getNextStartedActivity removes the intent it returns, so the next popup() call waits for
        // a new launch rather than reusing this one.
        Harness.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(PopupActivity.class, shadowOf(game).getNextStartedActivity()).setup();
    }

    private String text(PopupActivity p, int id) {
        return ((TextView) p.findViewById(id)).getText().toString();
    }

    private void claim(String header1, String header2) throws Exception {
        ActivityController<PopupActivity> c = popup();
        assertEquals(header1, text(c.get(), R.id.tokenAwardedHeader1));
        assertEquals(header2, text(c.get(), R.id.tokenAwardedHeader2));
        c.get().findViewById(R.id.tokenClaim).performClick();
        // The popup is destroyed only after it has begun finishing, which shows the claim click
        // closed it.
        Harness.waitUntil(c.get()::isFinishing);
        c.pause().stop().destroy();
    }

    private void tick() throws Exception {
        TextView count = game.findViewById(R.id.iconTokenCount);
        // Writing -1 and then waiting until the label reads something else shows that the window
        // has written its own count since this call.
        DranoZo.iconWindow.showTokenCount(-1);
        Harness.waitUntil(() -> !"-1".equals(count.getText().toString()));
        DranoZo.iconWindow.hideTokenCount();
    }

    private void assertState(String... entries) {
        int[] d = JulianDate.decodeJD(JulianDate.now(), null);
        HashSet<String> expected = new HashSet<>(Arrays.asList(entries));
        expected.add("launched_" + game.getPackageName() + "=yes");
        // The year, month and day come from the first three fields decodeJD returns, so the
        // expected entry is today at midnight.
        expected.add(String.format("last_daily_reward=%04d-%02d-%02d 00:00:00", d[0], d[1], d[2]));
        // Comparing sets makes the order of the comma-separated entries irrelevant.
        assertEquals(expected, new HashSet<>(Arrays.asList(GCState.getTokenState().split(","))));
    }

    @Test
    public void firstLaunchAwardsTokens() throws Exception {
        game = Harness.startGame("");
        assertTrue(DranoZo.iconWindow.isExpanded());
        claim("your daily reward", "Get started with 2 free tokens");
        assertEquals(2, GCState.getTokenCount());
        assertState();
    }

    @Test
    public void newGameThenWelcomeBack() throws Exception {
        game = Harness.startGame("launched_other.game=yes,last_daily_reward=2000-01-01 00:00:00");
        claim("you got tokens", "2 tokens for trying another DranoZo game");
        // Each popup is claimed before the next is fetched; two awards of 2 tokens give the 4
        // checked below.
        claim("welcome back", "Your daily free tokens");
        assertEquals(4, GCState.getTokenCount());
        assertState("launched_other.game=yes");
    }

    @Test
    public void emptyAwardStillCloses() throws Exception {
        game = Harness.startGame();
        // Claiming runs this callback, so the count of 7 shows a 0-token award still reaches it.
        PopupActivity.Launch(game, new TokenAwardController(TokenAwardController.Usage.Daily, "none", "0 tokens", "", 0, () -> GCState.setTokenCount(7)));
        claim("none", "0 tokens");
        assertEquals(7, GCState.getTokenCount());
    }

    @Test
    public void noRewardForMember() throws Exception {
        game = Harness.startGame();
        GCState.setMemberType(GCState.FULL_MEMBER);
        GCState.setTokenState("");
        tick();
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void collapsedPlayTimeRunsOutToTheGate() throws Exception {
        game = Harness.startGame();
        game.findViewById(R.id.iconLogo).performClick();
        GCState.setTokenSecondsLeft(3);
        // While uiDelta(1) is in effect, two ticks pass and the seconds stay at 3.
        DranoZo.uiDelta(1);
        tick();
        tick();
        DranoZo.uiDelta(-1);
        assertEquals(3, GCState.getTokenSecondsLeft());
        Harness.waitUntil(() -> GCState.getTokenSecondsLeft() == 0);
        ActivityController<PopupActivity> c = popup();
        assertNotNull(c.get().findViewById(R.id.tokens_empty));
        // Adding a token lets the empty-tokens popup finish without a click.
        GCState.setTokenCount(1);
        Harness.waitUntil(c.get()::isFinishing);
        game.findViewById(R.id.iconLogo).performClick();
        c.pause().stop().destroy();
    }
}
