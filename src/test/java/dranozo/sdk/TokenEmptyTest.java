/*
 * Walks each path out of the popup that showGate opens here: subscribe with and without a store
 * receipt, other games, invite, login by e-mail code, login with no connection, and the
 * daily-countdown notify button. open starts a game, calls showGate with a callback that appends
 * to results and builds the popup activity the SDK launched; v, tap, t and type are shorthands on
 * that popup. closed waits for the popup to finish and expects the gate to have answered exactly
 * once, with false. After each test destroy sets the token count to 1, destroys the popup and
 * checks that no SDK UI remains.
 */
package dranozo.sdk;

import android.app.*;
import android.content.Intent;
import android.view.*;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;
import dranozo.sdk.ui.popups.PopupActivity;
import dranozo.stubs.Store;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenEmptyTest {
    private final List<Boolean> results = new ArrayList<>();
    private PopupActivity p;

    private void open() throws Exception {
        Activity game = Harness.startGame();
        DranoZo.tokens.showGate("x", results::add);
        p = Harness.openPopup(game);
    }

    private View v(int id) {
        return p.findViewById(id);
    }

    private void tap(int id) {
        v(id).performClick();
    }

    private String t(View v) {
        return ((TextView) v).getText().toString();
    }

    private String t(int id) {
        return t(v(id));
    }

    private void type(int field, String text, int submit) {
        ((TextView) v(field)).setText(text);
        tap(submit);
    }

    private List<String> texts(int id) {
        ViewGroup g = (ViewGroup) v(id);
        List<String> l = new ArrayList<>();
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // Plain TextView children are read directly; any other child is a card whose cardTitle
            // is read.
            l.add(t(c instanceof TextView ? c : c.findViewById(R.id.cardTitle)));
        }
        return l;
    }

    private AlertDialog dialog(String title) throws Exception {
        Harness.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, t(d.findViewById(R.id.alertTitle)));
        return d;
    }

    private void closed() throws Exception {
        Harness.waitUntil(p::isFinishing);
        assertEquals(Arrays.asList(false), results);
    }

    @After
    public void destroy() throws Exception {
        GCState.setTokenCount(1);
        Harness.waitUntil(p::isFinishing);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(p);
        assertFalse(DranoZo.hasUiVisible());
    }

    @Test
    public void subscribeUnpaid() throws Exception {
        open();
        tap(R.id.tokenButtonSubscribe);
        assertEquals("Subscribe to DranoZo", t(R.id.offerTitle));
        assertTrue(t(R.id.offerText).contains("Solitaire Stars"));
        tap(R.id.offerSubscribe);
        Harness.waitUntil(() -> t(R.id.offerTitle).equals("Are you sure?"));
        // Without a store receipt no type-7 frame reaches the server, and the popup still moves on
        // to its "Are you sure?" step.
        assertFalse(Harness.server.received.contains(7));
        assertEquals(Arrays.asList("No waiting for tokens", "Every DranoZo game unlocked", "New decks every month"), texts(R.id.offerBenefits));
        tap(R.id.offerNoThanks);
        closed();
    }

    @Test
    public void paidReceiptRefusedIsNoWelcome() throws Exception {
        open();
        // A Store whose purchase answers straight away with a receipt; restored in finally so
        // later tests get the default store.
        Store.instance = new Store() {
            @Override
            public void purchase(Activity a, String plan, PurchaseCallback cb) {
                cb.onResult("receipt for " + plan);
            }
        };
        try {
            tap(R.id.tokenButtonSubscribe);
            tap(R.id.offerSubscribe);
            Harness.waitUntil(() -> t(R.id.offerTitle).equals("Are you sure?"));
            // With a receipt a type-7 frame is sent, yet the popup still asks "Are you sure?" and
            // the gate still ends with false.
            assertTrue(Harness.server.received.contains(7));
        } finally {
            Store.instance = new Store();
        }
        tap(R.id.offerNoThanks);
        closed();
    }

    @Test
    public void otherGames() throws Exception {
        open();
        tap(R.id.tokenButtonOtherGame);
        assertEquals("Play any of these games to earn tokens", t(R.id.titleLabel));
        assertEquals(Arrays.asList("Solitaire Stars", "Sudoku Garden", "DranoZo"), texts(R.id.gamesList));
    }

    @Test
    public void invite() throws Exception {
        open();
        tap(R.id.tokenButtonInvite);
        Intent chooser = shadowOf(p).peekNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
        // Answering the share chooser with RESULT_OK shows the award screen granting one token.
        shadowOf(p).receiveResult(chooser, Activity.RESULT_OK, null);
        Harness.waitUntil(() -> v(R.id.tokenClaim) != null);
        assertEquals("invite sent", t(R.id.tokenAwardedHeader1));
        assertEquals("+1 token", t(R.id.tokenCount));
        tap(R.id.tokenClaim);
        closed();
        // The gate answered false, yet the claimed invite token is kept.
        assertEquals(1, GCState.getTokenCount());
    }

    @Test
    public void loginByCode() throws Exception {
        open();
        String old = GCState.getAccessToken(), mail = "p@x.io";
        tap(R.id.already_a_member_button);
        // An empty address and one without a domain each show their own error message.
        type(R.id.emailField, "", R.id.emailSubmit);
        assertEquals(View.VISIBLE, v(R.id.emailError).getVisibility());
        assertEquals("Please enter your e-mail.", t(R.id.emailError));
        type(R.id.emailField, "p@", R.id.emailSubmit);
        assertEquals("That doesn't look like an e-mail address.", t(R.id.emailError));
        type(R.id.emailField, mail, R.id.emailSubmit);
        Harness.waitUntil(() -> v(R.id.codeText) != null);
        // A wrong code shows the code error; the code the server issued for the address then logs
        // in and closes the popup.
        type(R.id.codeField, "x", R.id.codeSubmit);
        Harness.waitUntil(() -> v(R.id.codeError).getVisibility() == View.VISIBLE);
        type(R.id.codeField, Harness.server.issuedCode(mail), R.id.codeSubmit);
        closed();
        Harness.waitUntil(() -> GCState.getAccessToken().equals(Harness.server.lastAccessToken));
        assertNotEquals(old, GCState.getAccessToken());
    }

    @Test
    public void loginOffline() throws Exception {
        open();
        String url = GCConfig.C.apiUrl;
        // Port 1 on the loopback address is expected to refuse the connection, giving the "No
        // Internet Connection" dialog; the URL is restored in finally.
        GCConfig.C.apiUrl = "http://127.0.0.1:1";
        try {
            tap(R.id.already_a_member_button);
            type(R.id.emailField, "p@x.io", R.id.emailSubmit);
            dialog("No Internet Connection").getButton(Dialog.BUTTON_NEUTRAL).performClick();
        } finally {
            GCConfig.C.apiUrl = url;
        }
        closed();
    }

    @Test
    public void notifyCountdownClose() throws Exception {
        open();
        // The countdown reads as hours, minutes and seconds of two characters each, the hours
        // starting with a space, 1 or 2.
        Harness.waitUntil(() -> t(R.id.tokenDailyTimeout).matches("[ 12]\\dh [0-5]\\dm [0-5]\\ds"));
        View wide = v(R.id.notifyButtonWide), narrow = v(R.id.notifyButtonNarrow), close = v(R.id.close);
        // Exactly one of the wide and narrow notify buttons is visible, and the test clicks that
        // one.
        Harness.waitUntil(() -> wide.getVisibility() == View.VISIBLE ^ narrow.getVisibility() == View.VISIBLE);
        (wide.getVisibility() == View.VISIBLE ? wide : narrow).performClick();
        // Clicking it hides both buttons and schedules exactly one alarm.
        assertEquals(View.GONE, wide.getVisibility());
        assertEquals(View.GONE, narrow.getVisibility());
        assertEquals(1, shadowOf((AlarmManager) DranoZo.getActivity().getSystemService(Activity.ALARM_SERVICE)).getScheduledAlarms().size());
        dialog("Notification Scheduled").dismiss();
        // A second click on close must not answer the gate again: closed still expects a single
        // false.
        close.performClick();
        close.performClick();
        closed();
    }
}
