/*
 * A waiting scene whose text and spinner visibility are set by go. A positive timeout with a
 * non-null action posts that action on the root view, and leaving the scene removes it.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

/**
 * A waiting screen with a text and a progress spinner, optionally giving up after a timeout.
 */
public class SpinnerController extends AbstractSceneController {
    private String text;
    private boolean showSpinner;
    private int timeoutMs;
    private Runnable onTimeout;

    public SpinnerController(AbstractSceneActivity activity, ViewGroup root, int layoutId, int sceneId) {
        super(activity, root, layoutId, sceneId);
    }

    /** A timeout of 0 waits until another screen replaces this one. */
    public void go(String text, boolean showSpinner, int timeoutMs, Runnable onTimeout) {
        this.text = text;
        this.showSpinner = showSpinner;
        this.timeoutMs = timeoutMs;
        this.onTimeout = onTimeout;
        go();
    }

    @Override
    protected void onEnter() {
        ((TextView) root.findViewById(R.id.spinnerText)).setText(text);
        root.findViewById(R.id.spinnerProgress).setVisibility(showSpinner ? View.VISIBLE : View.INVISIBLE);
        // Both a positive timeout and an action are needed; 0 or a negative value schedules
        // nothing.
        if (timeoutMs > 0 && onTimeout != null) {
            root.postDelayed(onTimeout, timeoutMs);
        }
    }

    @Override
    protected void onExit() {
        // Removes a still-pending timeout so it cannot fire after this scene has been left.
        root.removeCallbacks(onTimeout);
    }
}
