package dranozo.sdk.example;

import android.widget.Button;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.Harness;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.PopupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game starts the SDK for the first time, collects its first tokens and asks for
 * the gate before play, against the stand-in server. Run with: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    @Test
    public void play() throws Exception {
        Harness.GameActivity game = Harness.startGame("");
        System.out.println("Session accepted (1001), access token " + GCState.getAccessToken());
        System.out.println("Experiments received (1016): token gate enabled");

        PopupActivity reward = Harness.openPopup(game);
        System.out.println("Popup: " + ((Button) reward.findViewById(R.id.tokenClaim)).getText());
        reward.findViewById(R.id.tokenClaim).performClick();
        Harness.waitUntil(reward::isFinishing);
        System.out.println("Tokens after collecting: " + GCState.getTokenCount());

        // Before a level, the game asks for the gate.
        DranoZo.tokens.showGate("level-1", (completed) -> System.out.println("Gate result: " + (completed ? "play" : "no play")));
        PopupActivity gate = Harness.openPopup(game);
        System.out.println("Popup: " + ((Button) gate.findViewById(R.id.tokenUse)).getText());
        gate.findViewById(R.id.tokenUse).performClick();
        Harness.waitUntil(gate::isFinishing);
        System.out.println("Tokens: " + GCState.getTokenCount() + ", play time: " + GCState.getTokenSecondsLeft() + " s");
        Harness.server.stop();
    }
}
