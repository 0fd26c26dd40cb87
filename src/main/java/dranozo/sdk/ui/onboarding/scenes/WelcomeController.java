/*
 * A one-button scene: go stores the continue action, and onEnter binds it to the Continue button.
 */
package dranozo.sdk.ui.onboarding.scenes;

import android.view.ViewGroup;

import dranozo.sdk.R;
import dranozo.sdk.ui.AbstractSceneActivity;
import dranozo.sdk.ui.AbstractSceneController;

/**
 * Welcomes a new subscriber; Continue moves on.
 */
public class WelcomeController extends AbstractSceneController {
    private Runnable onContinue;

    public WelcomeController(AbstractSceneActivity activity, ViewGroup root) {
        super(activity, root, R.layout.gc_onboarding_welcome, R.id.welcome);
    }

    public void go(Runnable onContinue) {
        this.onContinue = onContinue;
        go();
    }

    @Override
    protected void onEnter() {
        // onContinue is read when tapped, so it must have been set through go(Runnable).
        root.findViewById(R.id.welcomeContinue).setOnClickListener((v) -> onContinue.run());
    }

    @Override
    protected void onExit() {
    }
}
