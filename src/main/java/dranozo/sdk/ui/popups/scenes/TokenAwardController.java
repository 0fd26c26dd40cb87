/*
 * Shows a popup that grants tokens and animates collecting them. onEnter logs the grant, fills in
 * the labels, spins the star and adds one coin image per token to a container. It then shows the
 * token counter from iconWindow. Tapping Collect flies the coins one after another onto that
 * counter, raising the displayed number as each coin lands. When the last coin is removed, the
 * popup closes and passes the caller's callback to the base close. The numbers shown are display
 * values only: nothing here writes GCState, so the caller must store the new count itself.
 */
package dranozo.sdk.ui.popups.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.Scene;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;
import dranozo.sdk.utilities.Dimensions;

public class TokenAwardController extends AbstractPopupController {
    public interface TokenAwardCallback {
        void onClose();
    }
    /**
     * eventName gives the "Reason" value logged on entry; every constant overrides it, so the base
     * version returning "" is not reached by these three.
     */
    public enum Usage {
        Daily { public String eventName() { return "Daily Reward"; } },
        NewGame { public String eventName() { return "New Game"; } },
        InviteSent { public String eventName() { return "Invite Sent"; } };

        public String eventName() { return ""; }
    }

    private final Usage _usage;
    private final String _title;
    private final String _header;
    private final String _subhead;
    /**
     * Sets both the amount shown in the labels and the number of coin views created, one per
     * token.
     */
    private final int _tokens;
    private final TokenAwardCallback _callback;

    public TokenAwardController(Usage usage, String title, String header, String subhead, int tokens, TokenAwardCallback cb) {
        _usage = usage;
        _title = title;
        _header = header;
        _subhead = subhead;
        _tokens = tokens;
        _callback = cb;
    }
    @Override
    protected int getSceneId() {
        return R.id.tokens_awarded;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.gc_tokens_awarded;
    }
    @Override
    protected void onEnter(final Scene scene) {
        DranoZo.events().track("Tokens Granted Viewed",
                "Amount", _tokens,
                "Reason", _usage.eventName());

        // Only exactly 1 is singular; 0 and 2 both read "tokens".
        String tokenS = _tokens == 1 ? "token" : "tokens";

        // The star pivots on its own center, turning a full 360 degrees every 12000 ms. It repeats
        // forever with a linear interpolator, so the speed stays constant with no easing at each
        // turn.
        RotateAnimation starAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        starAnimation.setRepeatCount(RotateAnimation.INFINITE);
        starAnimation.setInterpolator(new LinearInterpolator());
        starAnimation.setDuration(12000);

        final ViewGroup root = scene.getSceneRoot();

        ((TextView) root.findViewById(R.id.tokenAwardedHeader1)).setText(_title);
        ((TextView) root.findViewById(R.id.tokenAwardedHeader2)).setText(_header);
        root.findViewById(R.id.star).startAnimation(starAnimation);

        ((TextView) root.findViewById(R.id.tokenCount)).setText(String.format("+%d %s", _tokens, tokenS));

        final FrameLayout tokenContainer = root.findViewById(R.id.tokenContainer);
        final Button tokenButton = root.findViewById(R.id.tokenClaim);
        tokenButton.setText(String.format("Collect %d %s", _tokens, tokenS));
        tokenButton.setOnClickListener((v) -> {
            // Disabling the button at once stops a second tap from starting another set of flights
            // on the same coins.
            tokenButton.setEnabled(false);
            // pluck off all tokens one by one and send them to the token counter
            View tokenImage = DranoZo.iconWindow.getTokenImage();
            // Output buffers for getLocationOnScreen; locationContainer is reused for each coin in
            // turn.
            int[] locationContainer = { 0, 0 };
            int[] locationImage = { 0, 0 };
            tokenImage.getLocationOnScreen(locationImage);

            for (int i = 0; i < tokenContainer.getChildCount(); i++) {
                // Walks the children from last to first, so the coin added last, with the largest
                // left margin, leaves first.
                final View token = tokenContainer.getChildAt(tokenContainer.getChildCount() - 1 - i);
                token.getLocationOnScreen(locationContainer);
                // The offset moves the coin's center onto the counter image's center. For example,
                // with the counter at x 500 and width 40, and a coin at x 100 and width 100: 500 -
                // 100 - 50 + 20 = 370. The halves use integer division.
                float tokenX = locationImage[0] - locationContainer[0] - token.getWidth() / 2 + tokenImage.getWidth() / 2;
                float tokenY = locationImage[1] - locationContainer[1] - token.getHeight() / 2 + tokenImage.getHeight() / 2;
                // Scales the coin down to the counter's width; a 40 px counter and a 100 px coin
                // give 0.4.
                final float tokenScale = (float) tokenImage.getWidth() / token.getWidth();
                // The coin that starts i-th shows current count + 1 + i when it lands. With a
                // stored count of 5 and 3 coins, the counter reads 6, 7, then 8.
                final int finalCount = GCState.getTokenCount() + 1 + i;

                activity.playFxWoosh();
                // Starts are staggered by 200 ms, and each flight lasts 300 ms, so flights
                // overlap. With 3 coins they end at 300, 500 and 700 ms after the tap.
                token.animate()
                        .scaleX(tokenScale)
                        .scaleY(tokenScale)
                        .xBy(tokenX)
                        .yBy(tokenY)
                        .setStartDelay(i * 200)
                        .setDuration(300)
                        .withEndAction(() -> {
                            DranoZo.iconWindow.showTokenCount(finalCount);
                            activity.playFxCoinLand();
                            // Removing the landed coin is what lets the child count reach 0 and
                            // trigger the close below.
                            tokenContainer.removeView(token);
                            // The last removed coin closes the popup 500 ms later.
                            if (tokenContainer.getChildCount() == 0) {
                                v.postDelayed(() -> close(_callback::onClose), 500);
                            }
                        })
                        .start();
            }
            // With _tokens of 0 no coin lands, so the popup closes 500 ms after the tap.
            if (tokenContainer.getChildCount() == 0) {
                v.postDelayed(() -> close(_callback::onClose), 500);
            }
        });

        // add one layer for each token. space them apart slightly
        tokenContainer.removeAllViews();
        // Each coin is 100 dp square, offset by i * 30 dp, so 3 coins sit at 0, 30 and 60 dp. The
        // listener above is set up before the coins exist, but it only reads the container's
        // children when it is tapped.
        for (int i = 0; i < _tokens; i++) {
            ImageView image = new ImageView(root.getContext());
            image.setImageDrawable(root.getContext().getDrawable(R.drawable.token_coin));
            // Adding the view first gives it FrameLayout layout params, which are margin params;
            // this is what makes the cast on the next line and setting the margin possible.
            tokenContainer.addView(image);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
            params.width = (int)Dimensions.convertDpToPx(activity, 100);
            params.height = (int)Dimensions.convertDpToPx(activity, 100);
            params.leftMargin = (int)Dimensions.convertDpToPx(root.getContext(), i * 30);
            image.setLayoutParams(params);
        }

        // show the token count symbol
        root.post(() -> DranoZo.iconWindow.showTokenCount(GCState.getTokenCount()));
    }

    /**
     * Hides the token counter that onEnter showed.
     */
    @Override
    protected void onExit(final Scene scene) {
        DranoZo.iconWindow.hideTokenCount();
    }
}
