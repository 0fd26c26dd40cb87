/*
 * Tests showGate's outcomes with a callback that stores the last answer in result: spending a
 * token, passing members and legacy upgrades straight through, and cancelling. popup builds the
 * PopupActivity from the intent the game launched and then calls showGate again, expecting no
 * second launch while a popup is open. close clicks the given button, waits for the popup to
 * finish, destroys it and checks that no SDK UI stays visible.
 */
package dranozo.sdk;

import android.widget.Button;

import dranozo.sdk.ui.popups.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenGateTest {
    private Harness.GameActivity game;
    private Boolean result;

    private void gate() {
        DranoZo.tokens.showGate("level", (c) -> result = c);
    }

    private ActivityController<PopupActivity> popup() throws Exception {
        Harness.waitUntil(() -> shadowOf(game).peekNextStartedActivity() != null);
        ActivityController<PopupActivity> c = Robolectric.buildActivity(PopupActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        gate();
        assertNull(shadowOf(game).peekNextStartedActivity());
        return c;
    }

    private void close(ActivityController<PopupActivity> c, int button) throws Exception {
        c.get().findViewById(button).performClick();
        Harness.waitUntil(c.get()::isFinishing);
        c.pause().stop().destroy();
        assertFalse(DranoZo.hasUiVisible());
    }

    @Test
    public void tokenBuysPlayTime() throws Exception {
        game = Harness.startGame();
        GCState.setTokenCount(2);
        gate();
        ActivityController<PopupActivity> c = popup();
        assertNotNull(c.get().findViewById(R.id.tokens_required));
        // With tokens the popup offers five minutes of play for one token; spending it leaves 2 -
        // 1 = 1 token and 300 s of play time.
        assertEquals("Play 5 minutes for 1", ((Button) c.get().findViewById(R.id.tokenUse)).getText().toString());
        // The icon window shows the token count while the popup is open and hides it after.
        Harness.waitUntil(DranoZo.iconWindow::isShowingTokenCount);
        close(c, R.id.tokenUse);
        assertEquals(true, result);
        assertEquals(1, GCState.getTokenCount());
        assertEquals(300, GCState.getTokenSecondsLeft());
        assertFalse(DranoZo.iconWindow.isShowingTokenCount());
    }

    @Test
    public void membersPassAtOnce() throws Exception {
        game = Harness.startGame();
        GCState.setTokenCount(2);
        GCState.setMemberType(GCState.FULL_MEMBER);
        gate();
        // A full member gets true during the showGate call itself, before any popup.
        assertEquals(true, result);
        GCState.setMemberType("");
        GCState.setIsLegacyUpgrade(true);
        result = null;
        gate();
        assertEquals(true, result);
        // Neither pass launches a popup.
        assertNull(shadowOf(game).peekNextStartedActivity());
    }

    @Test
    public void cancelOrNoTokensGivesFalse() throws Exception {
        game = Harness.startGame();
        GCState.setTokenCount(2);
        gate();
        close(popup(), R.id.tokenUseCancel);
        assertEquals(false, result);
        // Cancelling spends nothing and grants no play time.
        assertEquals(2, GCState.getTokenCount());
        assertEquals(0, GCState.getTokenSecondsLeft());

        GCState.setTokenCount(0);
        result = null;
        gate();
        ActivityController<PopupActivity> c = popup();
        // With zero tokens the popup shows its empty-tokens layout, and closing it also answers
        // false.
        assertNotNull(c.get().findViewById(R.id.tokens_empty));
        close(c, R.id.close);
        assertEquals(false, result);
    }
}
