/*
 * Asks the player to spend one token to play for a time. Cancel closes the popup with false. Use
 * first shows the counter one lower and moves the coin onto the counter at the counter's size. It
 * then animates the coin back to its own place while the buttons fade, and closes with true. No
 * GCState count is changed here; the result only reaches the caller through didUseToken.
 */
package dranozo.sdk.ui.popups.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.transition.Scene;

import dranozo.sdk.GCState;
import dranozo.sdk.DranoZo;
import dranozo.sdk.R;
import dranozo.sdk.ui.popups.AbstractPopupController;

public class TokenRequiredController extends AbstractPopupController {
    public interface ITokenRequiredCallback {
        void onClose(boolean didUseToken);
    }

    private final ITokenRequiredCallback _callback;

    public TokenRequiredController(ITokenRequiredCallback cb) {
        _callback = cb;
    }

    @Override
    protected int getSceneId() {
        return R.id.tokens_required;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.gc_tokens_required;
    }

    @Override
    protected void onEnter(final Scene scene) {
        DranoZo.events().track("Token Use Viewed");

        final ViewGroup root = scene.getSceneRoot();
        root.findViewById(R.id.tokenUseCancel).setOnClickListener((v) -> close(false));

        final View buttonContainer = root.findViewById(R.id.buttonContainer);
        final View coin = root.findViewById(R.id.tokenCoin);
        coin.setVisibility(View.INVISIBLE);
        final Button tokenButton = root.findViewById(R.id.tokenUse);
        // Integer division by 60: 90 seconds gives 1, shown as "one minute", and 300 seconds gives
        // "5 minutes".
        int minutes = DranoZo.tokens.getSecondsPerToken() / 60;
        tokenButton.setText("Play " + (minutes == 1 ? "one minute" : minutes + " minutes") + " for 1");

        tokenButton.setOnClickListener((v) -> {
            // Shows the reduced count before the animation starts.
            DranoZo.iconWindow.showTokenCount(GCState.getTokenCount() - 1);
            tokenButton.setEnabled(false);

            // move the token coin to the location of the token count coin
            coin.setVisibility(View.VISIBLE);
            View tokenCounter = DranoZo.iconWindow.getTokenImage();
            // The coin is shrunk to the counter's width and shifted by the gap between the two
            // screen positions. The animation below reverses both steps, back to scale 1 and by
            // minus the same offsets, so the coin looks as if it flies out of the counter.
            float counterScale = (float)tokenCounter.getWidth() / coin.getWidth();
            coin.setScaleX(counterScale);
            coin.setScaleY(counterScale);
            int[] locationCoin = { 0, 0 };
            int[] locationCounter = { 0, 0 };
            tokenCounter.getLocationOnScreen(locationCounter);
            coin.getLocationOnScreen(locationCoin);
            float counterX = locationCounter[0] - locationCoin[0];
            float counterY = locationCounter[1] - locationCoin[1];
            coin.setTranslationX(counterX);
            coin.setTranslationY(counterY);

            activity.playFxWoosh();
            // After 300 ms the insert sound plays and the popup closes, reporting that a token was
            // used.
            coin.animate()
                .scaleX(1)
                .scaleY(1)
                .xBy(-counterX)
                .yBy(-counterY)
                .setDuration(300)
                .withEndAction(() -> {
                    activity.playFxCoinInsert();
                    close(true);
                })
                .start();
            // The buttons fade over the same 300 ms as the coin's flight.
            buttonContainer.animate()
                .alpha(0)
                .setDuration(300)
                .start();
        });

        // show the token count symbol
        root.post(() -> DranoZo.iconWindow.showTokenCount(GCState.getTokenCount()));
    }

    /**
     * Wraps the result in the callback that the base close runs.
     */
    public void close(boolean didPlay) { close(() -> { _callback.onClose(didPlay); }); }

    @Override
    protected void onExit(final Scene scene) {
        // Hides the token counter that onEnter showed.
        DranoZo.iconWindow.hideTokenCount();
    }
}
