/*
 * Exercises the SDK's stream connection against Harness.server. n counts how many frames of one
 * type the server has received, and push writes ints, strings and byte arrays into a GCMessage in
 * argument order and sends it to the client. start begins a game and also waits for the gates
 * config JSON to be filled. The tests check the first session's answers, how pushed server frames
 * change SDK state, and when the client logs in again.
 */
package dranozo.sdk;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import dranozo.sdk.streamconnection.GCConnection.TransactionListener.Result;
import dranozo.sdk.streamconnection.GCMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static dranozo.sdk.Harness.server;
import static dranozo.sdk.Harness.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    static int n(int type) {
        return Collections.frequency(server.received, type);
    }

    static void push(Object... fields) {
        GCMessage m = new GCMessage(64);
        for (Object f : fields) {
            // Any field that is neither Integer nor String is cast to byte[], so another type
            // throws ClassCastException.
            if (f instanceof Integer) m.writeInt((Integer) f);
            else if (f instanceof String) m.writeString((String) f);
            else m.writeBytes((byte[]) f);
        }
        server.send(m);
    }

    /** Waits for the last of the login's answers (1017) too. */
    static Harness.GameActivity start() throws Exception {
        Harness.GameActivity game = Harness.startGame();
        waitUntil(() -> !GCState.getGatesConfigJSON().isEmpty());
        return game;
    }

    @Test
    public void sessionIsAcceptedAndEventsAndReceiptsAreAnswered() throws Exception {
        // Before the first game of the JVM the server does not exist yet, so the baseline for
        // type-6 frames is zero.
        int ads = server == null ? 0 : n(6);
        start();
        String token = GCState.getAccessToken();
        assertEquals("dranozo_monthly", GCState.getPlans());
        assertEquals("2,5", GCExperiments.get("RechargeTokens", ""));
        assertEquals("Stand-in gates", GCConfig.C.gatesconfig.getDescription());
        assertEquals("{\"description\":\"Stand-in gates\"}", GCState.getGatesConfigJSON());
        waitUntil(() -> n(6) > ads);

        DranoZo.events().track("Test Event", "Amount", 3, "Ok", true, "Name", "x");
        waitUntil(() -> server.events.contains("Test Event"));
        // The receipt's answer follows the batch's ACK on the stream.
        List<Object> answers = new CopyOnWriteArrayList<>();
        // The callback records the receipt's id and then its result; the id is echoed back in the
        // pushed frame below.
        DranoZo.connection.sendReceipt("user", "receipt", "dranozo_monthly", (id, result) -> answers.addAll(Arrays.asList(id, result)));
        waitUntil(() -> !answers.isEmpty());
        push(1005, (String) answers.get(0), 0);

        int adsBefore = n(6);
        // Dropping the clients forces a reconnect; afterwards the same access token must be
        // reused, the tracked event must not be sent a second time, and the receipt callback must
        // have fired once, with Failed.
        server.dropClients();
        waitUntil(() -> n(6) > adsBefore);
        assertEquals(token, server.lastAccessToken);
        assertEquals(1, Collections.frequency(server.events, "Test Event"));
        assertEquals(Arrays.asList(answers.get(0), Result.Failed), answers);
    }

    @Test
    public void serverFramesAreApplied() throws Exception {
        Harness.GameActivity game = start();
        GCConfig.GatesConfig gates = GCConfig.C.gatesconfig;
        // Re-pushing the current gates JSON unchanged must keep the same GatesConfig instance,
        // while the changed JSON further on replaces its description.
        push(1017, GCState.getGatesConfigJSON());
        push(1014, "dranozo_monthly", "Gold Award", "gold", "http://127.0.0.1/gold.png", new byte[] {1, 2});
        push(1015, 1);
        waitUntil(GCState::isLegacyUpgrade);
        assertSame(gates, GCConfig.C.gatesconfig);
        View banner = game.findViewById(R.id.iconBanner);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Gold Award", ((TextView) game.findViewById(R.id.iconBannerText)).getText().toString());

        push(1017, "{\"description\":\"Other\"}");
        waitUntil(() -> GCState.getGatesConfigJSON().contains("Other"));
        assertEquals("Other", GCConfig.C.gatesconfig.getDescription());

        push(1004, "Back soon", "Paused");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(DranoZo.isActive());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Paused", shadowOf(dialog).getTitle().toString());
        // The SDK stays inactive while the dialog shows and is active again once its positive
        // button is clicked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(DranoZo::isActive);

        String token = GCState.getAccessToken();
        int logins = n(1);
        // After this field-less frame the client must log in again with an empty access token and
        // then hold a new one.
        push(1002);
        waitUntil(() -> n(1) > logins && !GCState.getAccessToken().isEmpty());
        assertEquals("", server.lastAccessToken);
        assertNotEquals(token, GCState.getAccessToken());
    }

    @Test
    public void reconnectsWhenAllowedAndAfterAnOversizedFrame() throws Exception {
        Harness.startGame();
        int logins = n(1);
        DranoZo.connection.setAllowReconnect(false);
        DranoZo.connection.reconnect();
        // With reconnecting disallowed, no login may reach the server within 1.5 s; allowing it
        // again lets the pending reconnect go through.
        Thread.sleep(1500);
        assertEquals(logins, n(1));
        DranoZo.connection.setAllowReconnect(true);
        waitUntil(() -> n(1) > logins);

        int again = n(1);
        // 10 MiB + 1
        server.send(new GCMessage(4) {
            // Only getData is overridden, returning four bytes; after they are sent the test
            // expects another login.
            @Override
            public byte[] getData() {
                return new byte[] {0, (byte) 0xA0, 0, 1};
            }
        });
        waitUntil(() -> n(1) > again);
    }
}
