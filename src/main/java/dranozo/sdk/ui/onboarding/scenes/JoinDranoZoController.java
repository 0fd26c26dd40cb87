/*
 * Shows an offer scene with an optional image, texts, a benefits list and two buttons, then
 * reports a single boolean. Subscribe starts purchase, which takes the first plan from GCState,
 * buys it through the store and sends the receipt to the server; only a Success result gives true.
 * go and the subclass entry show store every setting before the scene is shown, and onEnter builds
 * the views from them.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranozo.sdk.DranoZo;
import dranozo.sdk.GCState;
import dranozo.sdk.R;
import dranozo.sdk.streamconnection.GCConnection;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;
import dranozo.stubs.Store;

import java.util.List;

/**
 * The offer to subscribe. Subscribe buys the server's plan in the store and has the server check
 * the receipt; the callback gets true only for a receipt the server accepts, and false for No
 * thanks or anything that fails.
 */
public class JoinDranoZoController extends AbstractSceneController {
    public interface Callback {
        void onDone(boolean subscribed);
    }

    /**
     * Null means no image; otherwise a drawable resource id.
     */
    private Integer image;
    private String title;
    private String text;
    private String subscribeText;
    private String noThanksText;
    private String footer;
    private List<String> benefits;
    private Callback callback;

    public JoinDranoZoController(AbstractSceneActivity activity, ViewGroup root) {
        this(activity, root, R.id.join_dranozo);
    }

    /**
     * Lets subclasses share this layout and flow under a different scene id.
     */
    protected JoinDranoZoController(AbstractSceneActivity activity, ViewGroup root, int sceneId) {
        super(activity, root, R.layout.gc_onboarding_offer, sceneId);
    }

    /** image may be null for none. */
    public void go(Integer image, String title, String text, String subscribeText, String noThanksText, String footer, Callback callback) {
        show(image, title, text, subscribeText, noThanksText, footer, null, callback);
    }

    /**
     * benefits may be null, in which case the list stays empty.
     */
    protected void show(Integer image, String title, String text, String subscribeText, String noThanksText, String footer, List<String> benefits, Callback callback) {
        this.image = image;
        this.title = title;
        this.text = text;
        this.subscribeText = subscribeText;
        this.noThanksText = noThanksText;
        this.footer = footer;
        this.benefits = benefits;
        this.callback = callback;
        go();
    }

    @Override
    protected void onEnter() {
        ImageView imageView = root.findViewById(R.id.offerImage);
        if (image == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageResource(image);
        }
        ((TextView) root.findViewById(R.id.offerTitle)).setText(title);
        ((TextView) root.findViewById(R.id.offerText)).setText(text);
        ((TextView) root.findViewById(R.id.offerFooter)).setText(footer);
        LinearLayout list = root.findViewById(R.id.offerBenefits);
        // The null check sits in the loop condition, so a null list adds no rows.
        for (int i = 0; benefits != null && i < benefits.size(); i++) {
            TextView benefit = new TextView(activity);
            benefit.setText(benefits.get(i));
            list.addView(benefit);
        }
        TextView subscribe = root.findViewById(R.id.offerSubscribe);
        subscribe.setText(subscribeText);
        subscribe.setOnClickListener((v) -> {
            // Disabled while a purchase is pending, so a second tap cannot start another one; it
            // is enabled again on every outcome before the callback runs.
            subscribe.setEnabled(false);
            purchase((subscribed) -> {
                subscribe.setEnabled(true);
                callback.onDone(subscribed);
            });
        });
        TextView noThanks = root.findViewById(R.id.offerNoThanks);
        noThanks.setText(noThanksText);
        noThanks.setOnClickListener((v) -> callback.onDone(false));
    }

    @Override
    protected void onExit() {
    }

    /** Buys the first plan that the server offers; true once the server accepts the receipt. */
    private void purchase(Callback done) {
        // The plans string is comma-separated and only the first entry is bought: "gold,silver"
        // gives "gold".
        String plan = GCState.getPlans().split(",")[0];
        DranoZo.events().track("Subscription Product Viewed", "Subscription Offer Id", plan);
        Store.instance.purchase(activity, plan, (receipt) -> {
            // A null receipt means the store purchase did not complete; the server is not
            // contacted and the result is false.
            if (receipt == null) {
                done.onDone(false);
                return;
            }
            // The result is posted to the UI thread because done re-enables a view and runs the
            // scene's callback.
            DranoZo.connection.sendReceipt(GCState.getDeviceIdentifier(), receipt, plan, (id, result) ->
                    activity.runOnUiThread(() -> done.onDone(result == GCConnection.TransactionListener.Result.Success)));
        });
    }
}
